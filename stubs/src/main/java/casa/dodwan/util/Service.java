// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a service that can be
// enabled, suspended and run from a console. Enabled and not suspended at first.
package casa.dodwan.util;

public class Service {

	private boolean enabled_ = true;
	private boolean suspended_ = false;
	private Console console_ = null;

	public Verbosity verbosity = new Verbosity();

	public void enable() {
		enabled_ = true;
	}

	public void disable() {
		enabled_ = false;
	}

	public boolean isEnabled() {
		return enabled_;
	}

	public void suspend() {
		suspended_ = true;
	}

	public void resume() {
		suspended_ = false;
	}

	public boolean isSuspended() {
		return suspended_;
	}

	public void setVerbosity(int level) {
		if (level == 0) {
			verbosity.disable();
		} else {
			verbosity.enable();
		}
	}

	public Console console() {
		if (console_ == null) {
			console_ = new ServiceConsole(this);
		}
		return console_;
	}

	public String toString() {
		return getClass().getSimpleName() + "\n isEnabled: " + isEnabled() + "\n isSuspended: " + isSuspended();
	}
}
