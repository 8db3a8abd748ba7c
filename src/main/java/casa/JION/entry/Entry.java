package casa.JION.entry;

import casa.JION.logger.LoggingSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * A tuple-space entry built on a Message. Its fields are kept as string attributes in the
 * Descriptor, and matching compares those attributes.
 */
public class Entry
	extends Message implements net.jini.core.entry.Entry, Serializable {

	private static final long serialVersionUID = 1L;
	public String name;
	public Integer koko;

	public Entry() {

		super.setDescriptor(new Descriptor());
		super.setPayload("TupleSpace".getBytes());
	}

	public Entry(Descriptor desc) {

		super.setDescriptor(desc);
		super.setPayload("".getBytes());
	}

	/**
	 * add the fields to the internal storage
	 *
	 * @param fieldName
	 * @param value a null or "null" value is stored as the wildcard ".*"
	 */
	public void addField(String fieldName, String value) {

		// The check ignores case, so a real value spelled "NULL" or "Null" is also turned into the
		// wildcard.
		if (value==null || value.equalsIgnoreCase("null"))
			value = ".*";
		getDescriptor().setAttribute(fieldName, value);
	}

	/** 
	 * check the policy of the field, as it's well formed according
	 * to the policy
	 * @param field The field needed to be checked 
	 * @return true if the field is well formed  
	 */
	public boolean wellformedField(Field field) {

		boolean pass = false;
		// Only non-transient, non-final, non-static reference fields are kept. An int field is
		// skipped, while an Integer field is kept.
		if ((field.getModifiers() & Modifier.TRANSIENT
			) == 0 && (field.getModifiers() & Modifier.FINAL) == 0 && (
			field.getModifiers() & Modifier.STATIC) == 0 && (
			!field.getType().isPrimitive())
		) {
			LoggingSingleton.getInstance().log(Level.INFO, getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), field.getName() + " Passed!");
			pass = true;
		}
		return pass;
	}

	/**
	 * Reflection of teh entry to get it fields
	 *
	 * @param rawEntry
	 */
	public void entryRefelction(final Object rawEntry) {

		// getFields returns public fields only, inherited ones included. Non-public fields never
		// reach the descriptor.
		final Field[] fields = rawEntry.getClass().getFields();

		for (Field field : fields) {
			//filtering policy
			if (wellformedField(field)) {
				try {
					Object value = field.get(rawEntry);
					// Values are stored as their toString() text; for example, Integer 28 becomes
					// "28".
					addField(field.getName(), value == null ? null : value.toString());
				} catch(IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch(IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override public String toString() {

		StringBuffer string = new StringBuffer();
		String offset = "   ";

		Descriptor desc = getDescriptor();
		if (desc != null) {
			string.append("Entry Fields:\n");
			Iterator<Map.Entry<String, String>> it = desc.getEntrySet()
					.iterator();
			while (it.hasNext()) {
				String field = it.next().toString();
				String[] attributes = field.split("=", 2);
				// Shows the ".*" wildcard as "null" again, the reverse of addField.
				if (attributes[1].equalsIgnoreCase(".*"))
					field = attributes[0] + "=null";
				string.append(offset + field + "\n");
			}
		}
		return string.toString();
	}

	private void writeObject(ObjectOutputStream out)
	throws IOException{
		// Only the descriptor and payload are written, so name and koko are null after
		// deserialization.
		out.writeObject(this.getDescriptor());
		out.writeObject(this.getPayload());
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		// Objects must be read in the same order writeObject wrote them.
		Descriptor desc = (Descriptor) in.readObject();
		byte[] payload = (byte[]) in.readObject();
		this.setDescriptor(desc);
		this.setPayload(payload);
	}

	/**
	 * compare the entry with another one to make a match use regex
	 * @param entry entry to be compared by
	 */
	public boolean matches(Entry entry) {

		return getDescriptor().matches(entry.getDescriptor());
	}
	//testing

	public static class ToTo {

		public String name = "jordan";
		public Integer age = 28;
	}

	public static void main(String[] args) {

		Entry entry = new Entry();
		entry.entryRefelction(new ToTo());
		Entry template = new Entry();
		template.addField("name", null);
		System.out.println(entry.matches(template));
	}
}
