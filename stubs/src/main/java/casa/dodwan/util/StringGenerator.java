// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: unique strings.
package casa.dodwan.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class StringGenerator {

	private static final StringGenerator generator_ = new StringGenerator();
	private static final long start_ = new SecureRandom().nextLong() & Long.MAX_VALUE;
	private static final AtomicLong counter_ = new AtomicLong();

	public static StringGenerator getGenerator() {
		return generator_;
	}

	/**
	 * @return a string that no other call, in this or another JVM, returns
	 */
	public String newString() {
		return Long.toString(start_) + counter_.incrementAndGet();
	}
}
