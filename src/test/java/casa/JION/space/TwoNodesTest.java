/*
 * Runs scenarios across DoDWAN nodes: this JVM is node A on port 19001, with its peer on 19002.
 * Other nodes start in JVMs of their own through TestNode, each with its own host, port and peer
 * settings. One test drives node B's TCP console to read, take and write against A's space. The
 * other two pair the Writer or NotWriter demo with the Reader demo, then check their outputs and
 * the reader's space directory.
 */
package casa.JION.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.JION.TestNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import net.jini.core.event.RemoteEventListener;

import org.junit.Test;

/**
 * This JVM is node A; node B, and the nodes of the demos, run in JVMs of their own.
 */
public class TwoNodesTest {

	static {
		// These are set when the class loads, before the space singleton is first used here.
		System.setProperty("jion.root", TestNode.root("TwoNodesTest").getPath());
		System.setProperty("dodwan.host", "testA");
		System.setProperty("dodwan.port", "19001");
		System.setProperty("dodwan.peers", "localhost:19002");
	}

	/**
	 * Builds the three DoDWAN settings, then the extra ones. For example, ("testB", 19002, 19001,
	 * "-Djion.port=18801") gives host testB, port 19002, peers localhost:19001 and console port
	 * 18801. Each node of a pair names the other's port as its peer.
	 */
	private static String[] node(String name, int port, int peer, String... settings) {
		String[] all = new String[settings.length + 3];
		all[0] = "-Ddodwan.host=" + name;
		all[1] = "-Ddodwan.port=" + port;
		all[2] = "-Ddodwan.peers=localhost:" + peer;
		System.arraycopy(settings, 0, all, 3, settings.length);
		return all;
	}

	/**
	 * Only one line is read, so this fits commands that answer with a single line.
	 */
	private static String ask(PrintWriter out, BufferedReader in, String line) throws Exception {
		out.println(line);
		return in.readLine();
	}

	@Test
	public void aRemoteReadTakeAndNotify() throws Exception {
		JavaSpace space = JavaSpaceSingleton.getInstance();
		TestNode b = new TestNode("casa.JION.console.TCPConsole", TestNode.root("TwoNodesTestB"),
				node("testB", 19002, 19001, "-Djion.port=18801"));
		try {
			assertTrue(b.awaitLine("Console port number: 18801", 30000));
			JavaSpace.MyEntry2 alice = new JavaSpace.MyEntry2();
			alice.setName("alice");
			alice.setAge(28);
			space.write(alice, null, 600000);

			final AtomicInteger events = new AtomicInteger();
			JavaSpace.MyEntry bob = new JavaSpace.MyEntry();
			bob.setName("bob");
			space.notify(bob, null, new RemoteEventListener() {
				public void notify(net.jini.core.event.RemoteEvent event) {
					events.incrementAndGet();
				}
			}, 600000, null);

			try (Socket socket = new Socket("localhost", 18801)) {
				socket.setSoTimeout(30000);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				assertEquals("Name: alice; Age: 28", ask(out, in, "js read -tmpl name=alice -t 10000"));
				assertEquals("Name: alice; Age: 28", ask(out, in, "js take -tmpl name=alice -t 10000"));
				// The take on node B removes alice from A's space.
				assertNull(space.readIfExists(alice, null, 0));
				// A's answer directory under jionFile must hold no files after these answers.
				assertEquals("answers found here leave no file", 0, new File(JavaSpace.jionFile, "answer").list().length);

				ask(out, in, "js write -e name=bob,age=3 -d 600000");
				// Polls for up to about five seconds for the notify on A fired by B's write of
				// bob.
				for (int i = 0; i < 100 && events.get() == 0; i++)
					Thread.sleep(50);
				assertEquals(1, events.get());
			}
		} finally {
			b.stop();
		}
	}

	@Test
	public void notWriterAndReader() throws Exception {
		TestNode notWriter = new TestNode("tests.NotWriter", TestNode.root("NotWriter"), node("notWriter", 19003, 19004));
		TestNode reader = null;
		try {
			assertTrue(notWriter.awaitLine("message written", 30000));
			reader = new TestNode("tests.Reader", TestNode.root("Reader"), node("reader", 19004, 19003));
			// NotWriter must report ten increments and then leave on its own within five seconds.
			assertTrue(notWriter.awaitLine("the message has been incremented 10 times !! leaving now...", 60000));
			assertTrue(notWriter.exited(5000));
			assertTrue(notWriter.output(), notWriter.output().contains("the message has been incremented 9 times"));
		} finally {
			notWriter.stop();
			if (reader != null)
				reader.stop();
		}
	}

	@Test
	public void writerAndReader() throws Exception {
		TestNode writer = new TestNode("tests.Writer", TestNode.root("Writer"), node("writer", 19005, 19006));
		TestNode reader = null;
		try {
			assertTrue(writer.awaitLine("message written", 30000));
			File readerRoot = TestNode.root("Reader2");
			reader = new TestNode("tests.Reader", readerRoot, node("reader2", 19006, 19005));
			assertTrue(reader.awaitLine("incremented 10 times", 60000));
			assertTrue(writer.output(), writer.awaitLine("Message: Hello World, counter: 10", 30000));
			File readerSpace = new File(readerRoot, "space");
			// Polls for up to about ten seconds until the reader's space directory is empty.
			for (int i = 0; i < 200 && readerSpace.list().length > 0; i++)
				Thread.sleep(50);
			assertEquals("the writer took the message", 0, readerSpace.list().length);
		} finally {
			writer.stop();
			if (reader != null)
				reader.stop();
		}
	}
}
