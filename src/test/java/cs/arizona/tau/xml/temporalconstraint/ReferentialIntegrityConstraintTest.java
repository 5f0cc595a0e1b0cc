/*
 * Checks nonSeqKeyref two ways. The first uses the example's own relatedIsItem constraint. The
 * second uses REFER, which selects every related descendant and checks its idref against itemKey.
 * Each passes on the example and fails once an idref becomes i9, which the assertions expect to be
 * no item's key.
 */
package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * nonSeqKeyref: a related item must be an item of the catalog.
 */
public class ReferentialIntegrityConstraintTest
{
	private static final String REFER = "<nonSeqKeyref name=\"r\" refer=\"itemKey\"><selector xpath=\".//related\"/>"
			+ "<field xpath=\"@idref\"/></nonSeqKeyref>";

	private static String Check(File document, String constraint, boolean expected) throws Exception
	{
		return Example.Check(document, constraint, v -> v.CheckRefIntegrityConstraint(v.GetTemporalDocument()), expected);
	}

	@Test
	public void testThroughConventionalConstraint() throws Exception
	{
		Check(Example.DOCUMENT, null, true);
		String err = Check(Example.Copy("idref=\"i2\"", "idref=\"i9\""), null, false);
		assertTrue(err, err.contains("[relatedIsItem] nonSeqKeyref violation: Key i9 can't be found"));
	}

	@Test
	public void testThroughRefer() throws Exception
	{
		Check(Example.DOCUMENT, REFER, true);
		String err = Check(Example.Copy("idref=\"i1\"", "idref=\"i9\""), REFER, false);
		assertTrue(err, err.contains("[r] nonSeqKeyref violation: Key i9 can't be found"));
	}
}
