// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the console of the
// publish/subscribe service.
package casa.dodwan.pubsub;

import casa.dodwan.util.ServiceConsole;

import java.io.BufferedReader;
import java.io.PrintStream;

public class PubSubServiceConsole extends ServiceConsole {

	private PubSubService service_;

	public PubSubServiceConsole(PubSubService service) {
		super(service);
		service_ = service;
	}

	public void help(String offset, PrintStream out) {
		out.println(offset + "list");
		super.help(offset, out);
	}

	public void processCommand(String[] arguments, BufferedReader reader, PrintStream out) {
		if (arguments.length > 0 && arguments[0].equals("list")) {
			for (String key : service_.getKeys()) {
				out.println(key + " " + service_.getReceiver(key).getPattern());
			}
		} else {
			super.processCommand(arguments, reader, out);
		}
	}
}
