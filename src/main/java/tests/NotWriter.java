/*
 * Writes one Message, then registers a MessageListener for later writes of any Message. Lease.ANY
 * leaves the entry's lease length to the space.
 */
package tests;

import casa.JION.space.JavaSpaceSingleton;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace;

public class NotWriter {

	public static void main (String args[]) throws Exception{
		Message msg= new Message("Hello World");
		
		JavaSpace space = JavaSpaceSingleton.getInstance();
		
		space.write(msg, null, Lease.ANY);
		System.out.println("message written");
		
		Message tpl = new Message();
		MessageListener listener = new MessageListener(); 
		space.notify(tpl, null, listener, Long.MAX_VALUE, null);
	}
	
}
