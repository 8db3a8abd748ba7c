/*
 * Ten times, takes the Message, calls increment on it and writes it back, pausing one second
 * between rounds.
 */
package tests;

import casa.JION.space.JavaSpaceSingleton;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace;

public class Reader {

	public static void main (String[] args) throws Exception{
	
		JavaSpace space= JavaSpaceSingleton.getInstance();
		Message tpl = new Message();
		
		for (int i=1;i<=10;i++){
			
			Message m =(Message)space.take(tpl, null, Long.MAX_VALUE);
			m.increment();
			System.out.println("incremented " + i + " times");
			space.write(m, null, Lease.ANY);
			Thread.sleep(1000);
		}
		
	}
	
}
