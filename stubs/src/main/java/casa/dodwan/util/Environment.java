// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the local profile, the
// patterns of the messages that this node wants.
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Environment {

	private List<Descriptor> localProfile_ = new CopyOnWriteArrayList<Descriptor>();

	public void addToLocalProfile(Descriptor pattern) {
		localProfile_.add(pattern);
	}

	public void removeFromLocalProfile(Descriptor pattern) {
		localProfile_.remove(pattern);
	}

	/**
	 * @return true when the descriptor matches a pattern of the local profile
	 */
	public boolean matchesLocalProfile(Descriptor desc) {
		for (Descriptor pattern : localProfile_) {
			if (desc.matches(pattern)) {
				return true;
			}
		}
		return false;
	}
}
