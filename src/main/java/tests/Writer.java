/*
 * Writes a Message, then every two seconds reads and prints it. Once the counter is at least 10,
 * it takes the entry out of the space and returns.
 */
package tests;

import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;

import net.jini.core.lease.Lease;

public class Writer {

	public static void main (String[] args)throws Exception{
		
		Message msg= new Message("Hello World");
		
		JavaSpace space = JavaSpaceSingleton.getInstance();
		
		space.write(msg, null, Lease.ANY);
		System.out.println("message written");
		
		Message tpl = new Message();
		
		while (true){
			Message m =(Message)space.read(tpl, null, Long.MAX_VALUE);
			System.out.println(m);
			// Using >= still ends the loop if the counter passes 10 between polls.
			if (m.counter>=10){ 
					space.take(tpl, null, Long.MAX_VALUE);
					return;
			}
				
			Thread.sleep(2000);
		}
	}
	
}
