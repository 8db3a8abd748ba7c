package tests;

import net.jini.core.entry.Entry;

/**
 * The entry of the Writer, Reader and NotWriter demos; Message() matches any Message
 */
public class Message implements Entry {

	private static final long serialVersionUID = 1L;

	public String content;
	public Integer counter;

	public Message() {
	}

	public Message(String content) {
		this.content = content;
		this.counter = 0;
	}

	public void increment() {
		counter++;
	}

	public String toString() {
		return "Message: " + content + ", counter: " + counter;
	}
}
