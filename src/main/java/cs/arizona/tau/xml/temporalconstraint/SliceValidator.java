/*
 * Builds a snapshot of a temporal DOM tree for each given time point and validates each one
 * against a conventional XML Schema. SliceNValidate picks the content root, compiles the schema
 * once, and calls WalkTree for each time. WalkTree copies plain nodes and steps through _RepItem
 * wrappers into their _Version children, so the snapshot holds no wrapper nodes.
 */
package cs.arizona.tau.xml.temporalconstraint;

import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SliceValidator{
	private Node temporal_document_;

	/**
	 * The node is kept by reference; the methods below only read it and build separate copies.
	 */
	SliceValidator(Node temporal_document){
		temporal_document_ = temporal_document;
	}
	/*
	 * This method takes a temporal document and validates its slice
	 * at every given time point against the conventional schema
	 */
	public boolean SliceNValidate(String conventional_schema,
			Set<String> all_times)
	{
		Element temporal_root = (Element) temporal_document_;
		NodeList nl = temporal_root.getChildNodes();
		Node root = null;
		// If several element children qualify, the last one wins; if none do, root stays null,
		// WalkTree throws, and the catch returns false.
		for (int i = 0; i < nl.getLength(); i++){
			Node tmp_node = nl.item(i);
			if (tmp_node.getNodeType() == Node.ELEMENT_NODE
					&& !tmp_node.getNodeName().equals("temporalSchemaSet"))
			{
				root = tmp_node;
			}
		}
		try {
			SchemaFactory factory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = factory.newSchema(new StreamSource(
					conventional_schema));
			Validator validator = schema.newValidator();
			validator.setErrorHandler(new MyErrorHandler());
			// One validator serves every time point; an empty set validates nothing and returns
			// true.
			for (String current_time : all_times) {
				Node slice_root = WalkTree(root, null, current_time);
				// validate the new document
				validator.validate(new DOMSource(slice_root));
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage());
			return false;
		}
	}

	/*
	 * Recursively build a copy of the tree holding only the versions
	 * valid at the given time
	 */
	public Node WalkTree(Node current_node, Node target_node,
			String current_time)
	{
		// _RepItem is tested first, so a name with both markers counts as a wrapper, and its
		// versions attach to the caller's target.
		if (current_node.getNodeName().contains("_RepItem")) {
			NodeList node_versions = current_node.getChildNodes();
			for (int i = 0; i < node_versions.getLength(); i++) {
				Node tmp_node = node_versions.item(i);
				if (tmp_node.getNodeName().contains("_Version")) {
					target_node = WalkTree(tmp_node, target_node,
							current_time);
				}
			}
			return target_node;
		} else if (current_node.getNodeName().contains("_Version")) {
			String st = ((Element) current_node).getAttribute("begin");
			String et = ((Element) current_node).getAttribute("end");
			// The strings are compared lexicographically, so a begin of "2001-01" and an end of
			// "2001-06" keep time "2001-06" but drop "2001-01". Only element children of a version
			// are walked.
			if (st.compareTo(current_time) < 0
					&& et.compareTo(current_time) >= 0) {
				NodeList child_nodes = current_node.getChildNodes();
				for (int i = 0; i < child_nodes.getLength(); i++) {
					Node tmp_node = child_nodes.item(i);
					if (tmp_node.getNodeType() == Node.ELEMENT_NODE) {
						target_node = WalkTree(tmp_node, target_node,
								current_time);
					}
				}
			}
			return target_node;
		} else {
			// copy a conventional node into the slice
			Node temp_node = null;
			if (target_node == null) {
				// With no target yet, the shallow clone becomes the slice root; otherwise it is
				// appended to the target and becomes the parent of its own children.
				target_node = current_node.cloneNode(false);
				temp_node = target_node;
			} else {
				temp_node = target_node;
				Node new_node = current_node.cloneNode(false);
				target_node.appendChild(new_node);
				target_node = new_node;
			}
			NodeList child_nodes = current_node.getChildNodes();
			if (child_nodes != null && child_nodes.getLength() > 0) {
				for (int i = 0; i < child_nodes.getLength(); i++) {
					Node tmp_node = child_nodes.item(i);
					target_node = WalkTree(tmp_node, target_node,
							current_time);
				}
			}
			// Returning the caller's target, or the new root, keeps siblings at the right level.
			target_node = temp_node;
			return (target_node);
		}
	}
	public int called_ = 0;
	public long clone_time_ = 0;
	public long st_;
}
