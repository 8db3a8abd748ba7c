package casa.JION.manager;

import casa.JION.configuration.Configuration;
import casa.JION.entry.Entry;
import casa.JION.logger.LoggingSingleton;
import casa.JION.utile.DodwanSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.StringGenerator;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * A class to manage the Operations and their Resources
 */
public class Manager {
    private Dodwan dodwan = null;

    /**
     * Shared by all instances and replaced by each constructor. Maps an operation id to its File
     * (from init) or to its lock object (from addOperation).
     */
    public static HashMap<String, Object> map = null;

    /**
     * Resolved once when the class loads. Both the space and operation repositories live under
     * this directory.
     */
    public static File jionFile = new File(Configuration.getSuperDir());

    private File operationFile = null;

    private FileBasedRepository<Descriptor> operationDir = null;

    private File spaceFile = null;

    private FileBasedRepository<Payload> spaceDir = null;

    protected Manager() {
        spaceFile = new File(jionFile, "space");
        spaceDir = new FileBasedRepository<Payload>(spaceFile,
                new PayloadBufferizer());
        dodwan = DodwanSingleton.getDodwan();

        if (!dodwan.pubSubService.getKeys().contains("TupleSpace")) {
            Descriptor pattern = new Descriptor();
            pattern.setAttribute("fetch", "operation");
        }

        map = new HashMap<String, Object>();
        operationFile = new File(jionFile, "operation");
        operationDir = new FileBasedRepository<Descriptor>(operationFile,
                new DescriptorZipBufferizer());
        init();
    }

    /**
     * Initializes the system with existing Operations
     */
    private void init() {
        // The operation directory must exist here, since listFiles returns null otherwise. Entries
        // are keyed by file name, the same id the repository uses.
        for (File x : operationFile.listFiles()) {
            map.put(x.getName(), x);
        }
    }

    /**
     * The message is ignored. Any incoming message just triggers an expiry sweep.
     */
    public void checkup(Message message){
        outOffDate();
    }

    /**
     * Cleans timed-out Operations
     */
    public void outOffDate() {
        Date now = new Date(System.currentTimeMillis());
        Date temp = null;
        for (File x : operationFile.listFiles()) {
            temp = operationDir.get(x.getName()).getDeadline();
            // Only a deadline strictly before now expires an operation. An operation with no
            // deadline is never removed here.
            if (temp != null && now.compareTo(temp) > 0){
                // The map entry is dropped only after the file is actually deleted. A failed
                // delete leaves both in place, so the next sweep tries again.
                if(x.delete()) {
                    if (map.containsKey(x.getName()))
                        map.remove(x.getName());
                    LoggingSingleton.getInstance().log(Level.INFO, this.getClass().getName(),
                            Thread.currentThread().getStackTrace()[1].getMethodName(), x.getName() + " has been deleted");

                    System.out.println(x.getName() + " has been deleted");
                }
            }
        }
    }

    /**
     * Cancels an Operation from our internal Repositories
     * 
     * @param id
     *            is the id of the Operation to be cancelled
     */
    private void cancelOperation(String id) {
        if (operationDir.contains(id))
            operationDir.delete(id);
        if (map.containsKey(id))
            map.remove(id);
    }

    /**
     * Adds an {@link Entry} and its key to the systems internal Repositories
     * 
     * @param tmpl
     *            is the {@link Entry} to be added
     * @param lock
     *            is the object key representing the {@link Entry} to
     *            be added
     * @throws IllegalArgumentException
     *             when the {@link Entry} or the key is null
     */
    public void addOperation(Entry tmpl, Object lock)
            throws IllegalArgumentException {

        String id = lock.toString();
        if (tmpl == null || id == null)
            throw new IllegalArgumentException("Problems is adding operations");
        // Unlike init, the value stored here is the lock object itself, not a File.
        map.put(id, lock);
        operationDir.put(id, tmpl.getDescriptor());
        System.out.println(id + " has been added successfully");
    }

    public static void main(String[] args) {
        Manager test = new Manager();
        Entry x = new Entry();
        Object s = StringGenerator.getGenerator().newString();
        // The deadline is 40000 ms (40 s) ahead, so a sweep after that removes this operation.
        x.getDescriptor().setDeadline(new Date(System.currentTimeMillis() + 40000L));

        x.addField("RID", "kiko2");
        x.addField("SELECTOR", "h=r");
        test.addOperation(x, s);
        System.out.println(test.map.size());
        System.out.println(test.map.size());
    }

}
