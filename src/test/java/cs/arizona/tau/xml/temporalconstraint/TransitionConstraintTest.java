/*
 * Checks the example's transition constraints through CheckTransitionConstraint on the temporal
 * document. The unchanged document must pass, and edited copies must fail with a message that
 * names the rule.
 */
package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * transitionConstraint: priceNeverFalls (valueEvolution LE) and statusFlow (draft to published to
 * retired, by valuePair) of the example.
 */
public class TransitionConstraintTest
{
	private static String Check(File document, boolean expected) throws Exception
	{
		// Check returns the error text, which the tests then match against the expected violation.
		return Example.Check(document, null, v -> v.CheckTransitionConstraint(v.GetTemporalDocument()), expected);
	}

	@Test
	public void testValueEvolution() throws Exception
	{
		Check(Example.DOCUMENT, true);
		// Changing i2's later price from 25 to 15 puts it below the earlier 20.
		String err = Check(Example.Copy("<price>25</price>", "<price>15</price>"), false);
		assertTrue(err, err.contains("[priceNeverFalls] transition violation: previous value 20 and later value 15"));
	}

	@Test
	public void testValuePair() throws Exception
	{
		// Replacing retired with draft makes published go back to draft, a value pair statusFlow
		// does not allow.
		String err = Check(Example.Copy("<status>retired</status>", "<status>draft</status>"), false);
		assertTrue(err, err.contains("[statusFlow] transition violation: value transition from published to draft is not allowed."));
	}
}
