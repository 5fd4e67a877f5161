/*
 * Tests KRepositoryBrowserExec's line protocol by feeding it lines on System.in and reading its
 * System.out. A plain line is pushed as an argument; a line in angle brackets is a command that
 * takes its arguments from the stack; replies are lines such as <OK>, <ERROR name: text>, <EXIT>
 * and <ASYNC ...> lines from index updates. A repository process started once for the class from
 * stubs/maven-repo.sh serves on a free loopback port, and the static s_repository and s_url are
 * shared by all tests. Each test gives its browser its own target/cache-<name> folder.
 */
package com.velriro.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the program through KRepositoryBrowserExec.main with System.in and System.out set, against
 * the stand-in repository of stubs/maven-repo.sh on a free loopback port.
 */
public class KRepositoryBrowserExecTest
{
	private static Process s_repository;
	private static String s_url;

	/**
	 * Port 0 makes the system pick a free port; the socket is closed again so the repository
	 * script can bind it.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startRepository() throws Exception
	{
		int port = freePort();
		s_url = "http://127.0.0.1:" + port + "/";
		// The script's output and errors both go to target/stub-repo.log, which the error message
		// points to.
		s_repository = new ProcessBuilder("bash", "stubs/maven-repo.sh", Integer.toString(port))
			.redirectOutput(new File("target/stub-repo.log")).redirectErrorStream(true).start();
		// The first start fetches the indexer CLI from Maven Central.
		for (int i = 0; ; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (Exception e)
			{
				// Polls every 500 ms for up to 601 tries, about five minutes, and stops early if
				// the process has already exited.
				if (i == 600 || !s_repository.isAlive())
					throw new IllegalStateException("The stand-in repository did not start; see target/stub-repo.log");
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void stopRepository()
	{
		s_repository.destroy();
	}

	/**
	 * Swaps System.in and System.out for the call and restores them in finally even if main
	 * throws. The input ends with a newline so that the last line is read.
	 */
	private static List<String> run(String... lines)
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
		System.setOut(new PrintStream(buffer, true));
		try
		{
			KRepositoryBrowserExec.main(new String[0]);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		return Arrays.asList(buffer.toString().split("\n"));
	}

	/** The lines that the stack's print put out, without the protocol's replies. */
	private static List<String> printed(List<String> out)
	{
		// Drops protocol and ASYNC lines, which start with <, and exception text, which leaves
		// only what <print> wrote.
		return out.stream().filter(line -> !line.startsWith("<") && !line.contains("Exception")).collect(Collectors.toList());
	}

	/** Pushes the browser's arguments and a full update that the end command waits for. */
	private static String[] createAndUpdate(String browser, String url, String... more)
	{
		// The four arguments are pushed in the order url, cache folder, repository name, browser
		// name, just before <createRepositoryBrowser>; every later command has the browser name
		// pushed just before it.
		String[] lines = { url, "target/cache-" + browser, browser + "-repo", browser, "<createRepositoryBrowser>",
			browser, "<startFullUpdatingIndex>", browser, "<endUpdatingIndex>" };
		String[] all = Arrays.copyOf(lines, lines.length + more.length);
		System.arraycopy(more, 0, all, lines.length, more.length);
		return all;
	}

	@Test
	public void protocolRepliesToArgumentsCommandsAndErrors()
	{
		// <> is taken as an argument, since <print> then shows it. The fourth <pop> finds the
		// stack empty, and never is not read after <exit>.
		List<String> out = run("a", "<>", "<print>", "<pop>", "<dup>", "<print>", "b", "<swap>", "<print>",
			"<nosuch>", "<pop>", "<pop>", "<pop>", "<pop>", "ghost", "<dumpGroups>", "<exit>", "never");
		assertEquals(Arrays.asList("<OK>", "<OK>", "<OK>", "<>", "<OK>", "<OK>", "<OK>", "a", "<OK>", "<OK>",
			"<OK>", "a", "<OK>", "<ERROR none: Command not found: nosuch>", "<OK>", "<OK>", "<OK>",
			"com.velriro.maven.XExecutionError: Stack does not have enough elements.",
			"<ERROR none: Exception in command: pop>", "<OK>",
			"com.velriro.maven.XExecutionError: No such browser: ghost",
			"<ERROR ghost: Exception in command: dumpGroups>", "<OK>", "<EXIT>"), out);

		// Input that ends without <exit> still ends with <EXIT>.
		assertEquals(Arrays.asList("<OK>", "<OK>", "<EXIT>"), run("x"));
	}

	@Test
	public void moveToAndMoveFromShiftByTheCount()
	{
		// moveTo pops the count and moves the top entry to that depth: a b c d with 3 becomes a d
		// b c, so after two pops print shows d and then a. moveFrom brings the entry at that depth
		// to the top: a b c d with 3 becomes a c d b, so print shows b and then d.
		List<String> out = run("a", "b", "c", "d", "3", "<moveTo>", "<pop>", "<pop>", "<print>", "<pop>", "<print>",
			"a", "b", "c", "d", "3", "<moveFrom>", "<print>", "<pop>", "<print>");
		assertEquals(Arrays.asList("d", "a", "b", "d"), printed(out));
	}

