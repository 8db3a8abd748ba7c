// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a list of listeners
// that stays safe to walk while others register.
package casa.dodwan.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Listenable<L> {

	private List<L> listeners_ = new CopyOnWriteArrayList<L>();

	public void addListener(L listener) {
		listeners_.add(listener);
	}

	public void removeListener(L listener) {
		listeners_.remove(listener);
	}

	public List<L> getListeners() {
		return listeners_;
	}
}
