/*
 * Writes one line to the "pubsub" log channel for each local publication, fragment arrival and
 * complete message arrival, using the descriptor's document id. The key, fragment counts and
 * processor arguments are not logged.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;

public class PubSubLogger
    implements PubSubListener
{

    public void publish(Descriptor desc)
    {
        String docId = desc.getDocumentId();
        Logger.log("pubsub","> publish id="+docId);
    }

    public void newFragmentReceived(String key, int nbFrags, int nbMissingFrags,
                                    Descriptor desc, Processor<Descriptor> proc)
    {
        String docId = desc.getDocumentId();
        Logger.log("pubsub","< fragment(id="+docId+")");
    }
    
    public void newMessageReceived(Descriptor desc, Processor<Descriptor> proc)
    {
        String docId = desc.getDocumentId();
        Logger.log("pubsub","< id="+docId);
    }

}
