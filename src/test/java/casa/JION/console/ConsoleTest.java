/*
 * Drives the console three ways: in process through processCommand, as a one-shot program run
 * twice on the same root, and as the TCP console program over a socket. The static block points
 * jion.root at an emptied directory before any Console is built in this JVM.
 */
package casa.JION.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import casa.JION.TestNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConsoleTest {

	static {
		// This runs at class load, before command creates the first Console.
		System.setProperty("jion.root", TestNode.root("ConsoleTest").getPath());
	}

	private Console console;

	/**
	 * Splits the line on single spaces, gives the command an empty input reader and returns
	 * everything it printed. JUnit builds a new instance for each test, so each test gets its own
	 * Console.
	 */
	private String command(String line) {
		if (console == null)
			console = new Console();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		console.processCommand(line.split(" "), new BufferedReader(new StringReader("")), new PrintStream(bytes, true));
		return bytes.toString();
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// On no match, the failure message is the whole text that was searched.
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void theCommandsOfTheSpace() {
		assertTrue(command("write -e name=alice,age=28 -d 600000").contains("The entry has been added to the space"));
		command("write -e name=carol,age=41 -d 600000");
		String list = command("list");
		assertTrue(list, list.contains("Name: alice; Age: 28") && list.contains("Name: carol; Age: 41"));
		// The cache id is the first token on the line after carol's deadline in the listing.
		String id = find("Name: carol; Age: 41\nDeadline: .*\nCache id: (\\S+)", list);
		assertEquals("Name: carol; Age: 41\n", command("detail -id " + id));
		assertEquals("Name: alice; Age: 28\n", command("read -tmpl name=alice -t 1000"));
		assertEquals("Name: carol; Age: 41\n", command("readif -tmpl name=carol"));

		// A registration id can be negative, hence the optional minus sign.
		String registration = find("EventRegistration id: (-?\\d+)", command("notify -tmpl name=bob -t 600000"));
		assertTrue(command("list2").contains("The notify with the name " + registration));
		assertTrue(command("renew -id " + registration + " -d 900000").contains("has been renewed"));
		assertTrue(command("cancel -id " + registration).contains("has been cancelled"));
		// After the cancel, list2 prints nothing, so no notify registration is left.
		assertEquals("", command("list2"));

		assertEquals("Name: alice; Age: 28\n", command("take -tmpl name=alice -t 1000"));
		assertEquals("Name: carol; Age: 41\n", command("takeif -tmpl name=carol"));
		// takeif with no match prints null instead of failing.
		assertEquals("null\n", command("takeif -tmpl name=carol"));
		assertEquals("", command("list"));
	}

	@Test
	public void theMistakesThatTheCommandsCheck() {
		assertEquals("The entry or the duration can't be null\n", command("write -e name=dave"));
		assertEquals("The template or the timeout can't be null\n", command("read -tmpl name=dave"));
		assertEquals("The template or the timeout can't be null\n", command("notify -t 1000"));
		assertEquals("The template can't be null\n", command("takeif"));
		assertEquals("The entry id can't be null\n", command("detail"));
		assertEquals("The lease id or the duration can't be null\n", command("renew -id 1"));
		assertTrue(command("frobnicate").contains("Wrong command"));
		try {
			// An entry field with no equals sign is not answered with a printed message.
			// processCommand throws IllegalArgumentException instead.
			command("write -e name -d 1000");
			fail("a malformed entry");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theOneShotConsoleKeepsItsEntriesForTheNextRun() throws Exception {
		File root = TestNode.root("oneShotConsole");
		// The two runs are separate JVMs on the same root. The second run lists the entry written
		// by the first.
		String write = TestNode.run("casa.JION.console.Console", root, "write", "-e", "name=alice,age=28", "-d", "600000");
		assertTrue(write, write.contains("The entry has been added to the space"));
		String list = TestNode.run("casa.JION.console.Console", root, "list");
		assertTrue(list, list.contains("Name: alice; Age: 28"));
	}

	/**
	 * Sends one line and reads the answer up to the line that holds expected.
	 */
	private static String ask(PrintWriter out, BufferedReader in, String line, String expected) throws Exception {
		out.println(line);
		StringBuilder answer = new StringBuilder();
		// Reads until a line contains expected. If the stream ends first, the test fails with
		// everything read so far.
		for (String read = in.readLine(); read != null; read = in.readLine()) {
			answer.append(read).append('\n');
			if (read.contains(expected))
				return answer.toString();
		}
		fail(line + " answered " + answer);
		return null;
	}

	@Test
	public void aSessionWithTheTcpConsoleProgram() throws Exception {
		// The -D setting goes before the main class, so the program listens on port 18800.
		TestNode program = new TestNode("casa.JION.console.TCPConsole", TestNode.root("tcpConsole"), "-Djion.port=18800");
		try {
			assertTrue(program.awaitLine("Console port number: 18800", 30000));
			try (Socket socket = new Socket("localhost", 18800)) {
				socket.setSoTimeout(20000);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				assertTrue(ask(out, in, "help", "quit").contains("js\t[js]"));
				ask(out, in, "js write -e name=alice,age=28 -d 600000", "The entry has been added to the space");
				ask(out, in, "js read -tmpl name=alice -t 1000", "Name: alice; Age: 28");
				ask(out, in, "ps list", "JavaSpaces {SERVICE=TUPLESPACE}");
				ask(out, in, "ca list", "TYPE=NOTIFY");
				ask(out, in, "kr suspend", "isSuspended: true");
				ask(out, in, "t status", "port: 0");
				ask(out, in, "frobnicate", "Wrong command");
				// An unknown id is still answered, with the exception's text, and the session goes
				// on.
				ask(out, in, "js detail -id nosuchid", "NullPointerException");
				ask(out, in, "js list", "Name: alice; Age: 28");
				ask(out, in, "quit", "bye");
				// After quit, the server closes the connection, so the next read gets end of
				// stream.
				assertNull(in.readLine());
			}
			// A second connection after quit shows the program still accepts clients.
			try (Socket socket = new Socket("localhost", 18800)) {
				socket.setSoTimeout(20000);
				ask(new PrintWriter(socket.getOutputStream(), true),
						new BufferedReader(new InputStreamReader(socket.getInputStream())), "js", "JavaSpaces command set");
			}
			// exited(0) checks, without waiting, that the process is still running.
			assertFalse(program.exited(0));
		} finally {
			program.stop();
		}
	}
}
