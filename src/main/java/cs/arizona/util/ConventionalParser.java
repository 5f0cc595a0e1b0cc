package cs.arizona.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;

/**
 * The one shared parser. Documents are namespace aware, because the slices built from them are
 * validated against a conventional schema.
 */
public class ConventionalParser
{
	/**
	 * The instance is created when the class loads. The private constructor makes getInstance the
	 * only way to it.
	 */
	private static final ConventionalParser instance_ = new ConventionalParser();

	private ConventionalParser()
	{
	}

	public static ConventionalParser getInstance()
	{
		return instance_;
	}

	/**
	 * Parses file, validating it against schema_file when validate is true, with errors going to
	 * handler. A file that can't be read or parsed is reported on stderr and gives null.
	 */
	public Document parseDocument(String file, ErrorHandler handler, String schema_file, boolean validate)
	{
		try
		{
			// A new factory per call keeps one call's schema from carrying over to the next parse.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			if (validate)
			{
				// schema_file is read only when validate is true.
				factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(schema_file)));
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(handler);
			return builder.parse(new File(file));
		}
		catch (Exception ex)
		{
			// Any failure, schema loading included, gives null, so callers must check the result.
			System.err.println("Can't parse " + file + ": " + ex.getMessage());
			return null;
		}
	}

	public Document newDocument()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException ex)
		{
			// ParserConfigurationException is rewrapped as unchecked, so callers of newDocument
			// need no handler.
			throw new IllegalStateException(ex);
		}
	}
}
