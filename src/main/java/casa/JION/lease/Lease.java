package casa.JION.lease;

import casa.JION.logger.LoggingSingleton;
import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;
import casa.dodwan.docware.Descriptor;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;

/**
 * A lease on one space entry. serialForm holds the time in milliseconds that the space hands in,
 * its deadline, and the deadline that renew sets.
 */
public class Lease implements net.jini.core.lease.Lease {

	private JavaSpace js = JavaSpaceSingleton.getInstance();
	protected String entryID;
	protected long serialForm;
	protected int serialFormat = DURATION;

	/**
	 * Creates a lease for the given entry that ends at the given deadline, the one that the space
	 * grants; a deadline of Lease.ANY means an unlimited lease
	 * 
	 * @param entryID
	 * @param deadline
	 */
	public Lease(String entryID, long deadline) {

		this.entryID = entryID;
		// Example: 20000000 is kept as is, and Lease.ANY becomes Long.MAX_VALUE. Zero and every
		// other negative value throw.
		if (deadline > 0)
			serialForm = deadline;
		else if (deadline == Lease.ANY)
			serialForm = Long.MAX_VALUE;
		else
			throw new IllegalArgumentException("Lease time can be only positive or equal to Lease.ANY");
	}

	/**
	 * Rebuilds a lease from its descriptor form
	 */
	public Lease(Descriptor desc) {

		this.entryID = desc.getAttribute("ENTRY_ID");
		// A missing or non-numeric attribute makes valueOf throw NumberFormatException.
		serialForm = Long.valueOf(desc.getAttribute("SERIAL_FORM"));
		serialFormat = Integer.valueOf(desc.getAttribute("SERIAL_FORMAT"));
	}

	@Override
	public boolean canBatch(net.jini.core.lease.Lease lease) {
		return lease instanceof Lease;
	}

	@Override
	public net.jini.core.lease.LeaseMap createLeaseMap(long duration) {
		return new LeaseMap(this, duration);
	}

	@Override
	public long getExpiration() {
		if (serialFormat == ABSOLUTE) {
			LoggingSingleton.getInstance().log(Level.INFO,getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Attention! you are using Absolute format; donot use it as a Deadline value");
			// Under ABSOLUTE this returns the milliseconds left, which turn negative once that
			// time has passed.
			return serialForm - System.currentTimeMillis();
		} else
			return serialForm;
	}

	@Override
	public int getSerialFormat() {
		return serialFormat;
	}

	@Override
	public void cancel() throws UnknownLeaseException, RemoteException {
		js.doCancel(this);
	}

	@Override
	public void renew(long duration) throws LeaseDeniedException, UnknownLeaseException, RemoteException {
		if (duration < 0)
			throw new IllegalArgumentException("Duration must be positive");
		// Stores a deadline, not a duration. Renewing by 40000000 at time t gives t + 40000000. A
		// duration of zero is accepted, and one whose deadline is past Long.MAX_VALUE (Lease.FOREVER)
		// gives Long.MAX_VALUE.
		this.serialForm = duration + System.currentTimeMillis(); 
		if (this.serialForm < 0)
			this.serialForm = Long.MAX_VALUE;
		LoggingSingleton.getInstance().log(Level.INFO,getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), String.valueOf(this.serialForm));
		// doRenew receives the lease after serialForm already holds the new deadline.
		js.doRenew(this); 
	}

	@Override
	public void setSerialFormat(int format) {
		if (format != ABSOLUTE && format != DURATION)
			throw new IllegalArgumentException("Format could be set to DURATION or ABSOLUTE only");
		this.serialFormat = format;
	}

	@Override
	public String toString() {
		String format = "";

		if (serialFormat == DURATION)
			format = "DURATION";
		else
			format = "ABSOLUTE";

		return "Serial_format: " + this.getSerialFormat() + ", Serial_form: " + this.getExpiration() + ", The controlled entry:"
				+ entryID;
	}

	/**
	 * Converts the lease into a Descriptor
	 * 
	 * @return the descriptor of the lease
	 */
	public Descriptor leaseToDescriptor() {
		Descriptor desc = new Descriptor();

		desc.setAttribute("ENTRY_ID", entryID);
		// Stores serialForm, the deadline that the space's sweep reads, under either format.
		desc.setAttribute("SERIAL_FORM", String.valueOf(serialForm));
		desc.setAttribute("SERIAL_FORMAT", String.valueOf(serialFormat));
		return desc;
	}

	public String getEntryID() {
		return entryID;
	}

	public static void main(String[] args) {
		//testing the lease
		try {
			System.out.println("helooooooooooooooo");
			Lease lease = new Lease("knkn", 20000000);
			System.out.println(lease);
			lease.renew( 40000000);
			lease.setSerialFormat(Lease.ABSOLUTE);
			System.out.println(lease);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
