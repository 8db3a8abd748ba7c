// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a descriptor with its
// payload. Not Serializable: casa.JION.entry.Entry writes its own state.
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;

public class Message {

	private Descriptor descriptor_;
	private byte[] payload_;

	public Message() {
	}

	public Message(Descriptor desc) {
		descriptor_ = desc;
	}

	public Message(Descriptor desc, byte[] payload) {
		descriptor_ = desc;
		payload_ = payload;
	}

	public Descriptor getDescriptor() {
		return descriptor_;
	}

	public void setDescriptor(Descriptor desc) {
		descriptor_ = desc;
	}

	public byte[] getPayload() {
		return payload_;
	}

	public void setPayload(byte[] payload) {
		payload_ = payload;
	}

	public String getKey() {
		return descriptor_.getKey();
	}
}
