/*
 * Entry with two Integer fields whose toString prints each field's identity hash in hex, so shared
 * references show as equal pairs.
 */
package test.FieldTest;

import net.jini.core.entry.Entry;

public class TestEntry implements Entry{
	public Integer obj1;
	public Integer obj2;
	
	public String toString(){
		return 	Integer.toHexString(System.identityHashCode(obj1)) + " " + Integer.toHexString(System.identityHashCode(obj2));
	}
	
	
}
