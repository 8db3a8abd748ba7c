/*
 * Space entry carrying one String; the no-argument constructor leaves content null, so as a
 * template it matches any MessageEntry.
 */
package test.JavaSpacesExample;

import net.jini.core.entry.Entry;

public class MessageEntry implements Entry{

	public String content; 
	
	public MessageEntry(){
	}
	
	public MessageEntry(String content){
		this.content=content;
	}

	public String toString(){
		return "MessageContent: "+content;
	}

}
