// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: reads and writes a
// value as one file.
package casa.dodwan.util;

import java.io.File;

public interface Bufferizer<T> {

	T fromFile(File file) throws Exception;

	void toFile(T value, File file) throws Exception;
}
