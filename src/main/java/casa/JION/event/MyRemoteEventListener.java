/*
 * Wraps each incoming remote event in this package's RemoteEvent type and logs an arrival notice,
 * then the wrapped event's text, through the shared logger; nothing is kept between calls.
 */
package casa.JION.event;

import casa.JION.logger.LoggingSingleton;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;

public class MyRemoteEventListener implements RemoteEventListener {

	public MyRemoteEventListener() {

	}

	public void notify(net.jini.core.event.RemoteEvent theEvent) throws UnknownEventException, RemoteException {
		RemoteEvent myEvent = new RemoteEvent(theEvent);
		
		// Stack frame 1 is normally notify itself, so that name is logged as the calling method.
		LoggingSingleton.getInstance().log(Level.INFO,getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),"New event");
		LoggingSingleton.getInstance().log(Level.INFO,getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),myEvent.toString());
		
	}

}
