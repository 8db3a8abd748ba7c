// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a message descriptor.
package casa.dodwan.docware;

import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of String attributes. The document id, deadline, source and lifetime are attributes too.
 */
public class Descriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ID = "_id";
	private static final String DEADLINE = "_deadline";
	private static final String SOURCE = "_source";
	private static final String LIFETIME = "_ltime";
	private static final String SERVICE_TYPE = "_service";

	private Map<String, String> attributes_ = new LinkedHashMap<String, String>();

	/**
	 * A null value removes the attribute.
	 */
	public synchronized void setAttribute(String name, String value) {
		if (value == null) {
			attributes_.remove(name);
		} else {
			attributes_.put(name, value);
		}
	}

	public synchronized String getAttribute(String name) {
		return attributes_.get(name);
	}

	public synchronized void removeAttribute(String name) {
		attributes_.remove(name);
	}

	public synchronized Set<Map.Entry<String, String>> getEntrySet() {
		return new LinkedHashMap<String, String>(attributes_).entrySet();
	}

	public void setUniqueDocumentId() {
		setAttribute(ID, SystemEnvironment.host + "-" + StringGenerator.getGenerator().newString());
	}

	public String getDocumentId() {
		return getAttribute(ID);
	}

	/**
	 * Documents are never fragmented here, so a fragment's original id is the id itself.
	 */
	public String getOriginalDocumentId() {
		return getDocumentId();
	}

	public String getKey() {
		return getDocumentId();
	}

	public void setDeadline(Date deadline) {
		setAttribute(DEADLINE, deadline == null ? null : String.valueOf(deadline.getTime()));
	}

	public Date getDeadline() {
		String value = getAttribute(DEADLINE);
		return value == null ? null : new Date(Long.parseLong(value));
	}

	public void setSource(String source) {
		setAttribute(SOURCE, source);
	}

	public String getSource() {
		return getAttribute(SOURCE);
	}

	/**
	 * @return the lifetime in milliseconds, -1 when there is none
	 */
	public long getLifetime() {
		String value = getAttribute(LIFETIME);
		return value == null ? -1 : Long.parseLong(value);
	}

	public String getServiceType() {
		return getAttribute(SERVICE_TYPE);
	}

	/**
	 * @return true when every attribute of the pattern is here, and its value matches the
	 *         pattern's value as a regular expression
	 */
	public boolean matches(Descriptor pattern) {
		for (Map.Entry<String, String> attribute : pattern.getEntrySet()) {
			String value = getAttribute(attribute.getKey());
			if (value == null || !value.matches(attribute.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the ids of the descriptors that match this pattern
	 */
	public Collection<String> getMatchingKeys(Collection<Descriptor> descriptors) {
		Collection<String> keys = new ArrayList<String>();
		for (Descriptor desc : descriptors) {
			if (desc.matches(this)) {
				keys.add(desc.getDocumentId());
			}
		}
		return keys;
	}

	public synchronized String toString() {
		return attributes_.toString();
	}
}
