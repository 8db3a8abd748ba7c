package casa.JION;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Node roots under target/jion-test, and programs started in JVMs of their own.
 */
public class TestNode {

	private final Process process;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final StringBuffer output = new StringBuffer();
	private final Thread reader;

	/**
	 * @return an empty directory target/jion-test/name
	 */
	public static File root(String name) {
		File root = new File("target/jion-test", name).getAbsoluteFile();
		delete(root);
		root.mkdirs();
		return root;
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		file.delete();
	}

	/**
	 * Starts mainClass in a new JVM on this classpath, with the given -D settings.
	 */
	public TestNode(String mainClass, File root, String... settingsAndArguments) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djion.root=" + root));
		for (String s : settingsAndArguments)
			if (s.startsWith("-D"))
				command.add(s);
		command.add(mainClass);
		for (String s : settingsAndArguments)
			if (!s.startsWith("-D"))
				command.add(s);
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		reader = new Thread() {
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						output.append(line).append('\n');
						lines.add(line);
					}
				} catch (IOException e) {
					// the process is gone
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Runs mainClass to its end and returns what it printed.
	 */
	public static String run(String mainClass, File root, String... settingsAndArguments) throws Exception {
		TestNode node = new TestNode(mainClass, root, settingsAndArguments);
		if (!node.process.waitFor(60, TimeUnit.SECONDS))
			node.stop();
		node.reader.join();
		return node.output.toString();
	}

	/**
	 * Waits for a line that contains text.
	 *
	 * @return false when none came in time
	 */
	public boolean awaitLine(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			String line = lines.poll(left, TimeUnit.MILLISECONDS);
			if (line != null && line.contains(text))
				return true;
		}
		return false;
	}

	public boolean exited(long millis) throws InterruptedException {
		return process.waitFor(millis, TimeUnit.MILLISECONDS);
	}

	public String output() {
		return output.toString();
	}

	public void stop() {
		process.destroyForcibly();
	}
}
