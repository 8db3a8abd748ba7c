// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: command-line options.
package casa.dodwan.util;

public class ArgumentParsing {

	/**
	 * @return the argument after flag, null when absent
	 */
	public static String searchString(String flag, String[] arguments) {
		for (int i = 0; i < arguments.length - 1; i++) {
			if (arguments[i].equals(flag)) {
				return arguments[i + 1];
			}
		}
		return null;
	}
}
