// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the commands of every
// service console.
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.PrintStream;

public class ServiceConsole extends Console {

	private Service service_;

	public ServiceConsole(Service service) {
		service_ = service;
	}

	public void help(String offset, PrintStream out) {
		out.println(offset + "status");
		out.println(offset + "suspend");
		out.println(offset + "resume");
		out.println(offset + "verbosity N");
		out.println(offset + "[h]elp");
	}

	public void processCommand(String[] arguments, BufferedReader reader, PrintStream out) {
		if (arguments.length < 1) {
			help("  ", out);
		} else if (arguments[0].equals("status")) {
			out.println(service_);
		} else if (arguments[0].equals("suspend")) {
			service_.suspend();
			out.println(service_);
		} else if (arguments[0].equals("resume")) {
			service_.resume();
			out.println(service_);
		} else if (arguments[0].equals("verbosity") && arguments.length > 1) {
			service_.setVerbosity(Integer.parseInt(arguments[1]));
		} else {
			super.processCommand(arguments, reader, out);
		}
	}
}
