/*
 * Builds this JVM's DoDWAN node once, on first call, under the dodwan directory of the JION root.
 * The cache, pub/sub and transmission services are wired so that pub/sub feeds its listeners, one
 * of which is the transmission service. Pub/sub is resumed last, and the finished node is returned
 * on every later call.
 */
package casa.JION.utile;

import casa.JION.configuration.Configuration;
import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.pubsub.PubSubLogger;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.pubsub.VerbosePubSubListener;
import casa.dodwan.run.Dodwan;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Service;

import java.io.File;

/**
 * Builds the DoDWAN node of this JVM, in the dodwan directory of the JION root
 */
public class DodwanSingleton {

	private static Dodwan dodwan = null;

	private DodwanSingleton() {
	}

	public static synchronized Dodwan getDodwan() {
		if (dodwan == null) {
			File dir = new File(Configuration.getSuperDir(), "dodwan");
			dir.mkdirs();
			// The log file is set on the shared DoDWAN environment before any service of the node
			// is created.
			DodwanEnvironment.getInstance().log_file = new File(dir, "dodwan.log");
			try {
				Dodwan node = new Dodwan();
				node.cacheService = new CacheService(new File(dir, "cache"));
				node.cacheService.environment = new Environment();
				node.pubSubService = new PubSubService(node.cacheService, new File(dir, "pubsub"));
				node.pubSubService.addListener(new PubSubLogger());
				if (Configuration.getJionVerbose())
					node.pubSubService.addListener(new VerbosePubSubListener());
				// The transmission service works on the same cache and environment as the cache
				// service built above.
				node.transmissionService = new TransmissionService(node.cacheService.cache,
						node.cacheService.environment);
				// As a pub/sub listener, the transmission service receives the pub/sub events.
				node.pubSubService.addListener(node.transmissionService);
				node.cryptoService = new Service();
				node.gossipingService = new Service();
				node.pubSubService.resume();
				// The field is set only after resume succeeds. Any exception before this leaves it
				// null and is rethrown as IllegalStateException, so a later call starts the build
				// again.
				dodwan = node;
			} catch (Exception e) {
				throw new IllegalStateException("The DoDWAN node can not start", e);
			}
		}
		return dodwan;
	}
}
