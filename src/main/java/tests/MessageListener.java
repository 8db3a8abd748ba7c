/*
 * Listener that reads the current Message from the space on every notification and prints its
 * counter. It ends the whole process with System.exit once the counter equals exactly 10. Each
 * event triggers a fresh read with an empty template, so the printed entry is whatever matches at
 * that moment, not necessarily the write that fired the event.
 */
package tests;

import casa.JION.space.JavaSpaceSingleton;

import java.rmi.RemoteException;

import net.jini.core.entry.UnusableEntryException;
import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.transaction.TransactionException;
import net.jini.space.JavaSpace;

public class MessageListener implements RemoteEventListener {

	private JavaSpace space;
	
	public MessageListener (){
		space = JavaSpaceSingleton.getInstance();
	}
	
	public void notify(RemoteEvent theEvent)
			throws UnknownEventException, RemoteException {
		System.out.println("got message notify");
				Message tpl = new Message(); 
				try {
					Message m = (Message)space.read(tpl, null, Long.MAX_VALUE);
					
					if (m.counter==10){
						System.out.println("the message has been incremented 10 times !! leaving now...");
						System.exit(0);
					}else
					System.out.println("the message has been incremented " + m.counter + " times");
				} catch (UnusableEntryException e) {
					e.printStackTrace();
				} catch (TransactionException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
	}

}
