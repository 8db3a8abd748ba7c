package casa.JION.event;

import casa.JION.lease.Lease;

/**
 * The registration that notify returns; its id is the key of its lease
 */
public class EventRegistration extends net.jini.core.event.EventRegistration {

	private static final long serialVersionUID = 1L;

	public EventRegistration(long id, String source, Lease lease, long seq) {
		super(id, source, lease, seq);
	}

	@Override
	public String toString() {
		return "EventRegistration id: " + getID() + ", source: " + getSource() + ", lease: " + getLease();
	}
}
