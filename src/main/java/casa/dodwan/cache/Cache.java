package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.HybridRepository;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Repository;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.util.Collection;
import java.util.Date;

/**
 * Cache: this class implements an in-memory or hybrid cache.
 * 
 * When using a memory-based cache, all notifications are cached in memory.
 ******************************************************************************/
public class Cache extends
		Listenable<CacheListener> {

	/**
	 * Either both repositories are in memory, or descriptors are hybrid and payloads are
	 * file-based.
	 */
	protected Repository<String,Descriptor> descriptors_;

	protected Repository<String,Payload> payloads_;
	
	/**
	 * Running total adjusted by load, put, add, cancel and remove. File-based payloads contribute
	 * their file size.
	 */
	private int payloadsSize_ = 0; // authoritative value in memory, may be wrong
							// if a smart cache is used
	
	protected PersistenceManager persistenceManager_;
	
	public Verbosity verbosity = new Verbosity();
	
	/**
	 * Constructor. An in-memory cache will be created if path is null. A hybrid
	 * cache will be created otherwise.
	 * 
	 * @param path: the pathname where serialized descriptors and payloads will be stored
	 */
	public Cache(File path) throws Exception {
		if (path == null) {
			// memory-based cache
			descriptors_ = new MemoryBasedRepository<>();
			payloads_ = new MemoryBasedRepository<>();
		} else {
			// smart cache
			descriptors_ = new HybridRepository<>(new File(path,"descriptors"), new DescriptorZipBufferizer());
			payloads_ = new FileBasedRepository<>(new File(path,"payloads"), new PayloadBufferizer());
		}
		persistenceManager_ = new PersistenceManager(this);
	}

	/**
	 * Register a descriptor as being part of the cache at startup time.
	 * Terminations are set, and listeners are invoked.
	 * 
	 * @param desc the descriptor
	 */
	public void load(String key, Descriptor desc) {
		try {
			// Descriptors read at startup go through the hybrid repository's load instead of put.
			if (descriptors_ instanceof HybridRepository) {
				((HybridRepository) descriptors_).load(key, desc);
			} else {
				descriptors_.put(key, desc);
			}
			// Scheduling is keyed by the descriptor's document id, not by the key argument.
			scheduleRemoval(desc);
			// No payload is stored here. The size counted is whatever payload already exists under
			// the key, or 0.
			payloadsSize_ += getPayloadSize(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// notify listeners
		for (CacheListener listener : getListeners()) {
			listener.add(desc);
		}
	}

	
	/**
	 * Set terminations for a given descriptor
	 * 
	 * @param desc the descriptor with a lifetime
	 */
	private void scheduleRemoval(Descriptor desc) {
		String key = desc.getDocumentId();
		if (key == null) {
			System.out.println("Cache.scheduleRemoval(desc): abort (this document has no key)");
			return;
		}

		try {
			// A lifetime other than -1 takes precedence. The deadline is consulted only when there
			// is no lifetime.
			long delay = desc.getLifetime();
			if (delay != -1) {
				persistenceManager_.schedule(key, delay);
				if (verbosity.isEnabled()) {
					System.out.println("  This document will be terminated in "
						+ DataFormatting.to_hh_mm_ss(delay)
						+ " (hh:mm:ss)");
				}
				return;
			}
			
			Date deadline = desc.getDeadline();
			if (deadline != null) {
				persistenceManager_.schedule(key, deadline);
				if (verbosity.isEnabled()) {
					System.out.println("  This document will be terminated on "
						+ deadline);
				}
				return;
			}
		} catch (Exception e) {
			// After a failure, execution falls through, so verbose output also reports that no
			// termination is required.
			System.out.println("Cache.scheduleRemoval(desc): failed");
		}

		if (verbosity.isEnabled()) {
			System.out.println("  This document requires no termination");
		}
		
	}

	public void put(String key, Descriptor desc) {
		try {
			descriptors_.put(key, desc);
			scheduleRemoval(desc);
			payloadsSize_ += getPayloadSize(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (CacheListener listener : getListeners()) {
			listener.add(desc);
		}
	}
	
	public synchronized void add(Descriptor desc) {
		String key = desc.getDocumentId();

		if (verbosity.isEnabled()) {
			System.out.println("Cache.add(" + key + ")");
		}

		// Duplicate keys are ignored: the first copy stays.
		if (descriptors_.contains(key)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is already in the cache");
			}
			return;
		}

		Logger.log("cache", "add " + key);
		put(key, desc);
	}

	/**
	 * Add a message in the cache. Nothing is done if a message with the same
	 * key is already cached. Terminations are set, and listeners are invoked.
	 * 
	 * @param message a message
	 */
	public synchronized void add(Message message) {
		Descriptor desc = message.getDescriptor();
		String key = desc.getDocumentId();

		if (verbosity.isEnabled()) {
			System.out.println("Cache.add(" + key + ")");
		}
		
		if (descriptors_.contains(key)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is already in the cache");
			}
			return;
		}

		try {
			Logger.log("cache", "add " + key);
			descriptors_.put(key, desc);
			byte[] payload = message.getPayload();
			payloads_.put(key, new Payload(payload));
			
			scheduleRemoval(desc);

			// Counts the raw byte length: a 1024-byte payload adds 1024.
			payloadsSize_ += payload.length;
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (CacheListener listener : getListeners()) {
			listener.add(desc);
		}
	}

	/**
	 * Cancel a message if a message with the same key is in the cache and
	 * is not cancelled yet. Listeners are invoked.
	 * 
	 * known limitation: the payload is deleted.
	 * 
	 * @param descriptor the descriptor of the notification being cancelled
	 */
	public synchronized void cancel(Descriptor descriptor) throws Exception {
		cancel(descriptor.getKey());
	}

	public synchronized void cancel(String key) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("Cache.cancel(" + key + ")");
		}

		Descriptor desc = descriptors_.get(key);
		if (desc == null) {
			return;
		}
		String status = desc.getAttribute("_cancelled");
		// Cancelling twice is a no-op, since the marker is checked first.
		if (status != null && status.equals("true")) {
			return;
		}

		Logger.log("cache", "cancel " + key);
		desc.setAttribute("_cancelled", "true");
		// The descriptor is kept and re-stored with the cancel marker so the repository holds the
		// marked copy.
		descriptors_.put(key, desc);
		// The size is subtracted before deleting, because getPayloadSize reads the stored payload
		// and returns 0 once it is gone.
		payloadsSize_ -= getPayloadSize(key);
		payloads_.delete(key);
		
		for (CacheListener listener : getListeners()) {
			listener.cancel(key);
		}
	}

	/**
	 * Remove a message from the cache if it was in the cache. Terminations are
	 * cancelled, and listeners are invoked.
	 * 
	 * @param key the key of the message to remove
	 */
	public synchronized void remove(String key) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("Cache.remove((" + key + "()");
		}

		if (!descriptors_.contains(key)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is not in the cache");
			}
			return;
		}

		Logger.log("cache", "remove " + key);
		// The pending termination is cancelled first so it cannot fire for a removed key.
		persistenceManager_.cancel(key);
		descriptors_.delete(key);
		// Must precede the payload delete, as in cancel.
		payloadsSize_ -= getPayloadSize(key);
		payloads_.delete(key);

		// notify listeners
		for (CacheListener listener : getListeners()) {
			listener.remove(key);
		}
	}

	/**
	 * Update the cache
	 * 
	 * @param desc A descriptor with the same key as an existing message in
	 *            the cache. It replaces the cached descriptor, and its
	 *            termination is rescheduled.
	 */
	public synchronized void update(Descriptor desc) throws Exception {
		String key = desc.getDocumentId();

		if (verbosity.isEnabled()) {
			System.out.println("Cache.update('" + key + "')");
		}

		if (!descriptors_.contains(key)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is not in the cache");
			}
			return;
		}

		Logger.log("cache", "update " + key);
		// Only the descriptor is replaced; the payload and payloadsSize_ are untouched. The old
		// termination is dropped before rescheduling from the new descriptor.
		descriptors_.put(key, desc);
		persistenceManager_.cancel(key);
		scheduleRemoval(desc);

		// resubmit to listeners
		for (CacheListener listener : getListeners()) {
			listener.update(desc);
		}
	}

	
	public synchronized void update(Message message) throws Exception {
		update(message.getDescriptor());
	}
	
	public synchronized boolean contains(String key) {
		return descriptors_.contains(key);
	}

	/**
	 * Get a descriptor from the cache
	 * 
	 * @param key the key to look for in the cache
	 * @return the cache descriptor if any match was found. null otherwise.
	 */
	public synchronized Descriptor getDescriptor(String key) {
		return descriptors_.get(key);
	}

	/**
	 * Return the total size of all payloads in memory. This is a safe
	 * value if a memory-based cache is in used, but may be wrong if a
	 * hybrid cache is in used and some of the payloads are not in memory
	 * @return the total amount of memory used by all payloads
	 */
	public synchronized int getPayloadsSize() {
		return payloadsSize_;
	}

	/**
	 * Return the size of a payload.
	 * @param key the key of the payload
	 * @return the size of the payload. 0 if the payload is absent.
	 */
	public synchronized int getPayloadSize(String key) {
		int result = 0;
		
		if (payloads_ instanceof FileBasedRepository) {
			// The file size is a long narrowed to int, so sizes above Integer.MAX_VALUE bytes
			// wrap.
			result = (int) ((FileBasedRepository) payloads_).getSize(key);
		} else {
			Payload payload = payloads_.get(key);
			if (payload != null) {
				result = payload.getBytes().length;
			}
		}		
		return result;
	}
	
	/**
	 * Get a payload from the cache
	 * 
	 * @param key the key to look for in the cache
	 * @return the cache payload if any match was found. null otherwise.
	 */
	public synchronized Payload getPayload(String key) {
		return payloads_.get(key);
	}

	/**
	 * Retrieve all descriptors from the cache.
	 * 
	 * Note: the current implementation does not load the payloads in memory.
	 * 
	 * @return a Collection of Descriptors
	 */
	public Collection<Descriptor> getDescriptors() {
		return descriptors_.getElements();
	}

	/**
	 * Retrieve all keys from the cache.
	 * 
	 * @return a Collection of keys
	 */
	public synchronized Collection<String> getKeys() {
		return descriptors_.getKeys();
	}

	/**
	 * Retrieve the keys of all descriptors from the cache that satisfy a descriptor pattern.  
	 * @param pattern
	 * @return a Collection of keys
	 */
	public synchronized Collection<String> getKeys(Descriptor pattern) {
		// Matching covers every stored descriptor, including those marked cancelled.
		return pattern.getMatchingKeys(descriptors_.getElements());
	}

	/**
	 * @return the number of elements in the cache
	 */
	public synchronized int getNbElements() {
		return descriptors_.size();
	}
}
