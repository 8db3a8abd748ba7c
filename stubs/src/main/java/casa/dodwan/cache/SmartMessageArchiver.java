// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the archiver that
// CacheService builds and never calls.
package casa.dodwan.cache;

public class SmartMessageArchiver implements MessageArchiver {

	public SmartMessageArchiver(Cache cache) {
	}
}
