package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The sequenced check: every slice of the document against the conventional schema.
 */
public class SequencedCheckTest
{
	private static String Check(File document, boolean expected) throws Exception
	{
		// The check takes the document's folder and file name, with the example's temporal and
		// conventional schemas.
		return Example.Check(document, null, v -> v.CheckSequencedConstraints(document.getParent(), document.getName(),
				Example.TSD, Example.XSD), expected);
	}

	@Test
	public void testSliceThatBreaksTheSchemaIsReported() throws Exception
	{
		Check(Example.DOCUMENT, true);
		String err = Check(Example.Copy("<price>5</price>", "<price>5.5</price>"), false);
		// 5.5 breaks the schema's integer type in the slice that holds it.
		assertTrue(err, err.contains("'5.5' is not a valid value for 'integer'"));
	}

	@Test
	public void testCatalogWithoutTheElementsTheSchemaNamesIsValid() throws Exception
	{
		// none of the schema's names item, price, author and related is in it, so no level is kept
		Path empty = Files.createTempDirectory("catalog").resolve("catalog.xml");
		// temporalSchemaSet is skipped, so catalog is the data root.
		Files.writeString(empty, "<temporalRoot><temporalSchemaSet/><catalog/></temporalRoot>");
		Check(empty.toFile(), true);
	}
}
