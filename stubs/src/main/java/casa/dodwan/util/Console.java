// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: a command console that
// hands "key rest..." to the sub-console registered under key.
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Console {

	private Map<String, Console> subConsoles_ = new LinkedHashMap<String, Console>();
	private Map<String, String> descriptions_ = new LinkedHashMap<String, String>();
	private boolean quitAllowed_ = false;

	public void addSubConsole(String key, String description, Console console) {
		subConsoles_.put(key, console);
		descriptions_.put(key, description);
	}

	public void quitAllowed(boolean allowed) {
		quitAllowed_ = allowed;
	}

	public void help(String offset, PrintStream out) {
		for (String key : subConsoles_.keySet()) {
			out.println(offset + key + "\t" + descriptions_.get(key));
		}
		if (quitAllowed_) {
			out.println(offset + "quit");
		}
		out.println(offset + "[h]elp");
	}

	/**
	 * A quit, when allowed, closes the session's reader, which ends the session.
	 */
	public void processCommand(String[] arguments, BufferedReader reader, PrintStream out) {
		if (arguments.length < 1) {
			return;
		}
		Console sub = subConsoles_.get(arguments[0]);
		if (sub != null) {
			sub.processCommand(Arrays.copyOfRange(arguments, 1, arguments.length), reader, out);
		} else if (arguments[0].equals("h") || arguments[0].equals("help")) {
			help("  ", out);
		} else if (quitAllowed_ && arguments[0].equals("quit")) {
			out.println("bye");
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			out.println("  Wrong command, please use [h]elp for more informations");
		}
	}
}
