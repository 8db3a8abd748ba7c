/*
 * Subclasses the Jini remote event so its toString prints the id, source and sequence number. The
 * second constructor copies those three values and the handback from any Jini RemoteEvent.
 */
package casa.JION.event;

import java.rmi.MarshalledObject;

/**
 * The event that a notify registration sends to its listener
 */
public class RemoteEvent extends net.jini.core.event.RemoteEvent {

	private static final long serialVersionUID = 1L;

	public RemoteEvent(Object source, long eventID, long seqNum, MarshalledObject handback) {
		super(source, eventID, seqNum, handback);
	}

	public RemoteEvent(net.jini.core.event.RemoteEvent event) {
		this(event.getSource(), event.getID(), event.getSequenceNumber(), event.getRegistrationObject());
	}

	@Override
	public String toString() {
		return "RemoteEvent id: " + getID() + ", source: " + getSource() + ", sequence number: "
				+ getSequenceNumber();
	}
}
