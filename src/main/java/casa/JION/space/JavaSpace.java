/*
 * Implements the Jini JavaSpace interface over a DoDWAN publish/subscribe network, keeping
 * entries, pending remote read templates, notify registrations, handbacks, answers and leases as
 * files in subdirectories of one configured directory. write stores an entry locally, answers any
 * waiting remote reads, then publishes a NOTIFY copy. read and take scan the local store first; if
 * nothing matches and the timeout is positive, they publish a request under a fresh RID and wait
 * on a per-RID lock. MyProcessor, the DoDWAN subscriber, stores the ANSWER and wakes that lock,
 * serves incoming READ and TAKE requests, and fires matching notify listeners. Most operations
 * first sweep every record whose lease has passed.
 */
package casa.JION.space;

import casa.JION.configuration.Configuration;
import casa.JION.event.Listeners;
import casa.JION.event.MyRemoteEventListener;
import casa.JION.event.RemoteEvent;
import casa.JION.lease.Lease;
import casa.JION.logger.LoggingSingleton;
import casa.JION.utile.DodwanSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Processor;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.logging.Level;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;

/**
 * Instances come from the protected constructor; main gets one through JavaSpaceSingleton. The
 * coordination state (locks, listeners, mutualExlusion, futureEnabled, lock) is static, so every
 * instance in the JVM shares it.
 */
public class JavaSpace implements net.jini.space.JavaSpace {

	/**
	 * Set from DodwanSingleton in the constructor; used to subscribe, to publish every request and
	 * answer, and to fetch message payloads by document id.
	 */
	private Dodwan dodwan = null;

	/**
	 * Static monitor held by addEntry, by take's local scan and by MyProcessor's READ branch, so
	 * those three steps never interleave across threads or instances.
	 */
	protected static Object mutualExlusion = new Object();
	/**
	 * Points at the wait lock most recently created by read or take; read resets it to null, and
	 * the waiting threads use it only in log lines, since each waits on its own waitLock copy.
	 */
	protected static Object lock = null;
	protected static Object lock2 = new Object();
	/**
	 * Notified once by each waiting thread of read or take after its wait ends, whether it ended
	 * by an answer or by the timeout.
	 */
	protected static Object lock3 = new Object();

	// to know the id of the node with the entry: by RID as the answers come, then for the
	// thread whose read got the answer
	private Map<String, String> answerFrom = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Set by read after a remote answer and consumed by take right after its own call to read, so
	 * both steps must run on the same thread.
	 */
	private ThreadLocal<String> takeFrom = new ThreadLocal<String>();

	/**
	 * Static switch that puts read into future mode; readf raises it only for the length of one
	 * read call.
	 */
	private static boolean futureEnabled = false;
	/**
	 * Future built by the last future-mode read, keyed by that read's RID; readf returns it.
	 */
	private Future<Entry> futureMessage = null;

	// give the listner for a given keys(the index of the listners is the id of
	// the new event)
	public static HashMap<String, RemoteEventListener> listeners = null;

	// contains the locks;
	protected static HashMap<String, Object> locks = null;

	/**
	 * Root directory from Configuration; the seven repositories below live in subdirectories of it
	 * and survive restarts.
	 */
	public static File jionFile = new File(Configuration.getSuperDir());

	/**
	 * Serialized entries keyed by entry id; the matching File is listed to enumerate keys, and the
	 * repository reads and deletes them.
	 */
	private FileBasedRepository<Payload> spaceDir = null;

	private File spaceFile = null;

	/**
	 * Notify registrations keyed by event id; each descriptor carries SEQ, EVENTID and SOURCE, and
	 * newEvent rewrites SEQ on every event.
	 */
	private FileBasedRepository<Descriptor> notifyDir = null;

	private File notifyFile = null;

	/**
	 * Serialized MarshalledObject handbacks, keyed by the same event id as the registration.
	 */
	private FileBasedRepository<Payload> handbackDir = null;

	private File handbackFile = null;

	/**
	 * Serialized templates of notify registrations, keyed by event id; MyProcessor only considers
	 * registrations found here.
	 */
	private FileBasedRepository<Payload> notifyTmplDir = null;

	private File notifyTmplFile = null;

	private File answerFile = null;

	/**
	 * Answers received for this node's pending requests, keyed by RID, held until getAnswer
	 * consumes them; they have no lease.
	 */
	private FileBasedRepository<Payload> answerDir = null;

	private File leaseFile = null;

	/**
	 * Expiry records for entries, pending read templates and notify registrations, each stored
	 * under the same key as the record it bounds.
	 */
	private FileBasedRepository<Descriptor> leaseDir = null;

	// Jion read file, pour stocker les messages issus du dodwan //read
	// correspondant....
	private File readFile = null;

	/**
	 * Templates of remote READ requests this node could not answer yet, keyed by the request's
	 * RID; filled by MyProcessor and emptied by checkRead, chechAnswer, doCancel or the sweep.
	 */
	private FileBasedRepository<Payload> readDir = null;

	/**
	 * Random source of notify event ids; each id also keys all of that registration's stores.
	 */
	private SecureRandom eventID = null;

	/**
	 * Set by the future-mode remote branch of read and cleared by readf; the local-hit future
	 * branch runs only while it is false.
	 */
	boolean futureOccupeDeCettePb = false;

	/**
	 * Opens the seven file-backed repositories, drops what has expired, then attaches to the
	 * DoDWAN node. The repositories must exist before outOffDate runs, because the sweep lists the
	 * lease directory and deletes from all the others.
	 */
	protected JavaSpace() {
		this.eventID = new SecureRandom();
		JavaSpace.listeners = Listeners.getListener();
		// locks is static, so each construction starts one new empty map that all instances then
		// share.
		JavaSpace.locks = new HashMap<String, Object>();

		this.spaceFile = new File(jionFile, "space");
		this.spaceDir = new FileBasedRepository<Payload>(this.spaceFile,
				new PayloadBufferizer());

		this.notifyFile = new File(jionFile, "notify");
		this.notifyDir = new FileBasedRepository<Descriptor>(this.notifyFile,
				new DescriptorZipBufferizer());

		this.handbackFile = new File(jionFile, "handback");
		this.handbackDir = new FileBasedRepository<Payload>(this.handbackFile,
				new PayloadBufferizer());

		this.notifyTmplFile = new File(jionFile, "notifyTmpl");
		this.notifyTmplDir = new FileBasedRepository<Payload>(
				this.notifyTmplFile, new PayloadBufferizer());

		this.answerFile = new File(jionFile, "answer");
		this.answerDir = new FileBasedRepository<Payload>(this.answerFile,
				new PayloadBufferizer());

		this.leaseFile = new File(jionFile, "lease");
		this.leaseDir = new FileBasedRepository<Descriptor>(this.leaseFile,
				new DescriptorZipBufferizer());

		this.readFile = new File(jionFile, "read");
		this.readDir = new FileBasedRepository<Payload>(this.readFile,
				new PayloadBufferizer());

		this.outOffDate();

		this.dodwan = DodwanSingleton.getDodwan();

		// tous les messages publies sur le dodwan avec l'attribut SERVICE
		// egal a TUPLESPACE seront proposes a la methode process de new
		// MyProcessor
		if (!this.dodwan.pubSubService.getKeys().contains("JavaSpaces")) {
			// Checking the key first keeps a second instance from adding a second processor, which
			// would handle each tuple-space message twice.
			Descriptor pattern = new Descriptor();
			pattern.setAttribute("SERVICE", "TUPLESPACE");
			this.dodwan.pubSubService.addSubscription("JavaSpaces", pattern,
					new MyProcessor());
		}

		// On s'abonne aux messages de type NOTIFY
		if (!this.dodwan.pubSubService.getKeys().contains("Notify")) {
			// write publishes its copy with TYPE NOTIFY and no SERVICE attribute, so only this
			// separate subscription delivers it to MyProcessor's NOTIFY branch.
			Descriptor pattern = new Descriptor();
			pattern.setAttribute("TYPE", "NOTIFY");
			this.dodwan.pubSubService.addSubscription("Notify", pattern,
					new MyProcessor());
		}

	}

