// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: passes each event on to
// every listener.
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Processor;

public class PubSubEventDispatcher extends Listenable<PubSubListener> implements PubSubListener {

	public void publish(Descriptor desc) {
		for (PubSubListener listener : getListeners()) {
			listener.publish(desc);
		}
	}

	public void newFragmentReceived(String key, int nbFragments, int nbMissingFragments, Descriptor desc,
			Processor<Descriptor> processor) {
		for (PubSubListener listener : getListeners()) {
			listener.newFragmentReceived(key, nbFragments, nbMissingFragments, desc, processor);
		}
	}

	public void newMessageReceived(Descriptor desc, Processor<Descriptor> processor) {
		for (PubSubListener listener : getListeners()) {
			listener.newMessageReceived(desc, processor);
		}
	}
}
