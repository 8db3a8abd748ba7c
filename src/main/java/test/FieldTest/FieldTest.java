/*
 * Checks whether two fields that reference one Integer still share an object after a round trip
 * through the space. The entry is written, then taken back with an empty template, and identity
 * and equality are printed before and after.
 */
package test.FieldTest;

import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;

public class FieldTest {

	public static void main(String[] args){
		JavaSpace space = JavaSpaceSingleton.getInstance();
		
		Integer obj = new Integer(0);
		
		TestEntry entry = new TestEntry();
		entry.obj1 = obj;
		entry.obj2 = obj;
		
		System.out.println("obj1 and obj2 are the same object? " + (entry.obj1 == entry.obj2));
		System.out.println("obj1 and obj2 are equivalent? " + (entry.obj1.equals(entry.obj2)));
		System.out.println(entry);
		try {
			space.write(entry, null, Long.MAX_VALUE);
			
			TestEntry template = new TestEntry();
			// An empty template matches any TestEntry, and Long.MAX_VALUE makes take wait until
			// one is present.
			TestEntry transferredEntry = (TestEntry)space.take(template, null, Long.MAX_VALUE);
			
			System.out.println("obj1 and obj2 are the same object? " + (transferredEntry.obj1 == transferredEntry.obj2));
			System.out.println("obj1 and obj2 are equivalent? " + (transferredEntry.obj1.equals(transferredEntry.obj2)));
			
			System.out.println(entry);
			System.out.println("FIN");
		} catch (Exception e) {e.printStackTrace();} 
		
	}
	
}
