/*
 * Provides a text command set for the tuple space. processCommand picks an operation from the
 * first argument, and each operation reads its flags with ArgumentParsing.searchString. Template
 * or entry text goes through stringToDescriptor; only the name (and, for write, the age) attribute
 * is copied into a JavaSpace.MyEntry or MyEntry2. The result of the call on the shared JavaSpace
 * instance is printed to the given stream. Failures inside an operation are printed as messages
 * and stack traces rather than thrown.
 */
package casa.JION.console;

import casa.JION.entry.Entry;
import casa.JION.event.MyRemoteEventListener;
import casa.JION.lease.Lease;
import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.ArgumentParsing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.rmi.MarshalledObject;

/*
 * This class define a console for a JavaSpaces implementation
 */
public class Console extends casa.dodwan.util.Console {
	/**
	 * The shared space from JavaSpaceSingleton, fetched once in the constructor and used by every
	 * command.
	 */
	private JavaSpace js =null;

	/**
	 * Constructor
	 */
	public Console() { 
		js = JavaSpaceSingleton.getInstance();
	}

    /**
     * Print the help for this java spaces implementation services
     */
	@Override
	public void help(String offset, PrintStream out) {
		out.println(
				"JavaSpaces command set:\n"+
						offset+"[write]  [-e entry]      [-d duration]"+"\n"+
						offset+"[read]   [-tmpl template][-t timeout]"+"\n"+
						offset+"[take]   [-tmpl template][-t timeout]"+"\n"+
						offset+"[notify] [-tmpl template][-t timeout]"+"\n"+
						offset+"[readif] [-tmpl template]"+"\n"+
						offset+"[takeif] [-tmpl template]"+"\n"+
						offset+"[renew]  [-id lease id]  [-d duration]"+"\n"+
						offset+"[cancel] [-id lease id]"+"\n"+
						offset+"[detail] [-id entry id]"+"\n"+
						offset+"[list]  entries  id/lease"+"\n"+
						offset+"[list2] notifies id/lease"+"\n"+
						offset+"[h]elp");
	}

