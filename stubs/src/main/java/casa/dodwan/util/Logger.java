// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: time-stamped lines in
// the node's dodwan.log.
package casa.dodwan.util;

import casa.dodwan.config.DodwanEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Logger {

	public static synchronized void log(String category, String text) {
		File file = DodwanEnvironment.getInstance().log_file;
		if (file == null) {
			return;
		}
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(new Date() + " [" + category + "] " + text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
