/*
 * Tests constraint extraction from annotation elements, GetCandidateNodes, and Applicability's
 * overlap test against the example document. Each test builds a fresh validator from
 * Example.Validator and works on its temporal document. Each candidate string joins an item key
 * and a price with "@@@".
 */
package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rules under the checks: constraint extraction, GetCandidateNodes and the periods' overlap.
 */
public class TemporalConstraintValidatorTest
{
	@Test
	public void testConventionalIdentifierGivesSelectorAndField() throws Exception
	{
		TemporalConstraintValidator validator = Example.Validator(Example.DOCUMENT, null);
		Document annotation = Example.Annotation("<nonSeqUnique name=\"u\" conventionalIdentifier=\"itemKey\">"
				+ "<selector xpath=\"other\"/><field xpath=\"other\"/></nonSeqUnique>");
		Vector<Constraint> constraints = new Vector<Constraint>();
		// The element's own selector and field are "other", yet the extracted constraint shows
		// .//item and @id, so the values from the conventional identifier itemKey take their
		// place.
		validator.ExtractConstraints(annotation.getDocumentElement(), TemporalConstraintValidator.NONSEQUNIQUE, constraints);
		assertEquals(1, constraints.size());
		assertTrue(constraints.get(0).toString(), constraints.get(0).toString().contains("selector .//item, field @id"));
	}

	@Test
	public void testCandidateNodesWithIdentifierComeInVersionOrder()
	{
		Document doc = Example.Validator(Example.DOCUMENT, null).GetTemporalDocument();
		// With "@id" as the identifier field, the key is the item's id value, and the example
		// gives 7 price versions in all.
		Vector<String> prices = TemporalConstraintValidator.GetCandidateNodes(doc, "./price", "item", "@id", null);
		assertEquals(7, prices.size());
		// i1's versions 10 and 12 come next to each other in version order, and i2's 25 comes two
		// places after 20.
		assertTrue(prices.toString(), prices.indexOf("i1@@@10") + 1 == prices.indexOf("i1@@@12"));
		assertTrue(prices.toString(), prices.indexOf("i2@@@20") + 2 == prices.indexOf("i2@@@25"));
	}

	@Test
	public void testCandidateNodesWithoutIdentifierShareAKeyPerItem()
	{
		Document doc = Example.Validator(Example.DOCUMENT, null).GetTemporalDocument();
		// Without an identifier field the key is not the id. The test finds i1's key through its
		// price 10, then checks that the key also carries 12 but not i3's 30.
		Vector<String> prices = TemporalConstraintValidator.GetCandidateNodes(doc, "./price", "item", null, null);
		assertEquals(7, prices.size());
		String i1 = prices.stream().filter(p -> p.endsWith("@@@10")).findFirst().get();
		assertTrue(prices.toString(), prices.contains(i1.replace("@@@10", "@@@12")));
		assertFalse(prices.toString(), prices.contains(i1.replace("@@@10", "@@@30")));
	}

	@Test
	public void testApplicabilityLeavesOutVersionsEndingAtItsBegin()
	{
		Document doc = Example.Validator(Example.DOCUMENT, null).GetTemporalDocument();
		// i1's price 10 ends on 2010-06-01, i2's 20 goes on to 2011-09-01, i3's 30 begins in 2011
		Vector<String> prices = TemporalConstraintValidator.GetCandidateNodes(doc, "./price", "item", "@id",
				new Applicability("2010-06-01", "2011-01-01"));
		// The TreeSet sorts the result so that the check doesn't depend on output order.
		assertEquals("[i1@@@12, i2@@@20, i4@@@5]", new TreeSet<String>(prices).toString());
		// A null begin leaves the window open below, so a version reaching past 2010-06-01 still
		// overlaps.
		assertTrue(new Applicability(null, "2010-06-01").IsIntersect("2010-01-01", "2010-06-02"));
		// A null version end means the version runs on without end, so it overlaps any later
		// window.
		assertTrue(new Applicability("2010-06-01", null).IsIntersect("2010-05-31", null));
		// A version that begins exactly at the window's end, 2010-07-01, does not intersect, so
		// the end bound is excluded.
		assertFalse(new Applicability("2010-06-01", "2010-07-01").IsIntersect("2010-07-01", null));
	}
}
