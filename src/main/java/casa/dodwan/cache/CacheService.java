/*
 * Wraps a Cache as a service. The constructor builds the cache (in memory when path is null,
 * otherwise backed by that directory) and an archiver over it, reloads persisted descriptors
 * through load, then logs how much of the configured capacity is used. load parses each stored
 * descriptor, hands the ones still live to Cache.load, and calls flush on expired ones, or on
 * every one when flush is true. The enable, disable, suspend and resume overrides only guard the
 * superclass calls with state checks and verbose messages.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Console;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;
import casa.dodwan.util.Time;

import java.io.File;
import java.util.Date;

public class CacheService extends Service {

	public Cache cache;
	
	private Console console_ = null;

	public Environment environment;
	
	public MessageArchiver archiver;
	
	/**
	 * Initialize a new instance of the CacheService
	 * @param path: the path to the cache content
	 */
	public CacheService(File path) throws Exception {
		cache = new Cache(path);
		archiver = new SmartMessageArchiver(cache);
		if (path != null) {
			Logger.log("cache", "loading from filesystem");
			// Passing flush as false keeps persisted entries on disk; only those whose deadline
			// has passed are flushed.
			load(path, false);
		}
		
		int capacity = DodwanEnvironment.getInstance().cache_capacity;
		long used = cache.getPayloadsSize();
		int nbElts = cache.getNbElements();
		// A positive capacity is needed for the percentage divisions; with zero or less, only the
		// count and the used bytes are logged. Example: capacity 1000 and used 250 log 25% used
		// and free 750 (75%).
		if (capacity > 0) {
			long free = capacity - used;
			Logger.log("cache", "status: nb=" + nbElts + ",capacity=" + capacity + ",used=" + used + "(" + ((100 * used) / capacity) + "%),free=" + free + "(" + ((100 * free) / capacity) + "%)");
		} else {
			Logger.log("cache", "status: nb=" + nbElts + ",used=" + used);
		}
	}

	/**
	 * @return the console for ths service
	 */
	public Console console() {
		if (console_ == null) {
			console_ = new CacheServiceConsole(this);
		}
		return console_;
	}
	
	/**
	 * Remove the given keys from the cache; the first element is skipped
	 */
	public void delete(String[] keys) throws Exception {
		// Index 0 is skipped. For {"a","k1","k2"} only k1 and k2 are removed, and an array of
		// length 0 or 1 removes nothing.
		for (int i = 1; i < keys.length; i++) {
			cache.remove(keys[i]);
		}
	}

	/**
	 * Disable the service
	 */
	public void disable() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.disable()");
		}
		if (isEnabled()) {
			super.disable();
		} else if (verbosity.isEnabled()) {
			System.out.println("  Failure: this service is not enabled");
		}
	}

	/**
	 * Enable the service
	 */
	public void enable() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.enable()");
		}
		if (!isEnabled()) {
			super.enable();
		} else if (verbosity.isEnabled()) {
			System.out.println("  Failure: this service is already enabled");
		}
	}

	

	/**
	 * Load a directory containing serialized descriptors in memory. Removes
	 * obsolete descriptors, or all loaded descriptors if flush is true.
	 * @param path
	 */
	public void load(File path, boolean flush) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.load(" + path.getAbsoluteFile() + ")");
		}
		File[] files;
		File dir = new File(path, "descriptors");
		// When "descriptors" is not a directory, that path itself is tried as a single descriptor
		// file.
		if (dir.isDirectory()) {
			files = dir.listFiles();
		} else {
			files = new File[1];
			files[0] = dir;
		}
		Bufferizer<Descriptor> bufferizer = new DescriptorZipBufferizer();
		long now = Time.currentTimeMillis(); 
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (verbosity.isEnabled()) {
				System.out.println("Loading " + file.getAbsoluteFile());
			}
			
			try {
				Descriptor desc = bufferizer.fromFile(file);
				String key = desc.getDocumentId();
				boolean obsolete = false;
				Date deadline = desc.getDeadline();
				if (deadline != null) {
					// A deadline at or before the start time makes the entry obsolete. Example: a
					// deadline 5000 ms earlier gives a lifetime of -5000. Descriptors with no
					// deadline are never obsolete here.
					long lifetime = deadline.getTime() - now;
					obsolete = lifetime <= 0;
				}
				String status = desc.getAttribute("_cancelled");
				boolean cancelled = status != null && status.equals("true");
				if (!obsolete) {
					Logger.log("cache", "load " + key + (cancelled ? " (cancelled)" : ""));
					// Cancelled descriptors are still loaded; the cancellation only changes the
					// log line.
					cache.load(key, desc);
				} else {
					Logger.log("cache", "discard " + key + " (obsolete)");
					if (verbosity.isEnabled()) {
						System.out.println("  Obsolete");
					}
				}
				if (flush || obsolete) {
					if (verbosity.isEnabled()) {
						System.out.println("  Flushing " + key);
					}
					flush(path, key);
				}
			} catch (Exception e) {
				if (verbosity.isEnabled()) {
					System.out.println("  Failure");
				}
			}		
		}
	}

	/** 
	 * Remove a descriptor and a payload from the filesystem
	 * @param key the key of the descriptor
	 */
	private void flush(File path, String key) {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.flush(" + path.getAbsoluteFile() + ", " + key + ")");
		}
		// A cached key is removed through Cache.remove. That call cancels its scheduled
		// termination, deletes it from both repositories and notifies listeners, so the files are
		// not touched here directly.
		if (cache.contains(key)) {
			try {
				cache.remove(key);
			} catch (Exception ex) {
			}
			return;
		}
		
		// Keys not in the cache, such as obsolete ones that were never loaded, have their
		// descriptor and payload files deleted by path. Each deletion failure is ignored.
		File file;
		try {
			File dpath = new File(path, "descriptors");
			file = new File(dpath, key);
			file.delete();
		} catch (Exception ex) {	
		}

		try {
			File ppath = new File(path, "payloads");
			file = new File(ppath, key);
			file.delete();
		} catch (Exception ex) {	
		}
	}

	
	public void setVerbosity(int level) {
		// Any nonzero level turns verbosity on for both the service and its cache.
		switch (level) {
		case 0:
			verbosity.disable();
			cache.verbosity.disable();
			break;
		default:
			verbosity.enable();
			cache.verbosity.enable();
			break;
		}
		System.out.println("CacheService.setVerbosity(" + level + ")");
	}
	
	/**
	 * Resume the service if it is enabled
	 */
	public void resume() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.resume()");
		}
		if (isEnabled()) {
			super.resume();
		} else if (verbosity.isEnabled()) {
			System.out.println("  Failure: this service is disabled");
		}
	}

	/**
	 * Suspend the service if it is enabled
	 */
	public void suspend() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.suspend()");
		}
		if (isEnabled()) {
			super.suspend();
		} else if (verbosity.isEnabled()) {
			System.out.println("  Failure: this service is disabled");
		}
	}


	/**
	 * @return a string representation of the object.
	 */
	public String toString() {
		return "CacheService\n isEnabled:" + isEnabled() + "\n isSuspended: " + isSuspended();
	}
}
