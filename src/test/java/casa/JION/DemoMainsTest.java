/*
 * Runs the main class of each demo in a JVM of its own through TestNode, on a root emptied for
 * that class. It then checks the printed output for the lines the demo must contain or end with.
 */
package casa.JION;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each demo main, run from its start in a JVM of its own on a fresh root.
 */
public class DemoMainsTest {

	private static String run(String mainClass) throws Exception {
		// The root is named after the main class and emptied first, so no run sees files left by
		// an earlier one.
		return TestNode.run(mainClass, TestNode.root(mainClass));
	}

	@Test
	public void javaSpaceMainAnswersBothFutures() throws Exception {
		String out = run("casa.JION.space.JavaSpace");
		assertTrue(out, out.contains("1 \nName: alice; Age: 28\n"));
		assertTrue(out, out.contains("2 \nName: alice; Age: 28\n"));
	}

	@Test
	public void spaceGameGivesTheScoresOfItsComments() throws Exception {
		String out = run("test.SpaceShip.SpaceGame");
		assertTrue(out, out.endsWith("The enterprise's score is 7\nThe klingon's score is 13\nThe klingon's ammo count is 7\n"));
	}

	@Test
	public void fieldTestKeepsTheSharedField() throws Exception {
		String out = run("test.FieldTest.FieldTest");
		// (?s) lets .* cross newlines. The two same-object and equivalent pairs may have other
		// lines between them, but the output must end with FIN.
		assertTrue(out, out.matches("(?s).*same object\\? true\n.*equivalent\\? true\n.*same object\\? true\n.*equivalent\\? true\n.*FIN\n"));
	}

	@Test
	public void entryMainMatchesTheWildcard() throws Exception {
		assertTrue(run("casa.JION.entry.Entry").endsWith("true\n"));
	}

	@Test
	public void managerMainAddsTheOperation() throws Exception {
		String out = run("casa.JION.manager.Manager");
		// The output must end with the added line followed by two lines that each hold 1.
		assertTrue(out, out.matches("(?s).*has been added successfully\n1\n1\n"));
	}

	@Test
	public void configurationMainPrintsTheSettings() throws Exception {
		String out = run("casa.JION.configuration.Configuration");
		assertTrue(out, out.contains("Console port is: 8800") && out.endsWith("true\n"));
	}

	@Test
	public void leaseMainIsRefusedTheRenewOfAnUnknownEntry() throws Exception {
		String out = run("casa.JION.lease.Lease");
		assertTrue(out, out.contains("The controlled entry:knkn") && out.contains("No such lease in the cache"));
	}
}
