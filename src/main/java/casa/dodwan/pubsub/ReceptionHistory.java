package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Records the original ids of received documents with their deadlines, in memory and in a file of
 * "id,deadlineMillis" lines. Expired records are dropped when the history is loaded.
 */
public class ReceptionHistory
    implements PubSubListener
{

    private Map<String,Long> history_ = new HashMap<String,Long>();
    private PrintStream      fout_ = null;

    public ReceptionHistory(File file)
        throws Exception
    {
        // The previous file is moved here and read back, so the new file holds only live records.
        File bakFile = new File(file.getAbsoluteFile()+".bak");

        if (!file.exists()) {
            fout_ = new PrintStream(new FileOutputStream(file));
            return;
        }

        if (bakFile.exists()) {
            //remove old back up
            bakFile.delete();
        }

        // backup the current file
        boolean renamed = file.renameTo(bakFile);
        // When the rename fails, the history stays empty and new records are appended to the file.
        if (!renamed) {
            System.out.println("ReceptionHistory(); failed to rename "
                               +file.getAbsoluteFile()+" to "
                               +bakFile.getAbsoluteFile());
            fout_ = new PrintStream(new FileOutputStream(file, true));
            return;
        }

        // create a fresh, empty file
        fout_ = new PrintStream(new FileOutputStream(file));

        // read and parse records into the history table
        // keep records whose deadline has not passed
        BufferedReader fin = new BufferedReader(new FileReader(bakFile));
        long now = Time.currentTimeMillis();
        try {
            for (String line = fin.readLine(); line != null; line = fin.readLine()) {
                String[] args = line.split(",");
                String key = args[0];
                long deadline = Long.parseLong(args[1]);
                // A record whose deadline equals now is dropped. At now=1000, "a,900" is dropped and
                // "b,2000" is kept.
                if (deadline > now) {
                    history_.put(key,new Long(deadline));
                    fout_.println(line);
                }
            }
        } catch (Exception e) {
            // a malformed record: the new file is closed with the records read so far
            fout_.close();
            throw e;
        } finally {
            fin.close();
            fout_.flush();
        }
    }

    public void publish(Descriptor desc)
    {
    }

    public void newFragmentReceived(String key, int nbFragments,
 				    int nbMissingFragments,
				    Descriptor desc,
				    Processor<Descriptor> processor)
    {
    }
    
    public void newMessageReceived(Descriptor desc, Processor<Descriptor> processor)
    {
	String docId = desc.getOriginalDocumentId();
        Date deadline = desc.getDeadline();
        // Messages without a deadline are never recorded, so they are never filtered as
        // duplicates.
        if (deadline == null) {
            // ignore deadline-free messages
            return;
        }
        save(docId,deadline.getTime());
    }

    public boolean contains(String key)
    {
        return history_.containsKey(key);
    }

    public long getDeadline(String key)
    {
        // The key must be present; an absent key fails when the null is unboxed.
        return (history_.get(key)).longValue();
    }

    public void save(String key, long deadline)
    {
        // The first deadline stays; a later save for the same key changes nothing, in memory or on
        // disk.
        if (history_.containsKey(key)) {
            System.out.println("ReceptionHistory.save("
                               +key+", "+deadline+"): key is already in history");
            return;
        }
        history_.put(key,new Long(deadline));
       
        // save to disk
        fout_.println(key+","+String.valueOf(deadline));
        fout_.flush();
    }

    /**
     * Purges change only the in-memory table. Records still in the file come back on the next load
     * if their deadline has not passed.
     */
    public void purgeBefore(long threshold)
    {
        // removes all records whose time is before the threashold
        Iterator it = history_.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            long time = (history_.get(key)).longValue();            
            // Strict comparison: a record exactly at the threshold is kept.
            if (time < threshold) {
                it.remove();
            }
        }
    }

    public void purgeAfter(long threshhold) 
    {
        // removes all records whose time is after the threashold
        Iterator it = history_.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            long time = (history_.get(key)).longValue();            
            // Strict comparison: a record exactly at the threshold is kept.
            if (time > threshhold) {
                it.remove();
            }
        }
    }    

}
