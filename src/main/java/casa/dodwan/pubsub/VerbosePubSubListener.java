/*
 * Prints each publish, fragment and message event to standard output with all of its arguments,
 * using each argument's toString.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

public class VerbosePubSubListener
    implements PubSubListener
{

    public void publish(Descriptor desc)
    {
        System.out.println("VerbosePubSubListener.publish("+desc+")");
    }

    public void newFragmentReceived(String key, int nbFragments,
 				    int nbMissingFragments,
				    Descriptor desc,
				    Processor<Descriptor> processor)
    {
        // Prints all five arguments in their declaration order, separated by commas, inside the
        // method name's parentheses.
        System.out.println("VerbosePubSubListener.newFragmentReceived("
			   + key+", "+nbFragments+", "+nbMissingFragments+", "
			   + desc+", "+
			   processor+")");
    }
    
    public void newMessageReceived(Descriptor desc, Processor<Descriptor> processor)
    {
        System.out.println("VerbosePubSubListener.newMessageReceived("+desc+", "+processor+")");
    }

}
