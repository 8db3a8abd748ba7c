// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the console of the
// cache service.
package casa.dodwan.cache;

import casa.dodwan.util.ServiceConsole;

import java.io.BufferedReader;
import java.io.PrintStream;

public class CacheServiceConsole extends ServiceConsole {

	private CacheService service_;

	public CacheServiceConsole(CacheService service) {
		super(service);
		service_ = service;
	}

	public void help(String offset, PrintStream out) {
		out.println(offset + "list");
		out.println(offset + "delete id...");
		super.help(offset, out);
	}

	public void processCommand(String[] arguments, BufferedReader reader, PrintStream out) {
		if (arguments.length > 0 && arguments[0].equals("list")) {
			for (String key : service_.cache.getKeys()) {
				out.println(key + " " + service_.cache.getDescriptor(key));
			}
		} else if (arguments.length > 0 && arguments[0].equals("delete")) {
			try {
				service_.delete(arguments);
				out.println("deleted");
			} catch (Exception e) {
				out.println(e);
			}
		} else {
			super.processCommand(arguments, reader, out);
		}
	}
}
