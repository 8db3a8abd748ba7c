// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: stores published
// messages in the cache and reads them back. Messages are never fragmented here.
package casa.dodwan.message;

import casa.dodwan.cache.Cache;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;

import java.io.File;
import java.nio.file.Files;

public class MessageSAR {

	public static void publish(Descriptor desc, byte[] bytes, int threshold, Cache cache) throws Exception {
		cache.add(new Message(desc, bytes));
	}

	public static void publish(Descriptor desc, File file, int threshold, Cache cache) throws Exception {
		publish(desc, Files.readAllBytes(file.toPath()), threshold, cache);
	}

	/**
	 * @return the payload of the message, null when it is not in the cache
	 */
	public static byte[] getAsBytes(String key, Cache cache) throws Exception {
		Payload payload = cache.getPayload(key);
		return payload == null ? null : payload.getBytes();
	}

	public static void getAsFile(String key, File file, Cache cache) throws Exception {
		Files.write(file.toPath(), getAsBytes(key, cache));
	}
}
