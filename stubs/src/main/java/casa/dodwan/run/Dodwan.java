// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the services of a node,
// which casa.JION.utile.DodwanSingleton builds.
package casa.dodwan.run;

import casa.dodwan.cache.CacheService;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Service;

public class Dodwan {

	public CacheService cacheService;
	public PubSubService pubSubService;
	public TransmissionService transmissionService;
	public Service cryptoService;
	public Service gossipingService;

	/**
	 * Blocks for ever.
	 */
	public void doWait() {
		Object forever = new Object();
		synchronized (forever) {
			while (true) {
				try {
					forever.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
