package cs.arizona.tau.xml;

import cs.arizona.util.ConventionalParser;
import cs.arizona.util.TargetIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Common
{
	/**
	 * This is the first name in the schema document's order among its top-level declarations.
	 */
	public static String getTopLevelSchemaElementName(TargetIdentifier ti)
	{
		return ti.getTopLevelElementNames().get(0);
	}

	/**
	 * The default physical annotation: it stamps the given top-level element.
	 */
	public static Document createDefaultAnnotationDoc(ConventionalParser cp, String name)
	{
		// The elements carry no namespace, so they are found by plain tag name, as
		// PhysicalAnnotationValidator looks up "stamp".
		Document annotation_doc = cp.newDocument();
		Element physical = annotation_doc.createElement("physical");
		Element stamp = annotation_doc.createElement("stamp");
		stamp.setAttribute("target", name);
		physical.appendChild(stamp);
		annotation_doc.appendChild(physical);
		return annotation_doc;
	}

	/**
	 * Every target attribute of the annotation must name an element that the schema declares. An
	 * undeclared one is reported on stderr and, when stop is true, ends the process with status 1.
	 */
	public static void checkTargets(Document annotation_doc, TargetIdentifier ti, boolean stop)
	{
		// Every element at any depth with a target attribute is checked, not only stamps.
		NodeList elements = annotation_doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("target") && !ti.isDeclared(element.getAttribute("target")))
			{
				System.err.println("Annotation target " + element.getAttribute("target") + " is not declared in the conventional schema");
				// Without stop, every undeclared target is reported and checking goes on.
				if (stop)
				{
					System.exit(1);
				}
			}
		}
	}
}
