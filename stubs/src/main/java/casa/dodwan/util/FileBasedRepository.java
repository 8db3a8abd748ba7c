// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: one file per key in a
// directory, named by the key.
package casa.dodwan.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;

public class FileBasedRepository<V> implements Repository<String, V> {

	private File dir_;
	private Bufferizer<V> bufferizer_;

	public FileBasedRepository(File dir, Bufferizer<V> bufferizer) {
		dir_ = dir;
		bufferizer_ = bufferizer;
		dir_.mkdirs();
	}

	/**
	 * The value is written beside the directory, then moved in, so that no reader sees it half
	 * written.
	 */
	public void put(String key, V value) {
		try {
			File tmp = File.createTempFile("." + dir_.getName(), ".tmp", dir_.getAbsoluteFile().getParentFile());
			bufferizer_.toFile(value, tmp);
			Files.move(tmp.toPath(), new File(dir_, key).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public V get(String key) {
		File file = new File(dir_, key);
		if (!file.isFile()) {
			return null;
		}
		try {
			return bufferizer_.fromFile(file);
		} catch (Exception e) {
			return null;
		}
	}

	public void delete(String key) {
		new File(dir_, key).delete();
	}

	public boolean contains(String key) {
		return new File(dir_, key).isFile();
	}

	public Collection<String> getKeys() {
		Collection<String> keys = new ArrayList<String>();
		String[] names = dir_.list();
		if (names != null) {
			for (String name : names) {
				keys.add(name);
			}
		}
		return keys;
	}

	public Collection<V> getElements() {
		Collection<V> elements = new ArrayList<V>();
		for (String key : getKeys()) {
			V value = get(key);
			if (value != null) {
				elements.add(value);
			}
		}
		return elements;
	}

	public int size() {
		return getKeys().size();
	}

	/**
	 * @return the size of the file of this key, 0 when absent
	 */
	public long getSize(String key) {
		return new File(dir_, key).length();
	}
}
