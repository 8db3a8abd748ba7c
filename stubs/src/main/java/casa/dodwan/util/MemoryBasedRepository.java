// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: values in memory.
package casa.dodwan.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MemoryBasedRepository<K, V> implements Repository<K, V> {

	private Map<K, V> map_ = new HashMap<K, V>();

	public synchronized void put(K key, V value) {
		map_.put(key, value);
	}

	public synchronized V get(K key) {
		return map_.get(key);
	}

	public synchronized void delete(K key) {
		map_.remove(key);
	}

	public synchronized boolean contains(K key) {
		return map_.containsKey(key);
	}

	public synchronized Collection<K> getKeys() {
		return new ArrayList<K>(map_.keySet());
	}

	public synchronized Collection<V> getElements() {
		return new ArrayList<V>(map_.values());
	}

	public synchronized int size() {
		return map_.size();
	}
}