	/**
	 * Stores the serialized entry and its lease record under the lease's entry id, then serves any
	 * pending remote READ the entry matches. write builds the lease with the key of its notify
	 * message as the id.
	 */
	private void addEntry(Entry entry, Lease lease) {

		byte[] payload = this.serialize(entry);
		// with a READ that the delivery thread stores as pending: either it finds this entry,
		// or checkRead finds it
		synchronized (JavaSpace.mutualExlusion) {
			this.spaceDir.put(lease.getEntryID(), new Payload(payload));
			this.leaseDir.put(lease.getEntryID(), lease.leaseToDescriptor());

			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					lease.getEntryID() + " has been added to the space");
			this.checkRead(entry, lease);
		}
		this.outOffDate();

	}

	/**
	 * Answers every pending remote READ whose template matches the new entry. For each hit it
	 * drops the template and its lease, then publishes an ANSWER carrying the request's RID, the
	 * entry, and the entry's own lease expiry as the message deadline. The loop does not stop at
	 * the first hit, so one write can answer several readers.
	 */
	private void checkRead(Entry entry, net.jini.core.lease.Lease lease) {

		this.outOffDate();

		if (entry == null)
			throw new IllegalArgumentException("Entry can not be null");

		Entry tmpl = null;
		String key = null;
		Date deadline = null;

		// Each file name in the read directory is the RID of a READ that reached this node when no
		// stored entry matched it.
		for (File x : this.readFile.listFiles()) {

			key = x.getName();
			if (!this.readDir.contains(key))
				System.out
						.println("Forbidden access to a non existing entry "
								+ x.getAbsolutePath());

			tmpl = this.deserialize(this.readDir.get(key).getBytes());

			if (this.match(tmpl, entry)) {

				this.readDir.delete(key);
				this.leaseDir.delete(key);

				deadline = new Date(lease.getExpiration());

				Message message = new Message(new Descriptor());

				message.getDescriptor().setAttribute("cachable",
						new Boolean(true).toString());
				message.getDescriptor().setUniqueDocumentId();
				message.getDescriptor().setDeadline(deadline);
				message.getDescriptor().setSource(SystemEnvironment.host);
				message.getDescriptor().setAttribute("SERVICE", "TUPLESPACE");
				message.getDescriptor().setAttribute("TYPE", "ANSWER");
				message.getDescriptor().setAttribute("RID", key);

				message.setPayload(this.serialize(entry));

				LoggingSingleton.getInstance().log(Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1]
								.getMethodName(), "An answer has been sended to "
								+ key);
				LoggingSingleton.getInstance().log(Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1]
								.getMethodName(),
						message.getDescriptor().toString());

				try {
					this.dodwan.pubSubService.publish(message.getDescriptor(),
							message.getPayload());
				} catch (Exception e) {
					e.printStackTrace();
					LoggingSingleton.getInstance().log(
							Level.SEVERE,
							getClass().getName(),
							e.getStackTrace()[1].getMethodName(),
							e.getMessage());
				}

			}
		}

	}

	/**
	 * Turns a relative lease or timeout in milliseconds into an absolute expiry. Example: lease
	 * 1000 with the clock at 5,000,000 gives 5,001,000. Long.MAX_VALUE and Lease.ANY both mean no
	 * end. A sum that overflows to zero or below can only come from a lease near Long.MAX_VALUE,
	 * so that raw lease is returned and still lies far ahead.
	 */
	private long grantedDeadline(long lease) {

		if (lease < 0 && lease != Lease.ANY)
			throw new IllegalArgumentException(
					"Negative lease value is used!!!");

		if (lease == Long.MAX_VALUE || lease == Lease.ANY)
			return Long.MAX_VALUE;

		long deadline = lease + System.currentTimeMillis();

		if (lease >= 0 && deadline <= 0)
			deadline = lease;

		return deadline;

	}

	/**
	 * Validates the entry class, computes the expiry, stores the entry locally, then publishes a
	 * copy as a NOTIFY message so matching notify registrations on subscribing nodes fire. The
	 * returned lease's id is the key of that message, which is also the file name in the space and
	 * lease directories. A publish failure is only logged: the entry stays stored and the lease is
	 * still returned.
	 */
	@Override
	public net.jini.core.lease.Lease write(Entry entry, Transaction txn,
			long lease) throws TransactionException, RemoteException {

		if (!this.validateClass(entry.getClass()))
			throw new IllegalArgumentException("Class error");

		if (lease < 0 && lease != Lease.ANY)
			throw new IllegalArgumentException("Negative lease time is used!!!");

		Message msg = new Message(new Descriptor());
		msg.getDescriptor().setUniqueDocumentId();

		long result = this.grantedDeadline(lease);

		Lease leaseReturned = new Lease(msg.getKey(), result);

		msg.getDescriptor().setDeadline(new Date(leaseReturned.getExpiration()));
		msg.getDescriptor().setSource(SystemEnvironment.host);

		msg.getDescriptor().setAttribute("cachable",
				new Boolean(true).toString());

		// The entry is stored, and waiting remote readers answered, before the NOTIFY copy goes
		// out.
		this.addEntry(entry, leaseReturned);

		// for browsing purpose, by notify:
		msg.getDescriptor().setAttribute("TYPE", "NOTIFY");
		msg.setPayload(this.serialize(entry));

		try {
			LoggingSingleton.getInstance().log(Level.INFO,
					getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					msg.getDescriptor().toString());
			LoggingSingleton.getInstance().log(
					Level.INFO,
					getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					"The entry has been published by DoDWAN //notify purposes");
			this.dodwan.pubSubService.publish(msg.getDescriptor(),
					msg.getPayload());

		} catch (Exception e) {
			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());
		}

		return leaseReturned;

	}

	/**
	 * True only for a field that is neither transient, final nor static and has a reference type.
	 * match applies it to the entry's counterpart of every template field, so a template class
	 * with a public primitive field never matches anything.
	 */
	private boolean wellformedField(Field field) {

		boolean pass = false;

		if ((field.getModifiers() & (Modifier.TRANSIENT | Modifier.FINAL | Modifier.STATIC)) != 0
				|| field.getType().isPrimitive())
			pass = false;

		else
			pass = true;

		return pass;

	}

	/**
	 * Accepts a class only if it is public and getConstructor finds a no-argument constructor.
	 * getConstructor returns public constructors only, so a missing or non-public one lands in the
	 * NoSuchMethodException branch.
	 */
	private boolean validateClass(Class<?> clazz) {

		if (!Modifier.isPublic(clazz.getModifiers())) {

			LoggingSingleton.getInstance().log(Level.INFO,
					getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					"Class error: no public modifiers!");
			return false;

		}

		try {

			if (!Modifier.isPublic(clazz.getConstructor().getModifiers())) {

				LoggingSingleton
						.getInstance()
						.log(Level.INFO,
								getClass().getName(),
								Thread.currentThread().getStackTrace()[1]
										.getMethodName(),
								"Class error: no public, no argument constructor!");
				return false;

			}

		}

		catch (SecurityException e) {

			LoggingSingleton.getInstance().log(
					Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(),
					"Class error: no public, no argument constructor!");

			return false;
		} catch (NoSuchMethodException e) {

			LoggingSingleton.getInstance().log(
					Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(),
					"Class error: no public, no argument constructor!");
			return false;

		}

		return true;

	}

	/**
	 * True when the template's exact class is the entry's class or one of its superclasses below
	 * Object. Example: a MyEntry template and a MyEntry2 entry match; a MyEntry2 template and a
	 * MyEntry entry do not.
	 */
	private boolean classMatch(Entry tmpl, Entry entry) {

		Class<?> temp = entry.getClass();
		while (!temp.equals(Object.class)) {
			if (temp.equals(tmpl.getClass()))
				return true;
			temp = temp.getSuperclass();
		}
		return false;

	}

	/**
	 * getFields includes inherited public fields; a template without any is rejected rather than
	 * matching every entry of its class.
	 */
	private boolean validateTemplate(Entry tmpl) {

		Field[] fieldsTemplate = tmpl.getClass().getFields();

		if (fieldsTemplate.length == 0)
			return false;

		return true;

	}

	/**
	 * Compares over the template's public fields: a null template field is a wildcard, a non-null
	 * one must equal the entry's field. Any exception yields false instead of propagating.
	 * Example: template MyEntry with name alice against entry MyEntry2 alice, 28: classMatch
	 * succeeds through MyEntry2's superclass, only name is compared, the values are equal, so the
	 * result is true.
	 */
	public boolean match(Entry tmpl, Entry entry) {

		StringBuffer buf = new StringBuffer();

		try {

			buf.append(entry.getClass().getSimpleName() + " / "
					+ tmpl.getClass().getSimpleName() + "\n");

			/**
			 * 0. type matching
			 */
			if (!this.classMatch(tmpl, entry)) {
				LoggingSingleton.getInstance().log(
						Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1]
								.getMethodName(),
						"The entry is not an instance of the Template...");
				return false;
			}

			Field[] fieldsTemplate = tmpl.getClass().getFields();

			/**
			 * From there, we recognize the Java Class
			 * 
			 * 1. validate the template format.
			 */

			if (!this.validateTemplate(tmpl)) {

				LoggingSingleton.getInstance().log(
						Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1]
								.getMethodName(),
						"mismatching type 0: illegal template!");
				return false;

			}

			/**
			 * 2. validate matching value:
			 */

			for (Field fieldTemplate : fieldsTemplate) {

				// This lookup finds every field of the template class, because classMatch has
				// shown the entry's class inherits from it.
				Field fieldEntry = entry.getClass().getField(
						fieldTemplate.getName());

				/*
				 * step A:
				 */
				if (fieldEntry.get(entry) == null && fieldTemplate.get(tmpl) != null) {

					LoggingSingleton.getInstance().log(
							Level.INFO,
							getClass().getName(),
							Thread.currentThread().getStackTrace()[1]
									.getMethodName(),
							"mismatching type A: Null value!");
					return false;

				} else {

					/*
					 * step B: Check if this corresponding value in the entry
					 * field is valid;
					 */

					/*
					 * First case, we check if it's a well-formed field or not:
					 */

					if (!this.wellformedField(fieldEntry)) {

						LoggingSingleton.getInstance().log(
								Level.INFO,
								getClass().getName(),
								Thread.currentThread().getStackTrace()[1]
										.getMethodName(),
								"mismatching type C: illegal entry field!");
						return false;
					}

					/*
					 * Second case, we check if it's the same value in the
					 * template field: (step C)
					 */

					buf.append(fieldEntry.getName() + "= "
							+ fieldEntry.get(entry) + " / "
							+ fieldTemplate.getName() + "= "
							+ fieldTemplate.get(tmpl) + "\n");

					// The null test makes null template fields wildcards; step A guarantees the
					// entry value is not null here, so equals is never called on null.
					if (fieldTemplate.get(tmpl) != null) {

						if (!fieldEntry.get(entry)
								.equals(fieldTemplate.get(tmpl))) {

							LoggingSingleton
									.getInstance()
									.log(Level.INFO,
											getClass().getName(),
											Thread.currentThread()
													.getStackTrace()[1]
													.getMethodName(),
											"mismatching type B: other value!");
							return false;
						}

					}

				}

			}

		} catch (SecurityException e) {

			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());
			return false;
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());
			return false;
		} catch (Exception e) {

			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());
			return false;
		}

		LoggingSingleton.getInstance().log(
				Level.INFO,
				getClass().getName(),
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				buf.toString() + "\nThe Entry matches the Template...");

		/**
		 * Ok, now we have a perfect match, iff all these were
		 * successfully validated.....
		 */
		return true;

	}

	/**
	 * Takes from the local space first. Otherwise, with a positive timeout, it calls read to learn
	 * which node holds a match, sends that node a TAKE with PHASE ASK and FROM set to it, and
	 * waits for its ANSWER. A timeout of 0 or -1 keeps take local and returns null when nothing
	 * local matches.
	 */
	@Override
	public Entry take(Entry tmpl, Transaction txn, long timeout)
			throws UnusableEntryException, TransactionException,
			InterruptedException, RemoteException {

		this.outOffDate();

		if (timeout < 0 && timeout != -1L)
			throw new IllegalArgumentException("negtive timeout value is used!!!");

		Entry entryAns = null;

		boolean finish = false;

		Entry entry = null;

		/*
		 * check if the entry is already exist in the local cache, if it is the
		 * case, let remove it and give it to the application
		 */

		// one taker at a time: two takes never get the same entry
		synchronized (JavaSpace.mutualExlusion) {
			for (File x : this.spaceFile.listFiles()) {

				// deserialize returns null for bytes it cannot read, and those entries are
				// skipped; only exceptions it lets through become UnusableEntryException.
				byte[] bytes = this.spaceDir.get(x.getName()).getBytes();

				try {
					entry = this.deserialize(bytes);
				} catch (Exception e) {
					throw new UnusableEntryException(e);
				}

				if (entry == null)
					continue;

				if (this.match(tmpl, entry)) {

					entryAns = entry;

					finish = true;

					this.spaceDir.delete(x.getName());
					this.leaseDir.delete(x.getName());

					LoggingSingleton.getInstance().log(Level.INFO,
							getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),
							"The entry was deleted and sent to the user");

					break;
				}

			}
		}

		if (!finish && timeout > 0) {

			entry = null;

			// length of timeout.. from the day of calling
			Date limit = new Date(this.grantedDeadline(timeout));
			// The limit is fixed before read, so the time read spends waiting comes off what is
			// left for the TAKE. Example: timeout 5000 and read returning after 3000 leaves about
			// 2000 ms for the wait below.
			entry = this.read(tmpl, txn, timeout);

			if (entry != null) {

				// at least 1 ms: wait(0) would wait for ever, a negative time throws
				long timeLeft = Math.max(limit.getTime() - System.currentTimeMillis(), 1);

				Descriptor desc = new Descriptor();
				desc.setAttribute("cachable", new Boolean(true).toString());
				desc.setSource(SystemEnvironment.host);
				desc.setUniqueDocumentId();
				desc.setDeadline(limit);

				String RID = new StringGenerator().newString();

				desc.setAttribute("RID", RID);

				desc.setAttribute("SERVICE", "TUPLESPACE");
				desc.setAttribute("TYPE", "TAKE");
				desc.setAttribute("PHASE", "ASK");

				// takeFrom holds the source of the ANSWER read just received; it stays null when
				// read found its match in the local space, and then take returns null.
				if (this.takeFrom.get() == null) {
					System.out.println("We donot know from which the message will be asked... ERROR!");
					return null;
				}

				else {
					desc.setAttribute("FROM", this.takeFrom.get());
					// Cleared so a later take on this thread cannot reuse this source.
					this.takeFrom.set(null);
				}

				// The lock is registered under the new RID before anything is published, so
				// MyProcessor recognises the reply even if it arrives at once.
				final Object waitLock = JavaSpace.lock = new Object();

				JavaSpace.locks.put(RID, waitLock);

				byte[] payload = this.serialize(tmpl);

				final Message msg = new Message(desc, payload);

				Thread t1 = null;

				Thread t2 = null;

				// Three parties: the publishing thread, the waiting thread and this caller, so the
				// publish and the wait start together and the caller moves on only once both are
				// running.
				final CyclicBarrier gate = new CyclicBarrier(3);

				t1 = new Thread() {

					@Override
					public void run() {
						try {
							gate.await();
							JavaSpace.this.dodwan.pubSubService.publish(
									msg.getDescriptor(), msg.getPayload());
						} catch (InterruptedException e) {
							e.printStackTrace();
							LoggingSingleton.getInstance().log(
									Level.SEVERE,
									getClass().getName(),
									e.getStackTrace()[1].getMethodName(),
									e.getMessage());
						} catch (BrokenBarrierException e) {
							e.printStackTrace();
							LoggingSingleton.getInstance().log(
									Level.SEVERE,
									getClass().getName(),
									e.getStackTrace()[1].getMethodName(),
									e.getMessage());
						} catch (Exception e) {
							e.printStackTrace();
							LoggingSingleton.getInstance().log(
									Level.SEVERE,
									getClass().getName(),
									e.getStackTrace()[1].getMethodName(),
									e.getMessage());
						}
					}

				};

				t2 = new Thread() {

					@Override
					public void run() {

						try {

							gate.await();

							synchronized (waitLock) {
								LoggingSingleton.getInstance().log(
										Level.INFO,
										getClass().getName(),
										Thread.currentThread().getStackTrace()[1]
												.getMethodName(),
										"Waiting " + JavaSpace.lock + " for "
												+ timeLeft);
								// answerExists is checked while holding waitLock, and MyProcessor
								// notifies under the same lock after storing the answer. A reply
								// stored before the wait is caught by the check; one stored after
								// it wakes the wait, so no notification is lost.
								if (!JavaSpace.this.answerExists(RID))
									waitLock.wait(timeLeft);
								LoggingSingleton.getInstance().log(
										Level.INFO,
										getClass().getName(),
										Thread.currentThread().getStackTrace()[1]
												.getMethodName(),
										"Got it " + JavaSpace.lock);
							}

							synchronized (JavaSpace.lock3) {
								JavaSpace.lock3.notify();
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							LoggingSingleton.getInstance().log(
									Level.SEVERE,
									getClass().getName(),
									e.getStackTrace()[1].getMethodName(),
									e.getMessage());
						} catch (BrokenBarrierException e) {
							e.printStackTrace();
							LoggingSingleton.getInstance().log(
									Level.SEVERE,
									getClass().getName(),
									e.getStackTrace()[1].getMethodName(),
									e.getMessage());
						}
					}

				};

				try {
					t1.start();
					t2.start();
					LoggingSingleton.getInstance().log(Level.INFO,
							getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(), "ALL START");
					gate.await();

				} catch (BrokenBarrierException e) {
					e.printStackTrace();
					LoggingSingleton.getInstance().log(
							Level.SEVERE,
							getClass().getName(),
							e.getStackTrace()[1].getMethodName(),
							e.getMessage());
				}

				// this call's own waiting thread, not the lock3 that all calls share
				t2.join();
				// Returns null when the wait ran out with no answer; getAnswer also drops the RID
				// from locks.
				entryAns = this.getAnswer(RID);

			}

		}

		return entryAns;

	}

	/**
	 * Standard Java serialization; an object graph that is not Serializable raises IOException,
	 * which becomes IllegalArgumentException, so write and notify refuse such entries and
	 * templates.
	 */
	private byte[] serialize(Entry entry) {

		byte[] bytes = null;

		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(entry);
			bos.flush();
			oos.flush();
			bytes = bos.toByteArray();

		} catch (IOException e) {
			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					"Entry must be serializable");
			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());
			throw new IllegalArgumentException("Entry must be serializable", e);
		}

		return bytes;

	}

	/**
	 * Reads one object through the entryClass filter. A rejected class or unreadable bytes give
	 * null after logging, and take, read and listEntries skip a null result; a ClassCastException
	 * from an allowed non-Entry object is not caught here.
	 */
	private Entry deserialize(byte[] bytes) {

		Entry entry = null;

		try {

			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis);
			ois.setObjectInputFilter(JavaSpace::entryClass);

			entry = (Entry) ois.readObject();

		} catch (IOException e) {

			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());

		} catch (ClassNotFoundException e) {

			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());

		}

		return entry;

	}

	/**
	 * What a payload may hold: entries, the plain values of their fields (java.lang, java.util)
	 * and the descriptor of casa.JION.entry.Entry.
	 */
	private static ObjectInputFilter.Status entryClass(ObjectInputFilter.FilterInfo info) {

		Class<?> clazz = info.serialClass();
		// Arrays are judged by their element type, so String[] passes through java.lang and
		// Entry[] through the Entry test.
		while (clazz != null && clazz.isArray())
			clazz = clazz.getComponentType();

		// serialClass is null for the filter's depth and reference checks, which are allowed. Only
		// the exact package name is compared, so classes from subpackages such as
		// java.util.concurrent are rejected.
		if (clazz == null || clazz.isPrimitive() || Entry.class.isAssignableFrom(clazz)
				|| clazz == Descriptor.class
				|| clazz.getPackageName().equals("java.lang")
				|| clazz.getPackageName().equals("java.util"))
			return ObjectInputFilter.Status.ALLOWED;

		return ObjectInputFilter.Status.REJECTED;

	}

	/**
	 * Runs one read in future mode. With no local match and a positive timeout, read publishes the
	 * READ and stores a FutureMessage for its RID without waiting; with a local match it stores a
	 * FutureMessage whose answer is already in the answer store.
	 */
	public Future<Entry> readf(Entry tmpl, Transaction txn, long timeout)
			throws UnusableEntryException, TransactionException,
			InterruptedException, RemoteException {

		JavaSpace.futureEnabled = true;
		this.read(tmpl, txn, timeout);
		JavaSpace.futureEnabled = false;
		this.futureOccupeDeCettePb = false;

		return this.futureMessage;

	}

	/**
	 * Reads without removing: a local scan first, then, if nothing matched and the timeout is
	 * positive, a READ request under a new RID that other nodes answer from their spaces or keep
	 * pending until a matching write. In normal mode the caller blocks until the ANSWER or the
	 * timeout and gets null on timeout; in future mode it returns null at once and leaves the
	 * result in futureMessage.
	 */
	@Override
	public Entry read(Entry tmpl, Transaction txn, long timeout)
			throws UnusableEntryException, TransactionException,
			InterruptedException, RemoteException {

		this.outOffDate();

		if (timeout < 0 && timeout != -1L)
			throw new IllegalArgumentException(
					"Negative timeout value was used!!!!");

		boolean finish = false;

		Entry entryAns = null;

		Entry entry = null;

		String RID = null;

		JavaSpace.lock = null;
		// Cleared first so take, which reads takeFrom right after calling read, never sees a
		// source left by an earlier call on this thread.
		this.takeFrom.set(null);

		// No mutualExlusion here: the scan deletes nothing, so concurrent readers may return the
		// same entry.
		for (File x : this.spaceFile.listFiles()) {

			byte[] bytes = this.spaceDir.get(x.getName()).getBytes();

			try {
				entry = this.deserialize(bytes);
			} catch (Exception e) {
				throw new UnusableEntryException(e);
			}

			if (entry == null)
				continue;

			if (this.match(tmpl, entry)) {

				entryAns = entry;
				finish = true;

				break;
			}
		}

		if (!finish && timeout > 0) {

			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					"No such message in the local cache!!");

			RID = new StringGenerator().newString();

			// Registered under the RID before the publish, as in take, so an immediate ANSWER
			// finds its waiter.
			final Object waitLock = JavaSpace.lock = new Object();

			JavaSpace.locks.put(RID, waitLock);

			Descriptor desc = new Descriptor();

			desc.setAttribute("cachable", new Boolean(true).toString());

			desc.setSource(SystemEnvironment.host);
			desc.setUniqueDocumentId();

			// add the lease to the descriptor
			desc.setDeadline(new Date(this.grantedDeadline(timeout)));

			desc.setAttribute("SERVICE", "TUPLESPACE");
			desc.setAttribute("TYPE", "READ");
			desc.setAttribute("RID", RID);

			byte[] payload = this.serialize(tmpl);

			Message msg = new Message(desc, payload);

			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					msg.getDescriptor().toString());
			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					"DoDWAN will search for that entry");

			Thread t1 = null;

			Thread t2 = null;

			Thread t3 = null;

			final CyclicBarrier gate = new CyclicBarrier(3);

			t1 = new Thread() {

				@Override
				public void run() {
					try {

						gate.await();
						JavaSpace.this.dodwan.pubSubService.publish(
								msg.getDescriptor(), msg.getPayload());

					} catch (Exception e) {
						e.printStackTrace();
						LoggingSingleton.getInstance().log(
								Level.SEVERE,
								getClass().getName(),
								e.getStackTrace()[1].getMethodName(),
								e.getMessage());
					}
				}

			};

			final String RID2 = RID;

			t2 = new Thread() {

				@Override
				public void run() {

					try {
						gate.await();

						synchronized (waitLock) {
							LoggingSingleton.getInstance().log(
									Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1]
											.getMethodName(),
									"" + timeout);
							// Same check-then-wait under waitLock as in take; the wait is bounded
							// by the caller's timeout.
							if (!JavaSpace.this.answerExists(RID2))
								waitLock.wait(timeout);
							LoggingSingleton.getInstance().log(
									Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1]
											.getMethodName(),
									"Got it " + JavaSpace.lock);
						}

						synchronized (JavaSpace.lock3) {
							JavaSpace.lock3.notify();
						}

					} catch (Exception e) {
						e.printStackTrace();
						LoggingSingleton.getInstance().log(
								Level.SEVERE,
								getClass().getName(),
								e.getStackTrace()[1].getMethodName(),
								e.getMessage());
					}

				}

			};

			t3 = new Thread() {

				@Override
				public void run() {

					try {

						gate.await();

						JavaSpace.this.futureMessage = new FutureMessage(RID2,
								waitLock);

					} catch (InterruptedException e) {

						e.printStackTrace();
					} catch (BrokenBarrierException e) {

						e.printStackTrace();
					}

				}

			};

			// Normal mode: publish and wait in parallel, then block on the waiting thread before
			// collecting the answer.
			if (JavaSpace.futureEnabled == false) {

				t1.start();
				t2.start();

				LoggingSingleton.getInstance().log(Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(), "Operations started");

				try {
					gate.await();
				} catch (BrokenBarrierException e) {
					e.printStackTrace();
					LoggingSingleton.getInstance().log(
							Level.SEVERE,
							getClass().getName(),
							e.getStackTrace()[1].getMethodName(),
							e.getMessage());
				}

				LoggingSingleton.getInstance().log(Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(), "Waiting answer");
				// this call's own waiting thread, not the lock3 that all calls share
				t2.join();
				entryAns = this.getAnswer(RID);
				// MyProcessor filled answerFrom with the ANSWER's source; removing it here hands
				// it to take and keeps the map from growing. It is null when no answer came.
				this.takeFrom.set(this.answerFrom.remove(RID));

			}

			// Second case if there is no such message in the cache, and we are
			// a future impl:
			else if (JavaSpace.futureEnabled == true) {

				try {

					// The lock stays in locks and getAnswer is not called here, so the later
					// ANSWER is still stored under the RID and signalled on this lock.
					this.futureMessage = new FutureMessage(RID, waitLock);
					LoggingSingleton.getInstance().log(Level.INFO,
							getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(), "Thread "
									+ this.futureMessage);
					this.futureOccupeDeCettePb = true;
					LoggingSingleton.getInstance()
							.log(Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1]
											.getMethodName(),
									"Second case, DODCP= "
											+ this.futureOccupeDeCettePb);
					this.dodwan.pubSubService.publish(msg.getDescriptor(),
							msg.getPayload());

				} catch (Exception e) {
					e.printStackTrace();
				}

				// In future mode the caller's result is futureMessage, which readf returns instead
				// of this null.
				return null;

			}

		}

		// third case is that the entry is in the local cache, for a future

		if (finish && JavaSpace.futureEnabled && this.futureOccupeDeCettePb == false) {

			// A local hit has no RID yet, so one is generated to key both the FutureMessage and
			// the stored answer.
			if (RID == null)
				RID = StringGenerator.getGenerator().newString();

			final Object answerLock = new Object();

			JavaSpace.locks.put(RID, answerLock);

			this.futureMessage = new FutureMessage(RID, answerLock);
			LoggingSingleton.getInstance().log(Level.INFO,
					getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(), "Third case: "
							+ this.futureMessage);

			// The answer is stored before the lock is notified, the same order MyProcessor keeps
			// for remote answers.
			this.answerDir
					.put(RID, new Payload(this.serialize(entryAns)));
			LoggingSingleton.getInstance().log(Level.INFO,
					getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(), "An answer has been added for: " + RID);

			synchronized (answerLock) {
				answerLock.notify();
			}

		}

		return entryAns;

	}

	/**
	 * Forgetting an RID makes MyProcessor treat any later ANSWER for it as not for this node.
	 */
	public void cancel(String key) {

		if (JavaSpace.locks.containsKey(key))
			JavaSpace.locks.remove(key);

	}

	public boolean answerExists(String key) {
		if (this.answerDir.contains(key))
			return true;

		return false;
	}

	/**
	 * Consumes the stored answer: null if none arrived, otherwise it is deserialized and deleted,
	 * so a second call for the same RID returns null.
	 */
	public Entry getAnswer(String RID) {

		Entry entry = null;
		// the request ends here: a later answer for it is not kept
		JavaSpace.locks.remove(RID);
		if (!this.answerDir.contains(RID)) {

			LoggingSingleton.getInstance().log(
					Level.INFO,
					getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(),
					"Sorry, there is no such answer in the cache!");
			return entry;

		}

		LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
				Thread.currentThread().getStackTrace()[1].getMethodName(), "Getting answer for "
						+ RID);

		byte[] bytes = this.answerDir.get(RID).getBytes();

		if (bytes != null) {
			entry = this.deserialize(bytes);

			this.answerDir.delete(RID);
		}

		return entry;

	}

	/**
	 * The timeout argument is ignored: NO_WAIT, 0 in the JavaSpace interface, keeps read to the
	 * local space.
	 */
	@Override
	public Entry readIfExists(Entry tmpl, Transaction txn, long timeout)
			throws UnusableEntryException, TransactionException,
			InterruptedException, RemoteException {
		return this.read(tmpl, txn, NO_WAIT);
	}

	/**
	 * As in readIfExists, NO_WAIT keeps take to the local space whatever timeout is passed.
	 */
	@Override
	public Entry takeIfExists(Entry tmpl, Transaction txn, long timeout)
			throws UnusableEntryException, TransactionException,
			InterruptedException, RemoteException {
		return this.take(tmpl, txn, NO_WAIT);
	}

	/**
	 * Registers a listener for entries that later arrive as NOTIFY messages and match tmpl. The
	 * random event id keys four stores (descriptor with SEQ 0, template, handback, lease) and the
	 * static listener map, so outOffDate2 and doCancel can remove the whole registration by that
	 * one key. A handback that cannot be serialized is logged and the registration goes on without
	 * it.
	 */
	@Override
	public EventRegistration notify(Entry tmpl, Transaction txn,
			RemoteEventListener listener, long lease, MarshalledObject handback)
			throws TransactionException, RemoteException {

		long id = this.eventID.nextLong();

		String source = SystemEnvironment.host;

		long seq = 0;

		// Lease.ANY is for ever, as in write
		long result = lease == Lease.ANY ? Long.MAX_VALUE : System.currentTimeMillis() + lease;

		// Same overflow fallback as grantedDeadline: a sum that wraps to zero or below keeps the
		// raw lease.
		if (lease >= 0 && result <= 0)
			result = lease;

		Lease myLease = new Lease(String.valueOf(id), result);

		Descriptor desc = new Descriptor();

		desc.setAttribute("SEQ", String.valueOf(seq));
		desc.setAttribute("EVENTID", String.valueOf(id));
		desc.setAttribute("SOURCE", source);

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(handback);

			out.flush();
			objectOutputStream.flush();

			byte[] myHandback = out.toByteArray();

			this.handbackDir.put(String.valueOf(id), new Payload(
					myHandback));

		} catch (IOException e) {
			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());
		}

		this.notifyDir.put(String.valueOf(id), desc);

		this.notifyTmplDir.put(String.valueOf(id), new Payload(
				this.serialize(tmpl)));

		this.leaseDir.put(String.valueOf(id), myLease.leaseToDescriptor());

		LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
				Thread.currentThread().getStackTrace()[1].getMethodName(), "Adding to listener " + id
						+ "\n\n\n");

		JavaSpace.listeners.put(String.valueOf(id), listener);

		casa.JION.event.EventRegistration eventRegistration = new casa.JION.event.EventRegistration(
				id, source, myLease, seq);

		return eventRegistration;

	}

	/**
	 * Returns a new instance built through the class's no-argument constructor, with each non-null
	 * public field copied by reference. A reflection failure leaves null, or an instance copied
	 * only up to the failing field.
	 */
	@Override
	public Entry snapshot(Entry e) throws RemoteException {

		this.outOffDate();

		Entry entry = null;

		try {

			entry = (Entry) e.getClass().newInstance();
			Field[] fields = e.getClass().getFields();

			for (Field field : fields)
				if (field.get(e) != null)
					entry.getClass().getField(field.getName()).set(entry, field.get(e));

		} catch (SecurityException e1) {
			e1.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e1.getStackTrace()[1].getMethodName(), e1.getMessage());
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e1.getStackTrace()[1].getMethodName(), e1.getMessage());
		} catch (InstantiationException e1) {
			e1.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e1.getStackTrace()[1].getMethodName(), e1.getMessage());
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e1.getStackTrace()[1].getMethodName(), e1.getMessage());
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e1.getStackTrace()[1].getMethodName(), e1.getMessage());
		}

		return entry;
	}

	/**
	 * Bloc for JAVASPACE description:
	 */
	public void listEntries(PrintStream out) {

		this.outOffDate();

		Entry entry = null;
		Lease lease = null;

		for (File x : this.spaceFile.listFiles()) {

			byte[] bytes = this.spaceDir.get(x.getName()).getBytes();
			entry = this.deserialize(bytes);
			lease = new Lease(this.leaseDir.get(x.getName()));

			if (entry == null)
				continue;

			out.println(entry);
			out.println("Deadline: " + new Date(lease.getExpiration()));
			out.println("Cache id: " + x.getName());

		}

	}

	/**
	 * Prints each notify registration's key, lease expiry and template.
	 */
	public void listNotifies(PrintStream out) {

		this.outOffDate();

		for (File x : this.notifyFile.listFiles()) {

			String key = x.getName();

			out.print("The notify with the name " + key
					+ ", and deadline: "
					+ new Date(new Lease(this.leaseDir.get(key)).getExpiration()));
			Entry tmpl = this.deserialize(this.notifyTmplDir.get(key)
					.getBytes());
			out.println("; has the following template:");
			out.println(tmpl);

		}

	}

	/**
	 * Looks up one stored entry by the key listEntries prints.
	 */
	public Entry detail(String id) {

		this.outOffDate();
		Entry entry = null;
		byte[] bytes = this.spaceDir.get(id).getBytes();
		entry = this.deserialize(bytes);

		return entry;

	}

	/**
	 * Cancels by the lease's id, which may name a stored entry, a pending read template or a
	 * notify registration, and throws IllegalArgumentException when none holds it. Otherwise the
	 * lease record is removed, then either the entry or template, or the four parts of the notify
	 * registration.
	 */
	public void doCancel(Lease lease) {

		this.outOffDate();

		boolean notify = false;
		String key = lease.getEntryID();

		Entry entry = null;
		Descriptor desc = null;

		// first case space
		if (entry == null)
			if (this.spaceDir.contains(key)) {
				byte[] bytes = this.spaceDir.get(key).getBytes();
				entry = this.deserialize(bytes);
			}

		// second case read:
		if (entry == null)
			if (this.readDir.contains(key)) {
				byte[] bytes = this.readDir.get(key).getBytes();
				entry = this.deserialize(bytes);
			}

		// third case notify
		if (desc == null)
			if (this.notifyDir.contains(key)) {

				desc = this.notifyDir.get(key);
				if (desc != null)
					notify = true;

			}

		if (desc == null && entry == null)
			throw new IllegalArgumentException(
					"There is no such entry in the space");

		this.leaseDir.delete(key);

		if (notify == false) {
			if (this.spaceDir.contains(key))
				this.spaceDir.delete(key);
			if (this.readDir.contains(key))
				this.readDir.delete(key);

		}

		else {

			this.notifyDir.delete(key);
			this.notifyTmplDir.delete(key);

			JavaSpace.listeners.remove(key);

			this.handbackDir.delete(key);

		}

	}

	/**
	 * Replaces the stored expiry with the one the given lease carries. The sweep runs first, so a
	 * key whose lease has already passed is gone and renewing it throws.
	 */
	public void doRenew(Lease lease) {

		this.outOffDate();

		String key = lease.getEntryID();

		if (!this.leaseDir.contains(key))
			throw new IllegalArgumentException("No such lease in the cache!!");

		this.leaseDir.delete(key);

		this.leaseDir.put(key, lease.leaseToDescriptor());
	}

	/**
	 * Null when no lease is stored under the id, including one just swept as expired.
	 */
	public Lease getLease(String id) {

		this.outOffDate();

		Lease lease = null;
		Descriptor desc = this.leaseDir.get(id);
		if (desc != null)
			lease = new Lease(desc);

		return lease;

	}

	public void outOffDate() {
		this.outOffDate2();
	}

	/**
	 * Deletes everything whose lease has passed. Entries, pending read templates and notify
	 * registrations each keep their lease under their own key, so an expired key is removed from
	 * every store holding it. SERIAL_FORM is read as milliseconds since the epoch, so an expiry of
	 * Long.MAX_VALUE never passes. Stored answers have no lease and are not swept.
	 */
	public void outOffDate2() {

		Date now = new Date(System.currentTimeMillis());
		Date temp = null;
		Descriptor desc = new Descriptor();

		File[] files = this.leaseFile.listFiles();

		for (File file : files) {

			String key = file.getName();
			if (!this.leaseDir.contains(key))
				System.out
						.println("Forbidden access to a non existing entry "
								+ file.getAbsolutePath());

			desc = this.leaseDir.get(key);
			if (desc == null)
				continue;

			temp = new Date(new Long(desc.getAttribute("SERIAL_FORM"))
					.longValue());

			if (temp != null)
				if (now.compareTo(temp) > 0) {

					// on delete ds tous les cas, il n'ya aucun probleme si le
					// nom n'existe pas!!!
					if (this.spaceDir.contains(key))
						this.spaceDir.delete(key);
					if (this.readDir.contains(key))
						this.readDir.delete(key);

					if (this.notifyDir.contains(key)) {

						this.notifyTmplDir.delete(key);
						this.notifyDir.delete(key);
						this.handbackDir.delete(key);

						JavaSpace.listeners.remove(key);

					}

					this.leaseDir.delete(file.getName());

				}
		}

	}

	/**
	 * Parses a selector of attribute=value pairs separated by commas; a value of null in any case
	 * becomes the pattern .*. Example: "TYPE=READ,RID=null" sets TYPE to READ and RID to .*. A
	 * pair splitting into other than two parts, such as "a=", "a=b=c" or an empty string, throws
	 * IllegalArgumentException.
	 */
	protected Descriptor stringToDescriptor(String str)
			throws IllegalArgumentException {
		Descriptor desc = new Descriptor();
		String[] patterns = str.split(",");
		for (int i = 0; i < patterns.length; i++) {
			String[] tpattern = patterns[i].split("=");

			if (tpattern.length != 2)
				throw new IllegalArgumentException(
						"Selector format is wrong. It must be attribut=value,attribut=value...");

			desc.setAttribute(tpattern[0], tpattern[1].equalsIgnoreCase("null") ? ".*" : tpattern[1]);
		}
		return desc;
	}

	/**
	 * Builds the next event for a registration: reads SEQ, adds one and writes the descriptor
	 * back, so the first event carries 1 and each later one the next number. The handback is read
	 * from its own store; if that fails, the event carries a null handback.
	 */
	private RemoteEvent newEvent(String key) {

		Descriptor desc = this.notifyDir.get(key);

		long seqNum = Long.valueOf(desc.getAttribute("SEQ"));
		long eventID = Long.valueOf(desc.getAttribute("EVENTID"));
		String source = desc.getAttribute("SOURCE");

		MarshalledObject<Object> handback = null;

		try {

			Payload payload = this.handbackDir.get(key);
			ByteArrayInputStream in = new ByteArrayInputStream(
					payload.getBytes());
			ObjectInputStream ois = new ObjectInputStream(in);
			handback = (MarshalledObject<Object>) ois.readObject();

		} catch (Exception e) {

			e.printStackTrace();
			LoggingSingleton.getInstance().log(Level.SEVERE,
					getClass().getName(),
					e.getStackTrace()[1].getMethodName(), e.getMessage());

		}

		seqNum++;

		desc.removeAttribute("SEQ");
		desc.setAttribute("SEQ", String.valueOf(seqNum));

		this.notifyDir.delete(key);
		this.notifyDir.put(key, desc);

		return new RemoteEvent(source, eventID, seqNum, handback);

	}

	/**
	 * Once an ANSWER for a request is seen, drops this node's pending template for it (file name
	 * equal to the RID, ignoring case), so a later write here does not answer that request again.
	 */
	private void chechAnswer(String key) {

		this.outOffDate();

		for (File x : this.readFile.listFiles())
			if (x.getName().equalsIgnoreCase(key))
				this.readDir.delete(key);
	}

	/**
	 * Listener de message du DoDWAN,
	 * 
	 */
	public class MyProcessor implements Processor<Descriptor> {

		/**
		 * Handles each message delivered by the two subscriptions. Messages with a RID are
		 * tuple-space traffic: ANSWER completes a wait on this node, READ is answered from the
		 * local space or kept pending, and a TAKE with PHASE ASK is served only by the node named
		 * in FROM. A NOTIFY message, which write publishes without a RID, fires every local
		 * registration whose template matches the published entry.
		 */
		@Override
		public void process(Descriptor desc) throws Exception {

			// The descriptor carries only attributes; the payload is fetched from DoDWAN by
			// document id.
			Message msg = new Message(desc,
					JavaSpace.this.dodwan.pubSubService.getAsBytes(desc
							.getDocumentId()));

			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(),
					Thread.currentThread().getStackTrace()[1].getMethodName(), "New message has been arrived");

			String RID = desc.getAttribute("RID");

			String type = desc.getAttribute("TYPE");

			String source = desc.getSource();

			Date deadline = desc.getDeadline();

			desc.removeAttribute("RID");
			desc.removeAttribute("SERVICE");
			desc.removeAttribute("TYPE");

			if (RID != null)
				if (type != null) {

					if (type.equalsIgnoreCase("ANSWER")) {

						LoggingSingleton.getInstance().log(Level.INFO,
								getClass().getName(),
								Thread.currentThread().getStackTrace()[1]
										.getMethodName(), "ANSWER");

						JavaSpace.this.chechAnswer(RID);

						LoggingSingleton.getInstance()
								.log(Level.INFO,
										getClass().getName(),
										Thread.currentThread().getStackTrace()[1]
												.getMethodName(),
										JavaSpace.locks.containsKey(RID) + "");

						// Only a RID still in locks has a waiter on this node; getAnswer and
						// cancel remove it, so late or foreign answers fall to the else branch.
						if (JavaSpace.locks.containsKey(RID)) {

							JavaSpace.this.answerFrom.put(RID, msg.getDescriptor()
									.getSource());

							Object lock = JavaSpace.locks.get(RID);

							// The payload is stored before the lock is taken and notified, which
							// lets the waiter's answerExists check catch an answer that arrives
							// before it starts waiting.
							JavaSpace.this.answerDir.put(RID,
									new Payload(msg.getPayload()));

							LoggingSingleton.getInstance().log(Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1]
											.getMethodName(),
									"New answer has been added for " + RID);

							synchronized (lock) {
								LoggingSingleton
										.getInstance()
										.log(Level.INFO,
												getClass().getName(),
												Thread.currentThread()
														.getStackTrace()[1]
														.getMethodName(),
												"Notifing " + lock);
								lock.notify();
							}

						}

						else
							LoggingSingleton
									.getInstance()
									.log(Level.INFO,
											getClass().getName(),
											Thread.currentThread()
													.getStackTrace()[1]
													.getMethodName(),
											"This answer is not for me");

					}

					// the local read and the pending template, as one step against addEntry
					if (type.equalsIgnoreCase("READ")) synchronized (JavaSpace.mutualExlusion) {

						LoggingSingleton.getInstance().log(Level.INFO,
								getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(), "READ");

						Entry tmpl = JavaSpace.this.deserialize(msg
								.getPayload());

						// NO_WAIT keeps this lookup to the local space.
						Entry entry = JavaSpace.this.read(tmpl, null, NO_WAIT);

						if (entry != null) {

							Message message = new Message(new Descriptor());

							message.getDescriptor().setAttribute("cachable",
									new Boolean(true).toString());
							message.getDescriptor().setUniqueDocumentId();

							message.getDescriptor().setSource(
									SystemEnvironment.host);
							message.getDescriptor().setAttribute("SERVICE",
									"TUPLESPACE");
							message.getDescriptor().setAttribute("TYPE",
									"ANSWER");
							message.getDescriptor().setAttribute("RID", RID);

							// The answer expires with the request that asked for it.
							if (deadline != null)
								message.getDescriptor().setDeadline(deadline);

							message.setPayload(JavaSpace.this.serialize(entry));

							LoggingSingleton.getInstance().log(
									Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),
									"An answer has been sended to " + RID);
							LoggingSingleton.getInstance().log(
									Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1]
											.getMethodName(),
									message.getDescriptor().toString());

							JavaSpace.this.dodwan.pubSubService.publish(message
									.getDescriptor(), message.getPayload());

						} else {

							// No local match: the template waits in the read store, with a lease
							// ending at the request's deadline, until checkRead finds a written
							// entry for it or the sweep drops it.
							Lease lease = new Lease(RID, deadline.getTime());

							LoggingSingleton.getInstance().log(Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),
									"New template was addedd to read directory: "
											+ new Date(lease.getExpiration()));

							JavaSpace.this.readDir.put(RID, new Payload(
									JavaSpace.this.serialize(tmpl)));
							JavaSpace.this.leaseDir.put(RID, lease
									.leaseToDescriptor());

						}

					}

					if (type.equalsIgnoreCase("TAKE")) {

						LoggingSingleton.getInstance().log(Level.INFO,
								getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(), "TAKE");

						String phase = desc.getAttribute("PHASE");

						if (phase.equalsIgnoreCase("ASK")) {

							LoggingSingleton.getInstance().log(Level.INFO,
									getClass().getName(),
									Thread.currentThread().getStackTrace()[1]
											.getMethodName(), "ASK");

							String from = desc.getAttribute("FROM");

							// Only the node that answered the earlier READ serves the TAKE; the
							// take uses NO_WAIT, so if the entry is already gone no ANSWER is sent
							// and the taker times out.
							if (from
									.equalsIgnoreCase(SystemEnvironment.host)) {

								LoggingSingleton.getInstance().log(
										Level.INFO,
										getClass().getName(),
										Thread.currentThread().getStackTrace()[1]
												.getMethodName(),
										"FROM ME");

								Entry tmpl = JavaSpace.this
										.deserialize(msg.getPayload());

								Entry entry = JavaSpace.this.take(tmpl, null,
										NO_WAIT);

								if (entry != null) // found: send ANSWER
								{

									Message message = new Message(
											new Descriptor());

									message.getDescriptor().setAttribute(
											"SERVICE", "TUPLESPACE");
									message.getDescriptor().setAttribute(
											"TYPE", "ANSWER");
									message.getDescriptor().setAttribute("RID",
											RID);

									message.getDescriptor().setAttribute(
											"cachable", new Boolean(true)
													.toString());
									message.getDescriptor()
											.setUniqueDocumentId();
									message.getDescriptor().setSource(
											SystemEnvironment.host);

									if (deadline != null)
										message.getDescriptor().setDeadline(
												deadline);
									message.setPayload(JavaSpace.this
											.serialize(entry));

									LoggingSingleton.getInstance().log(
											Level.INFO,
											getClass().getName(),
											Thread.currentThread()
													.getStackTrace()[1]
													.getMethodName(),
											"An answer has been sent to " + RID);
									LoggingSingleton
											.getInstance()
											.log(Level.INFO,
													getClass().getName(),
													Thread.currentThread()
															.getStackTrace()[1]
															.getMethodName(),
													message.getDescriptor().toString());

									JavaSpace.this.dodwan.pubSubService
											.publish(message.getDescriptor(),
													message.getPayload());

								}

							}

						}

					}

				}

			Listeners.getListener();

			if (type.equalsIgnoreCase("NOTIFY")) {

				LoggingSingleton.getInstance().log(Level.INFO,
						getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(), "NOTIFY");

				Entry entry = JavaSpace.this.deserialize(msg.getPayload());
				Entry tmpl = null;

				String key = null;

				for (File x : JavaSpace.this.notifyFile.listFiles()) {

					key = x.getName();
					// Registrations without a stored template are skipped.
					if (!JavaSpace.this.notifyTmplDir.contains(key))
						continue;

					tmpl = JavaSpace.this
							.deserialize(JavaSpace.this.notifyTmplDir.get(key)
									.getBytes());

					LoggingSingleton.getInstance().log(
							Level.INFO,
							getClass().getName(),
							Thread.currentThread().getStackTrace()[1]
									.getMethodName(),
							"NOTIFY status: "
									+ JavaSpace.this.match(tmpl, entry));

					if (JavaSpace.this.match(tmpl, entry)) {

						RemoteEvent event = JavaSpace.this.newEvent(key);

						RemoteEventListener remoteEventListener = null;

						LoggingSingleton
								.getInstance()
								.log(Level.INFO,
										getClass().getName(),
										Thread.currentThread().getStackTrace()[1]
												.getMethodName(),
										key
												+ " "
												+ JavaSpace.listeners
														.containsKey(key));

						remoteEventListener = JavaSpace.listeners.get(key);

						// A registration with no listener in the map still has its event
						// delivered, to a new MyRemoteEventListener.
						if (remoteEventListener == null)
							remoteEventListener = new MyRemoteEventListener();

						remoteEventListener.notify(event);

					}
				}

			}

		}

	}

	/**
	 * Sample entry type for main: one public String field, which match compares with equals.
	 */
	public static class MyEntry implements Entry, Serializable {

		private static final long serialVersionUID = 1L;
		public String name;

		public void setName(String name) {
			this.name = name;

		}

		public String getName() {
			return this.name;
		}

		@Override
		public String toString() {
			return "Name: " + this.getName();
		}

	}

	public static class test_2 {

	}

	/**
	 * Subclass with an extra field, so a MyEntry template matches it through classMatch. age is
	 * Integer because wellformedField rejects primitive fields; as an int, a MyEntry2 template
	 * could never match.
	 */
	public static class MyEntry2 extends MyEntry implements Entry, Serializable {

		private static final long serialVersionUID = 1L;
		public Integer age;

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return this.name;
		}

		public void setAge(Integer age) {
			this.age = age;
		}

		public Integer getAge() {
			return this.age;
		}

		@Override
		public String toString() {
			return "Name: " + this.getName() + "; Age: " + this.getAge();
		}

	}

	/**
	 * Demonstration: two future reads for name alice are issued before the matching MyEntry2 is
	 * written, then both futures are awaited. With no such entry stored yet, each readf publishes
	 * a READ with a 50,000,000 ms timeout and returns at once.
	 */
	public static void main(String[] args) {

		JavaSpace js = JavaSpaceSingleton.getInstance();

		MyEntry2 entry2 = new MyEntry2();

		entry2.setName("alice");
		entry2.setAge(28);

		MyEntry tmpl = new MyEntry();
		tmpl.setName("alice");
		try {
			Future<Entry> entryF = js.readf(tmpl, null, 50000000);
			Future<Entry> entryF2 = js.readf(tmpl, null, 50000000);

			System.out.println("Main: " + entryF);
			System.out.println("Main: " + entryF2);

			js.write(entry2, null, 999999999);

			System.out.println("1 \n" + entryF.get());

			System.out.println("2 \n" + entryF2.get());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
