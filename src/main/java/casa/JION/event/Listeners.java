package casa.JION.event;

import casa.JION.logger.LoggingSingleton;

import java.util.HashMap;
import java.util.logging.Level;

import net.jini.core.event.RemoteEventListener;

/**
 * Holds the remote event listeners in a single shared map, keyed by a
 * String id.
 *
 */
public class Listeners {

	/**
	 * Created on the first getListener() call, then shared by every caller, who add and remove
	 * entries on this map directly.
	 */
	private static HashMap<String, RemoteEventListener> mylisteners = null;

	private Listeners() {

	}

	public static HashMap<String, RemoteEventListener> getListener() {

		if (mylisteners == null) {
			LoggingSingleton.getInstance().log(Level.INFO,"Listeners", Thread.currentThread().getStackTrace()[1].getMethodName(),"Listeners ..............................init");
			mylisteners = new HashMap<String, RemoteEventListener>();
		}
		return mylisteners;
	}

}
