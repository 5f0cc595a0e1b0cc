/*
 * Runs the validator's main class as a separate Java process from target/classes, then checks its
 * exit status and its output. Start builds the command line and sends the child's output to a
 * temporary log file. It waits for the child to exit and stores the log's text in output_, which
 * the assertions use as their failure message. output_ holds only the most recent run, so a test
 * must call Start before it reads output_.
 */
package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cs.arizona.util.ConventionalParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The start, run as a user runs it, in its own process.
 */
public class StartTest
{
	private static String output_;

	private static int Start(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes",
				TemporalConstraintValidator.class.getName()));
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("start", ".log");
		// Merging stderr into stdout puts messages from both streams into the one log, and so into
		// output_.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// waitFor blocks until the child exits, and the child's exit status becomes Start's
		// result.
		int status = process.waitFor();
		output_ = Files.readString(log.toPath());
		return status;
	}

	@Test
	public void testExampleIsValidAndABrokenCopyInvalid() throws Exception
	{
		assertEquals(output_, 0, Start(Example.DIR, "catalog.xml", Example.TSD, Example.XSD));
		// The check for "invalid" is needed because "invalid\n" also ends with "valid\n".
		assertTrue(output_, output_.endsWith("valid\n") && !output_.contains("invalid"));
		File copy = Example.Copy("<price>12</price>", "<price>8</price>");
		// Lowering a price from 12 to 8 makes the price fall, so the run must exit with 1 and name
		// priceNeverFalls.
		assertEquals(output_, 1, Start(copy.getParent(), copy.getName(), Example.TSD, Example.XSD));
		assertTrue(output_, output_.contains("[priceNeverFalls] transition violation") && output_.endsWith("invalid\n"));
	}

	@Test
	public void testUnreadableFileAndWrongArgumentsEndWithStatus1() throws Exception
	{
		assertNull(ConventionalParser.getInstance().parseDocument("examples/catalog/missing.xml", null, Example.XSD, false));
		assertEquals(output_, 1, Start(Example.DIR, "missing.xml", Example.TSD, Example.XSD));
		assertTrue(output_, output_.contains("Can't read the temporal data file missing.xml"));
		// Two arguments instead of four gives the usage text and status 1.
		assertEquals(output_, 1, Start(Example.DIR, "catalog.xml"));
		assertTrue(output_, output_.startsWith("Usage: "));
	}
}