	@Test
	public void moveRulesAtTheEdges()
	{
		// With two entries nothing is popped; a count past the bottom is consumed and moves nothing;
		// a count of 0 leaves the order as it is.
		List<String> out = run("a", "5", "<moveTo>", "<print>", "<pop>", "<print>", "<pop>",
			"a", "b", "9", "<moveFrom>", "<print>", "<pop>", "<print>", "<pop>",
			"a", "b", "0", "<moveTo>", "<print>", "<pop>", "<print>",
			"a", "b", "x", "<moveTo>", "<print>");
		assertEquals(Arrays.asList("5", "a", "b", "a", "b", "a", "b"), printed(out));
		assertTrue(out.contains("<ERROR none: Exception in command: moveTo>"));
	}

	@Test
	public void createRepositoryBrowserKeepsTheUrlAndMakesTheCacheFolder()
	{
		// The second create uses the name c1 again with other arguments, and c1 is still listed
		// once with its first URL.
		List<String> out = run(s_url, "target/cache-c1", "c1-repo", "c1", "<createRepositoryBrowser>",
			"other", "x", "y", "c1", "<createRepositoryBrowser>", "<dumpRepositoryBrowsers>");
		assertTrue(out.contains("c1,c1-repo," + s_url));
		assertEquals(1, out.stream().filter(line -> line.startsWith("c1,")).count());
		assertTrue(new File("target/cache-c1/index").isDirectory());
		// No folder named http: exists, so the URL was not used as a cache path.
		assertFalse(new File("http:").exists());
	}

	@Test
	public void updatesDownloadTheIndexAndReportTheResult()
	{
		List<String> out = run(createAndUpdate("u1", s_url, "u1", "<startUpdatingIndex>", "u1", "<endUpdatingIndex>",
			"u1", "<forceEndUpdatingIndex>"));
		assertTrue(out.contains("<ASYNC M Starting full index update."));
		assertTrue(out.stream().anyMatch(line -> line.matches("<ASYNC UTS u1 \\d+>")));
		assertTrue(out.stream().anyMatch(line -> line.matches("<ASYNC UR[FI] u1 .*>")));
		// The incremental update's status line; replies to the main thread's lines may come between.
		List<String> incremental = out.subList(out.indexOf("<ASYNC M Starting incremental index update."), out.size());
		// The incremental update's first status line is checked, skipping the full update's lines
		// before it.
		assertEquals("<ASYNC URU u1 >", incremental.stream().filter(line -> line.startsWith("<ASYNC UR")).findFirst().get());
		// One finished message for the full update and one for the incremental update.
		assertEquals(2, out.stream().filter(line -> line.equals("<ASYNC M Index update has finished.")).count());
		assertEquals("<EXIT>", out.get(out.size() - 1));

		// Two browsers updating at the same time each report their own two transfers only.
		List<String> both = run(s_url, "target/cache-w1", "w1-repo", "w1", "<createRepositoryBrowser>", s_url, "target/cache-w2",
			"w2-repo", "w2", "<createRepositoryBrowser>", "w1", "<startFullUpdatingIndex>", "w2", "<startFullUpdatingIndex>",
			"w1", "<endUpdatingIndex>", "w2", "<endUpdatingIndex>");
		for (String browser : Arrays.asList("w1", "w2"))
			assertEquals(2, both.stream().filter(line -> line.matches("<ASYNC UTS " + browser + " \\d+>")).count());
	}

	@Test
	public void updateFromAnUnreachableRepositoryReportsTheError() throws Exception
	{
		// Nothing listens on this new port, so the download must fail.
		int port = freePort();
		List<String> out = run(createAndUpdate("x1", "http://127.0.0.1:" + port + "/"));
		int failed = out.indexOf("<ASYNC URX x1 >");
		assertTrue(failed > 0);
		// skip(1) skips the URX line itself, so the next non-<OK> line must be the error message.
		assertTrue(out.subList(failed, out.size()).stream().filter(line -> !line.equals("<OK>")).skip(1).findFirst().get()
			.startsWith("<ASYNC M Error during index update: "));
	}

	@Test
	public void queriesAnswerWithWhatTheRepositoryIndexed()
	{
		List<String> out = run(createAndUpdate("q1", s_url,
			"q1", "<dumpGroups>",
			"q1", "org.apache.ant", "<dumpGroupArtifacts>",
			"q1", "org.ow2.asm", "asm", "<dumpArtifactVersions>",
			"q1", "org.ow2.asm", "asm", "9.7", "<dumpArtifactClassifiers>",
			"q1", "org.ow2.asm", "asm", "9.7", "<dumpArtifactDescription>",
			"q1", "org.apache.ant", "ant", "1.9.16", "<dumpArtifactDescription>",
			"q1", "org.apache.ant", "ant", "1.9.16", "", "<dumpArtifactPackaging>",
			"q1", "org.apache.ant", "ant", "9.9", "<dumpArtifactDescription>"));
		// Only answers after the update has finished count.
		List<String> answers = out.subList(out.indexOf("<ASYNC M Index update has finished.") + 1, out.size()).stream()
			.filter(line -> !line.equals("<OK>")).collect(Collectors.toList());
		// The group order is not fixed, so the two groups are sorted first.
		assertEquals(Arrays.asList("org.apache.ant", "org.ow2.asm"), answers.subList(0, 2).stream().sorted()
			.collect(Collectors.toList()));
		// The query for version 9.9 adds no line, so <EXIT> follows jar directly.
		assertEquals(Arrays.asList("ant", "9.7", "<empty>", "ASM, a very small and fast Java bytecode manipulation framework",
			"No description available.", "jar", "<EXIT>"), answers.subList(2, answers.size()));
	}
}
