// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: hears publications and
// receptions.
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

public interface PubSubListener {

	void publish(Descriptor desc);

	void newFragmentReceived(String key, int nbFragments, int nbMissingFragments, Descriptor desc,
			Processor<Descriptor> processor);

	void newMessageReceived(Descriptor desc, Processor<Descriptor> processor);
}
