package cs.arizona.tau.xml;

import cs.arizona.util.TargetIdentifier;

import org.w3c.dom.Document;

/**
 * Checks that every target of the logical annotation is declared by the conventional schema.
 */
public class LogicalAnnotationValidator
{
	public LogicalAnnotationValidator(Document annotation_doc, Document schema_doc, TargetIdentifier ti, boolean stop)
	{
		// All checking happens during construction. With stop, an undeclared target ends the
		// process before the object exists.
		Common.checkTargets(annotation_doc, ti, stop);
	}
}
