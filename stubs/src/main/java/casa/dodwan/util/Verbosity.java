// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a verbosity switch.
package casa.dodwan.util;

public class Verbosity {

	private boolean enabled_ = false;

	public void enable() {
		enabled_ = true;
	}

	public void disable() {
		enabled_ = false;
	}

	public boolean isEnabled() {
		return enabled_;
	}
}
