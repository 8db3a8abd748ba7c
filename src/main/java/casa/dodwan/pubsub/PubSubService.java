/*
 * Connects application subscriptions and publications to the message cache. addSubscription adds a
 * pattern to the local profile and, when a processor is given, creates a MessageReceiver stored
 * under the key in map_ and attached to the receivers_ dispatcher, then replays matching cached
 * messages to it. Cache additions arrive through add(), are filtered by suspension state, service
 * type and reception history, and are written to the receivers_ dispatcher. publish() checks
 * suspension and payload size, fixes the deadline, stores the message through MessageSAR and then
 * notifies listeners. A ReceptionHistory, created only when a cache directory is given, listens
 * for received messages so that the same original document id is not delivered again.
 */
package casa.dodwan.pubsub;

import casa.dodwan.cache.CacheListener;
import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.Time;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PubSubService
    extends Service
    implements CacheListener
{

    /**
     * Created on the first call to console() and reused afterwards.
     */
    private Console console_ = null;

    private CacheService       cacheService_;
    /**
     * Holds the same receivers as map_; add() writes each accepted cache descriptor here.
     */
    private Dispatcher<Descriptor> receivers_ = new Dispatcher<Descriptor>();
    /**
     * Subscription key to receiver; only subscriptions made with a non-null processor get an
     * entry.
     */
    private Map <String,MessageReceiver> map_ = new HashMap();
    private PubSubEventDispatcher   eventDispatcher_ = new PubSubEventDispatcher();

    /**
     * Stays null when no cache directory is given, and then every duplicate-reception check is
     * skipped.
     */
    private ReceptionHistory         history_ = null;

    public PubSubService(CacheService cacheServ,
                         File cacheDirectory)
        throws Exception
    {
        // The service starts suspended, so publish() and add() return without effect until
        // resume() is called.
        super.suspend(); //the service by default is suspended
        cacheService_ = cacheServ;
        cacheService_.cache.addListener(this);

        if (cacheDirectory != null) {
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
            // ReceptionHistory reloads the unexpired records of this file and writes new records
            // back to it.
            history_ = new ReceptionHistory(new File(cacheDirectory,"history"));
            // As a listener, the history records the original document id of each received message
            // that has a deadline, which later makes add() and addSubscription() skip that id.
            addListener(history_);
        }
    }

    public void addListener(PubSubListener listener)
    {
        eventDispatcher_.addListener(listener);
    }

    public void removeListener(PubSubListener listener)
    {
        eventDispatcher_.removeListener(listener);
    }


    public void addSubscription(String key, Descriptor pattern, Processor<Descriptor> processor)
    {    
        // A duplicate key is reported and ignored; the existing subscription and its pattern are
        // kept unchanged.
        if (map_.containsKey(key)) {
            System.out.println("The key "+key+", is already registered.");
            return;
        }
        
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.addSubscriber("+key+", "+pattern+", "+processor+")");
        }
        try {
            //add the pattern to the local profile
            cacheService_.environment.addToLocalProfile(pattern);

            // With a null processor only the local profile changes: no receiver is created and the
            // key is not stored.
            if (processor != null) {
                //first, create a new receiver
                MessageReceiver receiver = new MessageReceiver(pattern,processor,eventDispatcher_,cacheService_.cache);
                // Registered in the map and dispatcher before the replay loop, so an exception
                // during the replay leaves the subscription in place.
                map_.put(key,receiver);
                receivers_.addSink(receiver);
                
                //next, write all cached messages to the newly registered receiver
                Collection<String> keys = cacheService_.cache.getKeys(pattern);                    
                for (String k: keys) {
                    Descriptor desc = cacheService_.cache.getDescriptor(k);
                    if (desc == null) {
                        // The cache can list a key whose descriptor is no longer available; such
                        // keys are skipped.
                        continue; //can happen
                    }

                    String docId = desc.getOriginalDocumentId();
                    //check for duplicate reception                        
                    if (history_ == null || !history_.contains(docId)) {
                        receiver.write(desc);   
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are only printed; the caller is not told that the subscription may be
            // incomplete.
            System.out.println(e);
        }
    }

    public void removeSubscription(String key)
    {
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.removeSubscription("+key+")");
        }
        MessageReceiver recv = map_.get(key);
        if (recv == null) {
            return;
        }                
        // Undoes addSubscription in reverse: the profile pattern first, then the dispatcher sink,
        // then the map entry.
        Descriptor pattern = recv.getPattern();

        //remove the pattern from the local profile
        cacheService_.environment.removeFromLocalProfile(pattern);
        
        receivers_.removeSink(recv);
        map_.remove(key);
    }

    public void publish(Descriptor desc, byte[] buffer)
        throws Exception
    {
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.publish()");
        }
        // A suspended service drops the publication without an exception, so the caller cannot
        // tell it was not sent.
        if (isSuspended()) {
            if (verbosity.isEnabled()) {
                System.out.println("  This service is suspended. Aborting...");
            }
            return;
        }
 
        //check for size problems
        int max_payload = DodwanEnvironment.getInstance().max_payload_size;
        // A max_payload of zero or less means no limit. With max 1000, a 1500-byte buffer is
        // discarded and the method returns normally.
        if ((max_payload > 0) && (buffer.length > max_payload)) {
            System.out.println("PubSubService.publish(msg): discarding message because its payload is too long ("+buffer.length+" > max="+max_payload+")");
            return;
        }

        long lifetime = desc.getLifetime();
        // A lifetime of -1 means none. Otherwise a missing deadline is set to now plus lifetime,
        // e.g. now 10000 and lifetime 5000 give 15000; an existing deadline is kept.
        if (lifetime != -1) {
            // check if there is a deadline or a lifetime 
            Date deadline = desc.getDeadline();
            if (deadline == null) {
                long now = Time.currentTimeMillis();
                desc.setDeadline((new Date(now+lifetime)));               
            }
            desc.removeAttribute("_ltime"); //do not copy the attribute!!
        }

        Logger.log("pubsub","> publish(id="+desc.getDocumentId()+")");
        
        try {
            MessageSAR.publish(desc, buffer, DodwanEnvironment.getInstance().fragmentation_threshold, cacheService_.cache);
            // Listeners are told only after MessageSAR.publish succeeds. A failure is printed and
            // rethrown.
            eventDispatcher_.publish(desc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void publish(Descriptor desc, File file)
        throws Exception
    {
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.publish()");
        }
        // Same steps as the byte-array variant, plus a check that the file exists and a size taken
        // from file.length().
        if (isSuspended()) {
            if (verbosity.isEnabled()) {
                System.out.println("  This service is suspended. Aborting...");
            }
            return;
        }
        // A missing file is reported and the call returns without an exception.
        if (!file.exists()) {
            System.out.println("PubSubService.publish(desc, file): file does not exist");
            return;
        }
 
        //check for size problems
        long size =  file.length();
        int max_payload = DodwanEnvironment.getInstance().max_payload_size;
        if ((max_payload > 0) && (size > max_payload)) {
            System.out.println("PubSubService.publish(msg): discarding message because its payload is too long ("+size+" > max="+max_payload+")");
            return;
        }

        long lifetime = desc.getLifetime();
        if (lifetime != -1) {
            // check if there is a deadline or a lifetime 
            Date deadline = desc.getDeadline();
            if (deadline == null) {                
                long now = Time.currentTimeMillis();
                desc.setDeadline((new Date(now+lifetime)));               
            }
            desc.removeAttribute("_ltime"); //do not copy the attribute!!
        }

        Logger.log("pubsub","> publish(id="+desc.getDocumentId()+")");
        
        try {
            MessageSAR.publish(desc, file, DodwanEnvironment.getInstance().fragmentation_threshold, cacheService_.cache);
            // As in the byte-array variant, listeners are notified only after storage succeeds.
            eventDispatcher_.publish(desc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    public Console console()
    {
        if (console_ == null) {
            console_ = new PubSubServiceConsole(this);
        }
        return console_;
    }

    public Set<String> getKeys()
    {
        // Returns the map's live key set, so later subscriptions show through; removing a key from
        // it would skip the profile and dispatcher cleanup done by removeSubscription.
        return map_.keySet();
    }

    public Set<String> getKeys(Descriptor pattern)
    {
        Set<String> result = new HashSet();

        Iterator<String> it = map_.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            MessageReceiver recv = getReceiver(key);
            // The receiver's own pattern is matched against the argument; the result is empty when
            // nothing matches.
            if (recv.getPattern().matches(pattern)) {
                result.add(key);
            }
        }
        return result;
    }

    public MessageReceiver getReceiver(String key)
    {
        return map_.get(key);
    }

    public Collection<MessageReceiver> getReceivers()
    {
        // A live view of the map's values, not a copy.
        return map_.values();
    }

    public Collection<MessageReceiver> getReceivers(Descriptor pattern)
    {
        Set<MessageReceiver> result = new HashSet();

        Iterator<MessageReceiver> it = map_.values().iterator();
        while (it.hasNext()) {
            MessageReceiver recv = it.next();
            if (recv.getPattern().matches(pattern)) {                
                result.add(recv);
            }
        }
        return result;
    }

    public byte[] getAsBytes(String key)
        throws Exception
    {
        // Reassembles the message stored under the key from the cache through MessageSAR.
        return MessageSAR.getAsBytes(key, cacheService_.cache);
    }

    public void getAsFile(String key, File file)
        throws Exception
    {
        MessageSAR.getAsFile(key, file, cacheService_.cache);
    }
    

    /**
     * Resumes this service.
     * 
     */
    public void resume()
    {
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.resume()");
        }
        // A disabled service stays suspended; the failure is only printed when verbosity is on.
        if (isEnabled()) {
            super.resume();
        }
        else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is disabled");
            }
        }
    }

    /**
     * Set the verbosity level to level.
     * 
     */
    public void setVerbosity(int level)
    {
        // Level 0 turns verbosity off and any other value, negative ones included, turns it on;
        // the call is always printed.
        switch (level) {
        case 0: 
            verbosity.disable();
            break;
        default:
            verbosity.enable();
        }
        System.out.println("PubSubService.setVerbosity("+level+")");
    }

    /**
     * Suspends this service.
     * 
     */
    public void suspend()
    {
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.suspend()");
        }
        // A disabled service keeps its current state.
        if (isEnabled()) {
            super.suspend();
        }
        else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is disabled");
            }
        }
    }

    public String toString()
    {
        // nbProcessors counts the map entries, that is, only subscriptions registered with a
        // processor.
        return "PubSubService\n nbProcessors: "+map_.size()+"\n isEnabled;"+isEnabled()+"\n isSuspended: "+isSuspended();
    }

    //////////////////////////////////////////////////////////
    // methods required by the CacheListener interface
    //

    public void add(Descriptor desc)
    {
        // Filters each cache addition in order: suspension, subscription service types, missing
        // original id and earlier reception. Only a descriptor that passes every check reaches the
        // receivers.
        if (verbosity.isEnabled()) {
            System.out.println("PubSubService.add('"+desc.getKey()+"')"); 
        }
        
        // Optimization: ignore this descriptor if the service is suspended
        if (isSuspended()) {
            if (verbosity.isEnabled()) {
                System.out.println("  This service is suspended. Aborting...");
            }
            return; 
        }

        // Optimization: ignore documents that are system documents (do not deliver messages 
        //               that start with 'service/subscription')
        String serviceType = desc.getServiceType();
        if (serviceType != null && serviceType.startsWith("service/subscription")) {
            return;
        }

        // Error...
        String docId = desc.getOriginalDocumentId();
        // The history is keyed by original document id, so a descriptor without one cannot be
        // checked and is dropped.
        if (docId == null) {
            return;
        }

        // Optimization: ignore document if already in history
        if ((history_ != null) && history_.contains(docId)) {
            if (verbosity.isEnabled()) {
                System.out.println("PubSubService.write(): ignoring document "+docId+" that has already been received in the past");
            }
            return;
        }
        
        // Written to the dispatcher, which holds every receiver created by addSubscription.
        receivers_.write(desc);
    }

    /**
     * Cache updates, cancellations and removals do not affect subscriptions or receivers.
     */
    public void update(Descriptor desc)
    {
    }

    public void cancel(String key)
    {
    }

    public void remove(String key)
    {
    }

    //
    // end methods required by the CacheListener interface
    //////////////////////////////////////////////////////////

}
