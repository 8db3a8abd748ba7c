// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: formats durations.
package casa.dodwan.util;

public class DataFormatting {

	public static String to_hh_mm_ss(long millis) {
		long seconds = millis / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
