// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: payloads as raw files.
package casa.dodwan.docware;

import casa.dodwan.util.Bufferizer;

import java.io.File;
import java.nio.file.Files;

public class PayloadBufferizer implements Bufferizer<Payload> {

	public Payload fromFile(File file) throws Exception {
		return new Payload(Files.readAllBytes(file.toPath()));
	}

	public void toFile(Payload payload, File file) throws Exception {
		Files.write(file.toPath(), payload.getBytes());
	}
}
