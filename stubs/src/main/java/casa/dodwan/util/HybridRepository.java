// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: values in memory, kept
// on disk as well.
package casa.dodwan.util;

import java.io.File;

public class HybridRepository<V> extends MemoryBasedRepository<String, V> {

	private FileBasedRepository<V> files_;

	public HybridRepository(File dir, Bufferizer<V> bufferizer) {
		files_ = new FileBasedRepository<V>(dir, bufferizer);
	}

	/**
	 * Registers a value that is on disk already.
	 */
	public void load(String key, V value) {
		super.put(key, value);
	}

	public synchronized void put(String key, V value) {
		super.put(key, value);
		files_.put(key, value);
	}

	public synchronized void delete(String key) {
		super.delete(key);
		files_.delete(key);
	}
}
