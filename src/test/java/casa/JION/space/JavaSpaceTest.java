/*
 * Tests this JVM's space directly: the write, read and take forms, template matching, blocking
 * calls fed by writer threads, readf futures, notify listeners, and lease cancel, renew and lease
 * maps. The static block sets jion.root to an emptied directory before the singleton is first
 * used. All tests share that one space, so each test uses names of its own.
 */
package casa.JION.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import casa.JION.TestNode;
import casa.JION.lease.Lease;
import casa.JION.lease.LeaseMap;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.jini.core.entry.Entry;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.LeaseMapException;

import org.junit.Test;

/**
 * The space's API on one node.
 */
public class JavaSpaceTest {

	static {
		System.setProperty("jion.root", TestNode.root("JavaSpaceTest").getPath());
	}

	/**
	 * The field initializer runs after the static block, so the singleton is built on the test
	 * root.
	 */
	private final JavaSpace space = JavaSpaceSingleton.getInstance();

	private static JavaSpace.MyEntry2 person(String name, int age) {
		JavaSpace.MyEntry2 entry = new JavaSpace.MyEntry2();
		entry.setName(name);
		entry.setAge(age);
		return entry;
	}

	/**
	 * The template sets only a name and leaves age unset. As the tests below show, it matches a
	 * MyEntry2 of that name at any age.
	 */
	private static JavaSpace.MyEntry named(String name) {
		JavaSpace.MyEntry template = new JavaSpace.MyEntry();
		template.setName(name);
		return template;
	}

	private static class Counter implements RemoteEventListener {
		final AtomicInteger events = new AtomicInteger();

		public void notify(net.jini.core.event.RemoteEvent event) {
			events.incrementAndGet();
		}

		/**
		 * Polls every 50 ms for at most 100 rounds, about five seconds, then asserts the exact
		 * count, so extra events fail too.
		 */
		void await(int count) throws InterruptedException {
			for (int i = 0; i < 100 && events.get() < count; i++)
				Thread.sleep(50);
			assertEquals(count, events.get());
		}
	}

	public static class Unserializable implements Entry {
		public Object thing = new Object();
	}

	private void writeLater(final Entry entry) {
		writeLater(entry, 500);
	}

