/*
 * Runs the identity check on the catalog example and on copies with one text replaced. Each test
 * asserts the result and the constraint and kind named on stderr, and each copy breaks exactly one
 * of the example's three constraints.
 */
package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * nonSeqKey (isbnKey), nonSeqUnique (titleUnique) and uniqueNullRestricted (skuUnique, at most
 * one item without a sku) of the example.
 */
public class IdentityConstraintTest
{
	private static String Check(File document, boolean expected) throws Exception
	{
		return Example.Check(document, null, v -> v.CheckIdentityConstraint(v.GetTemporalDocument()), expected);
	}

	@Test
	public void testExampleKeepsItsIdentityConstraints() throws Exception
	{
		Check(Example.DOCUMENT, true);
	}

	@Test
	public void testValueSharedByTwoItems() throws Exception
	{
		// Retitling an item makes two items hold the title Catalog Notes.
		String err = Check(Example.Copy("<title>Time Slices</title>", "<title>Catalog Notes</title>"), false);
		assertTrue(err, err.contains("[titleUnique] nonSeqUnique violation: value Catalog Notes is held by items"));
		err = Check(Example.Copy("<isbn>333</isbn>", "<isbn>111</isbn>"), false);
		assertTrue(err, err.contains("[isbnKey] nonSeqKey violation: value 111"));
	}

	@Test
	public void testAliveItemWithoutKey() throws Exception
	{
		// Removing an isbn leaves an alive item with no key; the assertion expects that item to be
		// i4.
		String err = Check(Example.Copy("<isbn>444</isbn>", ""), false);
		assertTrue(err, err.contains("[isbnKey] nonSeqKey violation: items [i4] hold no value"));
	}

	@Test
	public void testNullCountAboveNullCountMax() throws Exception
	{
		// Removing S3 leaves two items without a sku, one more than skuUnique allows.
		String err = Check(Example.Copy("<sku>S3</sku>", ""), false);
		assertTrue(err, err.contains("[skuUnique] uniqueNullRestricted violation: 2 items hold no value"));
	}
}
