// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: values stored by key.
package casa.dodwan.util;

import java.util.Collection;

public interface Repository<K, V> {

	void put(K key, V value);

	/**
	 * @return the value, null when absent
	 */
	V get(K key);

	void delete(K key);

	boolean contains(K key);

	Collection<K> getKeys();

	Collection<V> getElements();

	int size();
}
