package cs.arizona.tau.xml;

import cs.arizona.util.TargetIdentifier;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks that every target of the physical annotation is declared by the conventional schema, and
 * hands on the elements that it stamps.
 */
public class PhysicalAnnotationValidator
{
	private Vector<String> stamp_targets_ = new Vector<String>();

	public PhysicalAnnotationValidator(Document annotation_doc, Document schema_doc, TargetIdentifier ti, boolean stop)
	{
		Common.checkTargets(annotation_doc, ti, stop);
		// Targets are kept in document order, and a target stamped twice appears twice.
		NodeList stamps = annotation_doc.getElementsByTagName("stamp");
		for (int i = 0; i < stamps.getLength(); i++)
		{
			stamp_targets_.add(((Element) stamps.item(i)).getAttribute("target"));
		}
	}

	/**
	 * The list itself is returned, not a copy, so callers share it.
	 */
	public Vector<String> getStampTargets()
	{
		return stamp_targets_;
	}
}
