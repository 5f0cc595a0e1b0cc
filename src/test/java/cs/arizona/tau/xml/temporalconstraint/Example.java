package cs.arizona.tau.xml.temporalconstraint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cs.arizona.util.ConventionalParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Validators built the way the start builds them, on examples/catalog or on a copy of it with one
 * change.
 */
class Example
{
	static final String DIR = "examples/catalog";
	static final String TSD = DIR + "/catalog.tsd";
	static final String XSD = DIR + "/catalog.xsd";
	static final File DOCUMENT = new File(DIR, "catalog.xml");

	/** A copy of the example document in a new folder, its first old replaced by replacement. */
	static File Copy(String old, String replacement) throws Exception
	{
		String text = Files.readString(DOCUMENT.toPath());
		// Only the first occurrence is replaced. The assertion fails when old is absent, so no
		// test runs on an unchanged copy.
		int at = text.indexOf(old);
		assertTrue(old, at >= 0);
		// Each copy gets its own new folder but keeps the name catalog.xml.
		Path copy = Files.createTempDirectory("catalog").resolve("catalog.xml");
		Files.writeString(copy, text.substring(0, at) + replacement + text.substring(at + old.length()));
		return copy.toFile();
	}

	/** The validator of document, with the constraints of annotation extracted, or the example's when it is null. */
	static TemporalConstraintValidator Validator(File document, Document annotation)
	{
		// The document is parsed without validation, so XSD isn't read at this point.
		TemporalConstraintValidator validator = new TemporalConstraintValidator(
				ConventionalParser.getInstance().parseDocument(document.getPath(), null, XSD, false), TSD);
		validator.ExtractConstraint(annotation == null ? validator.GetAnnotationDocument() : annotation);
		return validator;
	}

	/** A logical annotation whose one constraint on items, identified by @id, holds body. */
	static Document Annotation(String body) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The body goes inside a constraint on item whose identifier is @id, the ids that the
		// error messages name.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<logicalAnnotation><logical><constraint target=\"item\"><itemIdentifier><field path=\"@id\"/></itemIdentifier>"
				+ body + "</constraint></logical></logicalAnnotation>")));
	}

	/**
	 * Runs check on the validator of document, with the example's constraints or the one given,
	 * asserts its result and returns what it printed on stderr.
	 */
	static String Check(File document, String constraint, Predicate<TemporalConstraintValidator> check, boolean expected)
			throws Exception
	{
		TemporalConstraintValidator validator = Validator(document, constraint == null ? null : Annotation(constraint));
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// With autoflush on, everything printed is in captured before it is read.
		System.setErr(new PrintStream(captured, true));
		try
		{
			assertEquals(expected, check.test(validator));
		}
		finally
		{
			// stderr is restored even when the assertion fails, so later tests print normally.
			System.setErr(err);
		}
		return captured.toString();
	}
}
