// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a message payload.
package casa.dodwan.docware;

public class Payload {

	private byte[] bytes_;

	public Payload(byte[] bytes) {
		bytes_ = bytes;
	}

	public byte[] getBytes() {
		return bytes_;
	}
}
