// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: descriptors as gzip
// compressed files.
package casa.dodwan.docware;

import casa.dodwan.util.Bufferizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DescriptorZipBufferizer implements Bufferizer<Descriptor> {

	public Descriptor fromFile(File file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)))) {
			return (Descriptor) in.readObject();
		}
	}

	public void toFile(Descriptor desc, File file) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.writeObject(desc);
		}
	}
}