	/**
	 * The write runs on a new thread after the delay, so a blocking read or take can start waiting
	 * first. Errors are only printed.
	 */
	private void writeLater(final Entry entry, final long delay) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(delay);
					space.write(entry, null, 60000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Test
	public void writeReadTakeAndSnapshot() throws Exception {
		space.write(person("alice", 28), null, 60000);

		assertEquals("Name: alice; Age: 28", space.read(named("alice"), null, 0).toString());
		assertEquals("Name: alice; Age: 28", space.readIfExists(named("alice"), null, 0).toString());
		assertNull("a differing value does not match", space.readIfExists(named("bob"), null, 0));
		// Here a full entry serves as the template. Its age of 29 differs from the stored 28, so
		// nothing matches.
		assertNull("a differing value does not match", space.readIfExists(person("alice", 29), null, 0));

		assertEquals("Name: alice; Age: 28", space.take(named("alice"), null, 0).toString());
		assertNull(space.takeIfExists(named("alice"), null, 0));
		assertNull(space.readIfExists(named("alice"), null, 0));

		JavaSpace.MyEntry2 ageless = person("nora", 1);
		// Built with age 1 and then cleared, this gives an entry whose age is null.
		ageless.setAge(null);
		space.write(ageless, null, 60000);
		assertEquals("a null template field matches a null entry field", "Name: nora; Age: null",
				space.readIfExists(ageless, null, 0).toString());
		// match with a null template returns false instead of throwing.
		assertFalse("a template that could not be read", space.match(null, ageless));
		try {
			// A field holding a plain Object can't be serialized, so write rejects the entry with
			// IllegalArgumentException. Used as a template, the same kind of entry finds nothing.
			space.write(new Unserializable(), null, 60000);
			fail("an entry that can not be serialized");
		} catch (IllegalArgumentException expected) {
		}
		assertNull(space.readIfExists(new Unserializable(), null, 0));

		JavaSpace.MyEntry2 original = person("bob", 3);
		// snapshot returns a distinct object with the same printed contents.
		Entry copy = space.snapshot(original);
		assertNotSame(original, copy);
		assertEquals(original.toString(), copy.toString());
	}

	@Test
	public void readAndTakeWaitForAWriteFromAnotherThread() throws Exception {
		writeLater(person("carol", 41));
		assertEquals("Name: carol; Age: 41", space.read(named("carol"), null, 10000).toString());

		assertEquals("Name: carol; Age: 41", space.take(named("carol"), null, 10000).toString());
		writeLater(person("dave", 50));
		assertEquals("Name: dave; Age: 50", space.take(named("dave"), null, 10000).toString());
		assertNull(space.readIfExists(named("dave"), null, 0));

		// A one-element array lets the anonymous thread hand its result back to this method.
		final Entry[] first = new Entry[1];
		Thread waiting = new Thread() {
			public void run() {
				try {
					first[0] = space.read(named("olga"), null, 10000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		waiting.start();
		Thread.sleep(300);
		writeLater(person("paul", 1), 300);
		// The olga read is already waiting. paul is written after about 300 ms and olga after
		// about 1000 ms, so the main read must return on its own write while the other read keeps
		// waiting.
		writeLater(person("olga", 1), 1000);
		assertEquals("two reads that wait at once", "Name: paul; Age: 1", space.read(named("paul"), null, 10000).toString());
		waiting.join();
		assertEquals("Name: olga; Age: 1", first[0].toString());

		// With no matching write within 300 ms, both read and take return null.
		assertNull("a timeout with no write", space.read(named("nobody"), null, 300));
		assertNull("a timeout with no write", space.take(named("nobody"), null, 300));
	}

	@Test
	public void readfFuturesAndTheirStates() throws Exception {
		FutureMessage future = (FutureMessage) space.readf(named("erin"), null, 60000);
		// The state is 0 before any get runs; after a get returns an entry, it is 2.
		assertEquals(0, future.getState());
		assertFalse(future.isDone());
		assertFalse("a future whose get never ran can not be cancelled", future.cancel(true));

		space.write(person("erin", 30), null, 60000);
		assertEquals("Name: erin; Age: 30", future.get(10, TimeUnit.SECONDS).toString());
		assertEquals(2, future.getState());
		assertTrue(future.isDone());

		Future<Entry> unanswered = space.readf(named("frank"), null, 60000);
		// A timed get that runs out returns null and leaves the future cancelled, so the plain get
		// afterwards throws CancellationException.
		assertNull(unanswered.get(300, TimeUnit.MILLISECONDS));
		assertTrue(unanswered.isCancelled());
		try {
			unanswered.get();
			fail("a cancelled future");
		} catch (CancellationException expected) {
		}

		Future<Entry> found = space.readf(named("erin"), null, 60000);
		// erin is already in the space, so this future is answered within the second.
		assertEquals("a later future found here", "Name: erin; Age: 30", found.get(1, TimeUnit.SECONDS).toString());
	}

	@Test
	public void notifyCallsItsListenerOncePerMatchingWrite() throws Exception {
		Counter counter = new Counter();
		// A write of another name adds no event. Each gina write adds exactly one.
		EventRegistration registration = space.notify(named("gina"), null, counter, 60000, null);
		space.write(person("other", 1), null, 60000);
		space.write(person("gina", 1), null, 60000);
		counter.await(1);
		space.write(person("gina", 2), null, 60000);
		counter.await(2);

		registration.getLease().cancel();
		Counter marker = new Counter();
		// The marker's event shows that the gina 3 write was delivered. counter staying at 2 then
		// proves that the cancelled registration got nothing.
		space.notify(named("gina"), null, marker, Lease.ANY, null);
		space.write(person("gina", 3), null, 60000);
		marker.await(1);
		assertEquals("a cancelled registration", 2, counter.events.get());
	}

	@Test
	public void leasesEndAndRenew() throws Exception {
		Lease lease = (Lease) space.write(person("hank", 1), null, 60000);
		lease.cancel();
		assertNull(space.readIfExists(named("hank"), null, 0));
		try {
			// A second cancel of the same lease throws IllegalArgumentException.
			lease.cancel();
			fail("cancel of a cancelled lease");
		} catch (IllegalArgumentException expected) {
		}

		Lease renewed = (Lease) space.write(person("ivy", 1), null, 1000);
		renewed.renew(600000);
		// After the renew, the stored expiration is an absolute time in ms, more than now plus
		// 500000.
		assertTrue(space.getLease(renewed.getEntryID()).getExpiration() > System.currentTimeMillis() + 500000);
		renewed.setSerialFormat(Lease.ABSOLUTE);
		renewed.renew(600000);
		// After the switch to ABSOLUTE and a second renew of 600000, the lease fetched by entry id
		// must still show more than 500000.
		assertTrue("the time left", space.getLease(renewed.getEntryID()).getExpiration() > 500000);
		((Lease) space.write(person("ivan", 1), null, 1000)).renew(Lease.FOREVER);

		// jack's entry and the kate registration both get 300 ms leases. After the 600 ms sleep
		// both have ended, while ivy and ivan, renewed, are still there.
		space.write(person("jack", 1), null, 300);
		Counter expired = new Counter();
		space.notify(named("kate"), null, expired, 300, null);
		Thread.sleep(600);
		assertNull("an entry whose lease ended", space.readIfExists(named("jack"), null, 0));
		assertEquals("Name: ivy; Age: 1", space.readIfExists(named("ivy"), null, 0).toString());
		assertEquals("Name: ivan; Age: 1", space.readIfExists(named("ivan"), null, 0).toString());

		Counter marker = new Counter();
		space.notify(named("kate"), null, marker, 60000, null);
		space.write(person("kate", 1), null, 60000);
		marker.await(1);
		// The marker's event proves that a kate write was delivered, yet the expired registration
		// saw none.
		assertEquals("a registration whose lease ended", 0, expired.events.get());
	}

	@Test
	public void leaseMapCollectsTheFailures() throws Exception {
		Lease good = (Lease) space.write(person("liam", 1), null, 60000);
		// This lease names an entry id the space doesn't hold, so renewing it fails.
		Lease unknown = new Lease("nosuchentry", 60000);
		LeaseMap map = (LeaseMap) good.createLeaseMap(600000);
		map.put(unknown, 600000L);
		try {
			// renewAll throws LeaseMapException whose exceptionMap holds the failed lease. That
			// lease is also removed from the map, so the next renewAll succeeds.
			map.renewAll();
			fail("renewAll with an unknown lease");
		} catch (LeaseMapException e) {
			assertTrue(e.exceptionMap.containsKey(unknown));
			assertFalse(map.containsKey(unknown));
		}
		map.renewAll();
		assertTrue(space.getLease(good.getEntryID()).getExpiration() > System.currentTimeMillis() + 500000);

		map.put(unknown, 600000L);
		try {
			// cancelAll reports only the unknown lease as failed, yet the good lease is still
			// cancelled: liam is gone afterwards.
			map.cancelAll();
			fail("cancelAll with an unknown lease");
		} catch (LeaseMapException e) {
			assertEquals(1, e.exceptionMap.size());
		}
		assertNull(space.readIfExists(named("liam"), null, 0));
	}
}
