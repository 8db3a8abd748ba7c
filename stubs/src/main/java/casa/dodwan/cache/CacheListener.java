// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: hears the changes of a
// cache.
package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;

public interface CacheListener {

	void add(Descriptor desc);

	void update(Descriptor desc);

	void cancel(String key);

	void remove(String key);
}
