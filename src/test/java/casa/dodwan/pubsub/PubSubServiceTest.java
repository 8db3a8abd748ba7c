/*
 * Tests a publish/subscribe service that stores documents in a cache, with each test using
 * services built in its own temporary folder. start wires a cache service and a pub/sub service to
 * the subfolders cache and pubsub, and a second call reuses them, so it sees what the first left
 * on disk. publish sends a typed descriptor with a zero-filled payload, and subscribe collects
 * each delivered descriptor in a queue that the test polls with a timeout.
 */
package casa.dodwan.pubsub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Environment;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PubSubServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each start overwrites this field, so the third test reads the element count of the cache it
	 * just built.
	 */
	private CacheService cacheService;

	private PubSubService start() throws Exception {
		cacheService = new CacheService(new File(folder.getRoot(), "cache"));
		cacheService.environment = new Environment();
		PubSubService service = new PubSubService(cacheService, new File(folder.getRoot(), "pubsub"));
		service.resume();
		return service;
	}

	private static Descriptor pattern(String type) {
		Descriptor pattern = new Descriptor();
		pattern.setAttribute("TYPE", type);
		return pattern;
	}

	private static Descriptor publish(PubSubService service, String type, int size) throws Exception {
		Descriptor desc = pattern(type);
		desc.setUniqueDocumentId();
		// 3600000 ms is one hour, so no document expires during a test.
		desc.setDeadline(new Date(System.currentTimeMillis() + 3600000));
		service.publish(desc, new byte[size]);
		return desc;
	}

	private static BlockingQueue<Descriptor> subscribe(PubSubService service, String key, String type) {
		BlockingQueue<Descriptor> received = new LinkedBlockingQueue<Descriptor>();
		// A blocking queue lets the test wait, up to a timeout, for a delivery that may arrive on
		// another thread.
		service.addSubscription(key, pattern(type), desc -> received.add(desc));
		return received;
	}

	@Test
	public void deliversToMatchingSubscriptionsAndReplaysTheCacheToNewOnes() throws Exception {
		PubSubService service = start();
		BlockingQueue<Descriptor> x = subscribe(service, "x", "X");
		BlockingQueue<Descriptor> y = subscribe(service, "y", "Y");
		Descriptor published = publish(service, "X", 10);
		// x subscribed before the publication and gets it live, and the stored payload comes back
		// as the same ten zero bytes.
		assertEquals(published.getDocumentId(), x.poll(5, TimeUnit.SECONDS).getDocumentId());
		assertArrayEquals(new byte[10], service.getAsBytes(published.getDocumentId()));

		// Published before any Z subscription exists, so z can only get it from what is already
		// stored.
		Descriptor early = publish(service, "Z", 10);
		BlockingQueue<Descriptor> z = subscribe(service, "z", "Z");
		assertEquals(early.getDocumentId(), z.poll(5, TimeUnit.SECONDS).getDocumentId());
		assertNull(y.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void theHistoryKeepsADocumentFromBeingDeliveredTwice() throws Exception {
		PubSubService service = start();
		BlockingQueue<Descriptor> x = subscribe(service, "x", "X");
		publish(service, "X", 10);
		x.poll(5, TimeUnit.SECONDS);
		Thread.sleep(100);
		// The document is still cached, so only the record of received ids keeps this same-pattern
		// subscription from getting it again.
		assertNull("no replay of a received document", subscribe(service, "again", "X").poll(300, TimeUnit.MILLISECONDS));

		// Same subfolders, so the new service starts from the history and cache left on disk.
		PubSubService restarted = start();
		assertNull("nor after a restart", subscribe(restarted, "x", "X").poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void dropsAPublicationWhileSuspendedOrOverTheMaximumPayload() throws Exception {
		PubSubService service = start();
		BlockingQueue<Descriptor> x = subscribe(service, "x", "X");
		// While suspended, the publication is dropped: x never gets it, and the count below
		// excludes it.
		service.suspend();
		publish(service, "X", 10);
		service.resume();
		// With a limit of 100, the 101-byte payload is dropped and the 100-byte one is kept, so
		// the bound is inclusive.
		DodwanEnvironment.getInstance().max_payload_size = 100;
		try {
			publish(service, "X", 101);
			Descriptor small = publish(service, "X", 100);
			assertEquals(small.getDocumentId(), x.poll(5, TimeUnit.SECONDS).getDocumentId());
			// The suspended and oversized publications left no element in the cache.
			assertEquals(1, cacheService.cache.getNbElements());
		} finally {
			// The limit lives in a shared instance, so it is put back even when an assertion
			// fails.
			DodwanEnvironment.getInstance().max_payload_size = 0;
		}
	}

	@Test
	public void receptionHistoryReloadsItsFileAndDropsExpiredRecords() throws Exception {
		File file = folder.newFile("history");
		long now = System.currentTimeMillis();
		// Each line is an id and an expiry in milliseconds. old expired a second ago, and live
		// expires in an hour.
		try (PrintStream out = new PrintStream(file)) {
			out.println("old," + (now - 1000));
			out.println("live," + (now + 3600000));
		}
		ReceptionHistory history = new ReceptionHistory(file);
		assertTrue(history.contains("live"));
		assertFalse(history.contains("old"));
		// Loading rewrites the file with the live record only.
		assertEquals("live," + (now + 3600000), Files.readString(file.toPath()).trim());

		File bak = new File(folder.getRoot(), "history.bak");
		// Turns history.bak into a directory with an entry, so the history file cannot be renamed
		// onto that name.
		bak.delete();
		new File(bak, "kept").mkdirs();
		ReceptionHistory notRenamed = new ReceptionHistory(file);
		notRenamed.save("new", now + 3600000);
		// Even so, save must write the new record into the history file itself.
		assertTrue("a file that could not be moved aside", Files.readString(file.toPath()).contains("new,"));
	}
}
