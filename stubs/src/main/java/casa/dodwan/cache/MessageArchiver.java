// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: an archiver of cached
// messages. Built by CacheService, never called.
package casa.dodwan.cache;

public interface MessageArchiver {
}
