package cs.arizona.tau.xml.temporalconstraint;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Warnings are printed; errors and fatal errors are thrown, so the slice that caused them fails.
 */
public class MyErrorHandler implements ErrorHandler
{
	public void warning(SAXParseException ex)
	{
		// A warning doesn't stop the parse.
		System.err.println("Warning: " + ex.getMessage());
	}

	/**
	 * Rethrowing ends the parse or validation at the first error instead of collecting them.
	 */
	public void error(SAXParseException ex) throws SAXException
	{
		throw ex;
	}

	public void fatalError(SAXParseException ex) throws SAXException
	{
		throw ex;
	}
}
