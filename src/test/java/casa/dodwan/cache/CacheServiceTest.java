/*
 * Tests the DoDWAN cache service in three ways. On reload from its directory, descriptors past
 * their deadline are dropped and their files deleted. delete ignores the first element of its
 * array. Documents in memory leave the cache when their deadline or their _ltime attribute runs
 * out.
 */
package casa.dodwan.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.message.Message;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each message gets a fresh unique id, a deadline relative to now (negative means already
	 * past) and the bytes of payload.
	 */
	private static Message message(long deadlineFromNow) {
		Descriptor desc = new Descriptor();
		desc.setUniqueDocumentId();
		desc.setDeadline(new Date(System.currentTimeMillis() + deadlineFromNow));
		return new Message(desc, "payload".getBytes());
	}

	@Test
	public void reloadsTheCacheFromDiskAndDropsObsoleteDocuments() throws Exception {
		File dir = folder.getRoot();
		Message live = message(3600000);
		// The first service stores the message under dir. The second service built on the same dir
		// reads it back.
		new CacheService(dir).cache.add(live);
		Descriptor obsolete = message(-1000).getDescriptor();
		File obsoleteFile = new File(dir, "descriptors/" + obsolete.getDocumentId());
		// Writes a descriptor whose deadline passed a second ago straight into descriptors, with
		// no payload.
		new DescriptorZipBufferizer().toFile(obsolete, obsoleteFile);

		CacheService reloaded = new CacheService(dir);
		assertTrue(reloaded.cache.contains(live.getKey()));
		assertArrayEquals("payload".getBytes(), reloaded.cache.getPayload(live.getKey()).getBytes());
		assertFalse(reloaded.cache.contains(obsolete.getDocumentId()));
		assertFalse(obsoleteFile.exists());
	}

	@Test
	public void deleteSkipsItsFirstElement() throws Exception {
		CacheService service = new CacheService(folder.getRoot());
		Message a = message(3600000);
		Message b = message(3600000);
		service.cache.add(a);
		service.cache.add(b);
		// With a single element nothing is deleted, since the first element is skipped.
		service.delete(new String[] { b.getKey() });
		assertTrue(service.cache.contains(b.getKey()));
		service.delete(new String[] { "delete", a.getKey() });
		assertFalse(service.cache.contains(a.getKey()));
		assertFalse(new File(folder.getRoot(), "payloads/" + a.getKey()).exists());
	}

	@Test
	public void documentsLeaveTheCacheWhenTheirTimeComes() throws Exception {
		// A null directory gives a cache with nothing stored on disk.
		CacheService service = new CacheService(null);
		Message byDeadline = message(200);
		Message byLifetime = message(3600000);
		// This message's deadline is an hour away, but with _ltime at 200 the test expects it gone
		// after the 600 ms sleep.
		byLifetime.getDescriptor().setAttribute("_ltime", "200");
		Message kept = message(3600000);
		service.cache.add(byDeadline);
		service.cache.add(byLifetime);
		service.cache.add(kept);
		Thread.sleep(600);
		assertFalse(service.cache.contains(byDeadline.getKey()));
		assertFalse(service.cache.contains(byLifetime.getKey()));
		assertTrue(service.cache.contains(kept.getKey()));
	}
}
