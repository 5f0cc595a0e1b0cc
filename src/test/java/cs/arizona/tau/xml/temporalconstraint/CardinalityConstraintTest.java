/*
 * Runs the cardinality check through Example.Check, either on the catalog example or on a copy
 * with one text replaced. The check uses the example's constraints or one nonSeqCardinality
 * written inline, and the test asserts both the boolean result and the stderr text. Prices builds
 * constraints whose items select themselves and whose values are their price children.
 */
package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * nonSeqCardinality: pricesPerYear of the example (at most two prices an item in each year of 2010
 * and 2011), and constraints on prices written for one case.
 */
public class CardinalityConstraintTest
{
	private static String Check(File document, String constraint, boolean expected) throws Exception
	{
		// A null constraint keeps the constraints of the example's annotation.
		return Example.Check(document, constraint, v -> v.CheckCardinalityConstraint(v.GetTemporalDocument()), expected);
	}

	private static String Prices(String attributes, String children)
	{
		return "<nonSeqCardinality name=\"c\" " + attributes + "><selector xpath=\".\"/><field xpath=\"price\"/>"
				+ children + "</nonSeqCardinality>";
	}

	@Test
	public void testTooManyValuesOfAnItemInAWindow() throws Exception
	{
		Check(Example.DOCUMENT, null, true);
		// The first price 20 in the document becomes 22; the assertion expects this to give i2 a
		// third distinct price in 2011.
		String err = Check(Example.Copy("<price>20</price>", "<price>22</price>"), null, false);
		assertTrue(err, err.contains("In period [2011-01-01, 2012-01-01) [pricesPerYear] nonSeqCardinality violation: i2 holds 3"));
	}

	@Test
	public void testAliveItemWithoutValueCountsZero() throws Exception
	{
		// With minOccurs 1 and no maxOccurs, i4 is alive but has no sku, so GetAliveItems maps it
		// to an empty set and it counts 0.
		String err = Check(Example.DOCUMENT, "<nonSeqCardinality name=\"c\" minOccurs=\"1\"><selector xpath=\".\"/>"
				+ "<field xpath=\"sku\"/></nonSeqCardinality>", false);
		assertTrue(err, err.contains("[c] nonSeqCardinality violation: i4 holds 0"));
	}

	@Test
	public void testGroupCountsTheValuesOfAllItsItems() throws Exception
	{
		// No single draft holds more than two prices, so this bound fails only once the values are
		// pooled by group.
		Check(Example.DOCUMENT, Prices("maxOccurs=\"2\"", ""), true);
		// the drafts are i1 (10, 12), i2 (20, 25) and i4 (5)
		String err = Check(Example.DOCUMENT, Prices("maxOccurs=\"2\"", "<group xpath=\"status\"/>"), false);
		assertTrue(err, err.contains("[c] nonSeqCardinality violation: draft holds 5"));
	}

	@Test
	public void testNewOnlyLeavesOutValuesHeldBefore() throws Exception
	{
		// in 2011 i2 goes from 20, held since 2010, to 25
		String window = "<applicability begin=\"2011-01-01\" end=\"2012-01-01\"/>";
		String err = Check(Example.DOCUMENT, Prices("maxOccurs=\"1\"", window), false);
		assertTrue(err, err.contains("i2 holds 2 distinct values [20, 25]"));
		// newOnly removes the values held in [null, 2011-01-01), so 20 drops out and i2 counts
		// only 25.
		Check(Example.DOCUMENT, Prices("maxOccurs=\"1\" newOnly=\"true\"", window), true);
	}

	@Test
	public void testOnlyChangesInsideAnEvaluationWindowCount() throws Exception
	{
		// i1's price changes on 2010-06-01: between [2010-01-01, 2010-04-11) and [2010-07-20, 2010-10-28)
		String year = "<applicability begin=\"2010-01-01\" end=\"2011-01-01\"/>";
		Check(Example.DOCUMENT, Prices("maxOccurs=\"1\" evaluationWindow=\"100\" slideSize=\"200\"", year), true);
		// With slideSize 100 the windows start on 2010-01-01, 2010-04-11, 2010-07-20 and
		// 2010-10-28, and the last is cut at 2011-01-01. Only the second window spans the
		// 2010-06-01 change.
		String err = Check(Example.DOCUMENT, Prices("maxOccurs=\"1\" evaluationWindow=\"100\" slideSize=\"100\"", year), false);
		assertTrue(err, err.contains("In period [2010-04-11, 2010-07-20) [c] nonSeqCardinality violation: i1 holds 2"));
	}
}
