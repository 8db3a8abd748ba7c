package casa.JION.space;

/**
 * The one JavaSpace of this JVM
 */
public class JavaSpaceSingleton {

	private static JavaSpace instance = null;

	private JavaSpaceSingleton() {
	}

	public static synchronized JavaSpace getInstance() {
		if (instance == null)
			instance = new JavaSpace();
		return instance;
	}
}