	/**
	 * Dispatch the command to the matching operation
	 */
	@Override
	public void processCommand(String[] arguments, 
							   BufferedReader reader,
		     				   PrintStream out) {
		boolean ok = false;

		// An empty command line just prints the help.
		if (arguments.length < 1) {
			ok = true;
			help("  ", out);
			return;
		}
		// Matching uses startsWith, so longer names are tested before their prefixes: "readif"
		// before "read", "takeif" before "take", "list2" before "list". Otherwise "readif" would
		// run read. Any word with a known prefix also matches, so "readx" runs read and anything
		// starting with "h" shows help.
		if (arguments[0].startsWith("notify")) {
			ok = true;
			notify(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("readif")) {
			ok = true;
			readif(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("read")) {
			ok = true;
			read(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("takeif")) {
			ok = true;
			takeif(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("take")) {
			ok = true;
			take(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("write")) {
			ok = true;
			write(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("list2")) {
			ok = true;
			list2(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("list")) {
			ok = true;
			list(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("detail")) {
			ok = true;
			detail(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("renew")) {
			ok = true;
			renew(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("cancel")) {
			ok = true;
			cancel(arguments,reader,out);
			return;
		}
		if (arguments[0].startsWith("h")) {
			ok = true;
			help("   ", out);
			return;
		}
		// Reached only when no prefix matched.
		if (!ok) {
			out.println("  Wrong command, please use [h]elp for more informations");
			return;
		}           
	}

	private void list2(String[] arguments,
			  BufferedReader reader,
			  PrintStream out) {
		// Ignores its arguments and lets the space print its registered notifications.
		js.listNotifies(out);
	}

	private void list(String[] arguments,
			  BufferedReader reader,
			  PrintStream out) {
		js.listEntries(out);
	}

	private void detail(String[] arguments,
			BufferedReader reader,
			PrintStream out) {
		String id=null;
		try {
			// If the lookup throws, id stays null and the check below ends the command.
			id=ArgumentParsing.searchString("-id", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((id==null)) {
			out.println("The entry id can't be null");
			return;
		}

		out.println(js.detail(id));
	}

	private void readif(String[] arguments,
			BufferedReader reader,
			PrintStream out) {
		String tmpl=null;

		try {
			tmpl=ArgumentParsing.searchString("-tmpl", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((tmpl==null)) {
			out.println("The template or the timeout can't be null");
			return;
		}

		Entry template=new Entry();
		// This conversion sits outside the try, so a malformed template's IllegalArgumentException
		// leaves processCommand to its caller.
		template.setDescriptor(stringToDescriptor(tmpl));
		try {
			JavaSpace.MyEntry mytemplate=new JavaSpace.MyEntry();
			// Only the name attribute is used for matching: with "-tmpl name=a,age=3" the age is
			// ignored.
			mytemplate.setName(template.getDescriptor().getAttribute("name"));
			// Returns at once with no transaction; the printed result comes from the space.
			out.println(js.read(mytemplate,null,JavaSpace.NO_WAIT));
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void cancel(String[] arguments,
			BufferedReader reader,
			PrintStream out) {
		String id=null;

		try {
			id=ArgumentParsing.searchString("-id", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((id==null)) {
			out.println("The lease id can't be null");
			return;
		}

		try {
			// An unknown id or a failing cancel is reported through the catch below.
			Lease lease=js.getLease(id);
			lease.cancel();
			out.println("The lease: "+id+" has been cancelled");
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void renew(String[] arguments,
			BufferedReader reader,
			PrintStream out) {
		String id=null;
		String duration=null;

		try {
			id=ArgumentParsing.searchString("-id", arguments);
			duration=ArgumentParsing.searchString("-d", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((id==null)||(duration==null)) {
			out.println("The lease id or the duration can't be null");
			return;
		}

		try {
			Lease lease=js.getLease(id);
			// Non-numeric text for -d throws NumberFormatException, which is caught and printed.
			lease.renew(new Long(duration));
			out.println("The lease: "+id+" has been renewed for an additional period of time");
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void write(String[] arguments,
					   BufferedReader reader,
				       PrintStream out) {
		String timeout=null;
		String e=null;
		Entry entry=null;

		try {
			// For write, -d is the lease duration passed to the space, held in the variable named
			// timeout.
			timeout=ArgumentParsing.searchString("-d", arguments);
			e=ArgumentParsing.searchString("-e", arguments);
		}  catch (Exception ex) {
			out.println(ex.getMessage());
			ex.printStackTrace();
		}

		if ((timeout==null)||(e==null)) {
			out.println("The entry or the duration can't be null");
			return;
		}

		entry = new Entry();
		entry.setDescriptor(stringToDescriptor(e));
		try {
			JavaSpace.MyEntry2 myentry=new JavaSpace.MyEntry2();
			String age=entry.getDescriptor().getAttribute("age");
			// A missing age, or "age=null" (turned into null by stringToDescriptor), is written as
			// 0: "-e name=x" stores name x with age 0.
			if (age==null)
				age="0";
			// A non-integer age throws NumberFormatException, caught below.
			myentry.setAge(new Integer(age));
			myentry.setName(entry.getDescriptor().getAttribute("name"));
			
			js.write(myentry,null,new Long(timeout));
			out.println("The entry has been added to the space");
		} catch (Exception ex) {
			out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void takeif(String[] arguments,
						BufferedReader reader,
				       	PrintStream out) {
		String tmpl=null;

		try {
			tmpl=ArgumentParsing.searchString("-tmpl", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if (tmpl==null) {
			out.println("The template can't be null");
			return;
		}

		Entry template=new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));
		try {
			JavaSpace.MyEntry mytemplate=new JavaSpace.MyEntry();
			mytemplate.setName(template.getDescriptor().getAttribute("name"));
			// Same template building as readif, but the match is taken out of the space without
			// waiting.
			out.println(js.take(mytemplate,null,JavaSpace.NO_WAIT));
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void take(String[] arguments,
					  BufferedReader reader,
				      PrintStream out) {
		String timeout=null;
		String tmpl=null;

		try {
			timeout=ArgumentParsing.searchString("-t", arguments);
			tmpl=ArgumentParsing.searchString("-tmpl", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((timeout==null)||(tmpl==null)) {
			out.println("The template or the timeout can't be null");
			return;
		}

		Entry template=new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));
		try {
			JavaSpace.MyEntry mytemplate=new JavaSpace.MyEntry();
			String attr=template.getDescriptor().getAttribute("name");
			mytemplate.setName(attr);
			
			// Unlike takeif, this passes the -t value as the time the take may wait.
			out.println(js.take(mytemplate,null,new Long(timeout)));
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void notify(String[] arguments,
						BufferedReader reader,
				        PrintStream out) {
		String timeout=null;
		String tmpl=null;

		try {
			timeout=ArgumentParsing.searchString("-t", arguments);
			tmpl=ArgumentParsing.searchString("-tmpl", arguments);
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((timeout==null)||(tmpl==null)) {
			out.println("The template or the timeout can't be null");
			return;
		}

		Entry template=new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));
		try {
			JavaSpace.MyEntry mytemplate=new JavaSpace.MyEntry();
			String attr=template.getDescriptor().getAttribute("name");
			mytemplate.setName(attr);

			// Each call registers a new listener with a null handback object for the given
			// duration and prints what the space returns.
			out.println(js.notify(mytemplate, 
					              null, 
					              new MyRemoteEventListener(), 
					              new Long(timeout),
					              new MarshalledObject(null)));
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void read(String[] arguments,
					  BufferedReader reader,
				      PrintStream out) {
		String timeout=null;
		String tmpl=null;

		try {
			timeout=ArgumentParsing.searchString("-t", arguments);
			tmpl=ArgumentParsing.searchString("-tmpl", arguments);
		}  catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}

		if ((timeout==null)||(tmpl==null)) {
			out.println("The template or the timeout can't be null");
			return;
		}

		Entry template=new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));

		JavaSpace.MyEntry mytemplate=new JavaSpace.MyEntry();
		try {
			String attr=template.getDescriptor().getAttribute("name");
			mytemplate.setName(attr);
			
			out.println(js.read(mytemplate,null,new Long(timeout)));
		} catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Process a String to create a descriptor
	 */
	private Descriptor stringToDescriptor(String str) throws IllegalArgumentException  {
		Descriptor desc= new Descriptor();

		// Pairs are separated by commas and each must contain exactly one "=": "name=a,age=null"
		// sets name to "a" and age to null. "a=b=c" splits into three parts and "name=" into one
		// (trailing empty text is dropped), so both throw.
		String[] patterns=str.split(",");

		for (int i=0; i<patterns.length; i++) {
			String[] tpattern= patterns[i].split("=");
			if (tpattern.length!=2) 
				throw new IllegalArgumentException("Selector format is wrong. It must be attribut=value,attribut=value...");
			// The word null in any case becomes a null attribute value.
			desc.setAttribute(tpattern[0], tpattern[1].equalsIgnoreCase("null")?null:tpattern[1]);
		}
		
		return desc;
	}

	public static void main(String[] args) {
		Boolean x=null;
		// x is always null here, so this prints ".*".
		System.out.println(x==null?".*":x);
		
		// Runs a single command taken from the program arguments, for example "list".
		new Console().processCommand(args,new BufferedReader(new InputStreamReader(System.in)),System.out);
   	}
}
