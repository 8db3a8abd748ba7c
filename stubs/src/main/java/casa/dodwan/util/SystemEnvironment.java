// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the node's name.
package casa.dodwan.util;

import casa.dodwan.config.DodwanEnvironment;

public class SystemEnvironment {

	public static String host = DodwanEnvironment.getInstance().host;
}
