package cs.arizona.tau.docs;

import cs.arizona.tau.xml.LogicalAnnotationValidator;
import cs.arizona.tau.xml.PhysicalAnnotationValidator;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.TargetIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The internal form of a temporal document: a copy of its data root, in which every element that a
 * stamp target names carries the smallest begin and the largest end of the versions inside it.
 */
public class ConstantSchemaTemporalDocument
{
	private Document internal_temporal_document_;

	public ConstantSchemaTemporalDocument(TargetIdentifier ti, LogicalAnnotationValidator lav,
			PhysicalAnnotationValidator pav, Document temporal_doc)
	{
		// The data root is the last element child not named temporalSchemaSet, as in SliceValidator.
		Node data_root = null;
		NodeList children = temporal_doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && !child.getNodeName().equals("temporalSchemaSet"))
			{
				data_root = child;
			}
		}
		internal_temporal_document_ = ConventionalParser.getInstance().newDocument();
		// importNode with deep set to true copies the whole data subtree into the new document, so
		// the stamping below changes only the copy and temporal_doc gets no begin or end
		// attributes.
		internal_temporal_document_.appendChild(internal_temporal_document_.importNode(data_root, true));
		for (String target : pav.getStampTargets())
		{
			// This matches every element with the target's name at any depth, the data root
			// included, so nested targets are each stamped from their own versions.
			NodeList stamped = internal_temporal_document_.getElementsByTagName(target);
			for (int i = 0; i < stamped.getLength(); i++)
			{
				Stamp((Element) stamped.item(i));
			}
		}
	}

	/**
	 * Begin and end are compared as strings, which orders them correctly only for one fixed format
	 * such as yyyy-MM-dd. For example, versions [2010-01-01, 2010-06-01) and [2010-06-01,
	 * 2011-01-01) give begin 2010-01-01 and end 2011-01-01.
	 */
	private static void Stamp(Element element)
	{
		String begin = null;
		String end = null;
		// "*" matches descendants only, not element itself, and at any depth, so versions of
		// nested stamped elements count here too.
		NodeList descendants = element.getElementsByTagName("*");
		for (int i = 0; i < descendants.getLength(); i++)
		{
			Element version = (Element) descendants.item(i);
			if (!version.getNodeName().endsWith("_Version"))
			{
				continue;
			}
			if (begin == null || version.getAttribute("begin").compareTo(begin) < 0)
			{
				begin = version.getAttribute("begin");
			}
			if (end == null || version.getAttribute("end").compareTo(end) > 0)
			{
				end = version.getAttribute("end");
			}
		}
		// The first version sets begin and end together. An element with no _Version descendant
		// gets neither attribute.
		if (begin != null)
		{
			element.setAttribute("begin", begin);
			element.setAttribute("end", end);
		}
	}

	public Document getInternalTemporalDocument()
	{
		return internal_temporal_document_;
	}
}
