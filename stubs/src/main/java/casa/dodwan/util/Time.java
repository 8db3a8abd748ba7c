// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: the clock.
package casa.dodwan.util;

public class Time {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
