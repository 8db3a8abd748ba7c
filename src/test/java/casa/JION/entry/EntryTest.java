/*
 * Checks that an Entry, after entryRefelction on an object with one empty public String field,
 * prints that field with nothing after the equals sign.
 */
package casa.JION.entry;

import static org.junit.Assert.assertEquals;

import casa.JION.TestNode;

import org.junit.Test;

public class EntryTest {

	static {
		System.setProperty("jion.root", TestNode.root("EntryTest").getPath());
	}

	public static class Named {
		public String name = "";
	}

	@Test
	public void printsAnEmptyField() {
		Entry entry = new Entry();
		entry.entryRefelction(new Named());
		assertEquals("Entry Fields:\n   name=\n", entry.toString());
	}
}
