/*
 * Reads a schema document and collects the name of every XML Schema element declaration that has a
 * name attribute. Separately, it records the names declared directly under the schema root.
 * Lookups and the top-level list read these collections after construction.
 */
package cs.arizona.util;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Knows the element names that a conventional schema declares, and which of them are top-level
 * (children of the schema root).
 */
public class TargetIdentifier
{
	private Set<String> declared_names_ = new HashSet<String>();
	private Vector<String> top_level_names_ = new Vector<String>();

	public TargetIdentifier(Document schema_doc)
	{
		Element schema_root = schema_doc.getDocumentElement();
		// Matching is by namespace, so any prefix works, but a document parsed without namespace
		// awareness yields no matches.
		NodeList elements = schema_doc.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "element");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			// Declarations without a name, such as those using ref, are skipped.
			if (!element.hasAttribute("name"))
			{
				continue;
			}
			declared_names_.add(element.getAttribute("name"));
			if (element.getParentNode() == schema_root)
			{
				// These are kept in document order, so Common's get(0) picks the first global
				// element declared.
				top_level_names_.add(element.getAttribute("name"));
			}
		}
	}

	public boolean isDeclared(String name)
	{
		return declared_names_.contains(name);
	}

	public Vector<String> getTopLevelElementNames()
	{
		return top_level_names_;
	}
}
