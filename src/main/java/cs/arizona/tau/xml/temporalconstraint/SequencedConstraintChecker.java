package cs.arizona.tau.xml.temporalconstraint;

import cs.arizona.util.ConventionalParser;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Narrows a temporal document to the elements named by the schema's identity constraints and
 * occurrence limits, then passes the narrowed tree to RealUnSquash.
 */
public class SequencedConstraintChecker {	

	/**
	 * The steps depend on each other in order: the token names feed the per-level name sets, and
	 * those sets drive the in-place filter. RealUnSquash therefore sees only nodes on a path to
	 * some constraint token. The parsed document is changed in place and is not returned.
	 */
	public static boolean CheckSequencedConstraints(String temporal_data_dir, String temporal_document_name,
			                                        String temporalSchema, String conventional_schema, 
			                                        Document schema_doc) {
		int num_fails = 0;
		long st = System.currentTimeMillis();
		ConventionalParser cp = ConventionalParser.getInstance();
		// Parse the temporal document
		Document temporal_document = cp.parseDocument(temporal_data_dir
				+ "/" + temporal_document_name, null, conventional_schema, false);
		// Compute the set of constraint token names
		Vector<String> constraint_collection = ExtractConstraintTokens(schema_doc);
		// Collect the node names on the paths to the constraint tokens, per level
		Vector<Set<String>> path_nodes = GetAllPath(temporal_document, constraint_collection);
		// Filter the XML document
		Node root_node = FilterDocument(path_nodes, temporal_document);
		// Perform RealUnSquash on the filtered document
		if (RealUnSquash.PerformRealUnSquash(temporal_data_dir, root_node,
				                         conventional_schema) == null) {
			num_fails++;
		}
		long et = System.currentTimeMillis();
		// Elapsed milliseconds are divided by 1000.0, so 1500 ms prints as 1.5 sec.
		System.out.println("Checking Sequenced Constraints: " + (et-st)/1000.0 + " sec.");
		return (num_fails == 0);
	}

	/**
	 * Collects the element names used by identity constraints and occurrence rules. The HashSet
	 * removes duplicates across definitions, so the returned Vector holds each name once, in no
	 * defined order.
	 */
	public static Vector<String> ExtractConstraintTokens(Document schema_doc) {
		Set<String> constraint_tokens = new HashSet<String>();
		// Process key definitions
		NodeList key_def = schema_doc.getElementsByTagName("xs:key");
		for (int i = 0; i < key_def.getLength(); i++) {
			Element key_element = (Element) key_def.item(i);
			// Each definition is expected to have an xs:selector child and an xs:field child; only
			// the first of each is read.
			Element selector_element = (Element) (key_element
					.getElementsByTagName("xs:selector").item(0));
			Element field_element = (Element) (key_element
					.getElementsByTagName("xs:field").item(0));
			String selector_string = selector_element.getAttribute("xpath");
			String field_string = field_element.getAttribute("xpath");
			// Slashes become spaces so the last path step can be picked out. For ".//item" this
			// gives ".  item", which splits into ".", "" and "item", leaving "item". split drops
			// trailing empty pieces, so "a/" still yields "a".
			selector_string = selector_string.replaceAll("/", " ");
			field_string = field_string.replaceAll("/", " ");
			String[] selector_tokens = selector_string.split(" ");
			String token = selector_tokens[selector_tokens.length - 1].trim();
			// Only element names are kept: empty steps, the context step "." and attribute steps
			// such as "@id" are skipped.
			if (token.length() > 0 && !token.equals(".")
					&& !token.startsWith("@")) {
				constraint_tokens.add(token);
			}
			String[] field_tokens = field_string.split(" ");
			token = field_tokens[field_tokens.length - 1].trim();
			if (token.length() > 0 && !token.equals(".")
					&& !token.startsWith("@")) {
				constraint_tokens.add(token);
			}
		}
		// Process keyref definitions
		NodeList keyref_def = schema_doc.getElementsByTagName("xs:keyref");
		for (int i = 0; i < keyref_def.getLength(); i++) {
			Element keyref_element = (Element) keyref_def.item(i);
			Element selector_element = (Element) (keyref_element
					.getElementsByTagName("xs:selector").item(0));
			Element field_element = (Element) (keyref_element
					.getElementsByTagName("xs:field").item(0));
			String selector_string = selector_element.getAttribute("xpath");
			String field_string = field_element.getAttribute("xpath");
			selector_string = selector_string.replaceAll("/", " ");
			field_string = field_string.replaceAll("/", " ");
			String[] selector_tokens = selector_string.split(" ");
			String token = selector_tokens[selector_tokens.length - 1].trim();
			if (token.length() > 0 && !token.equals(".")
					&& !token.startsWith("@")) {
				constraint_tokens.add(token);
			}
			String[] field_tokens = field_string.split(" ");
			token = field_tokens[field_tokens.length - 1].trim();
			if (token.length() > 0 && !token.equals(".")
					&& !token.startsWith("@")) {
				constraint_tokens.add(token);
			}
		}
		// Process unique definitions
		NodeList unique_def = schema_doc.getElementsByTagName("xs:unique");
		for (int i = 0; i < unique_def.getLength(); i++) {
			Element unique_element = (Element) unique_def.item(i);
			Element selector_element = (Element) (unique_element
					.getElementsByTagName("xs:selector").item(0));
			Element field_element = (Element) (unique_element
					.getElementsByTagName("xs:field").item(0));
			String selector_string = selector_element.getAttribute("xpath");
			String field_string = field_element.getAttribute("xpath");
			selector_string = selector_string.replaceAll("/", " ");
			field_string = field_string.replaceAll("/", " ");
			String[] selector_tokens = selector_string.split(" ");
			String token = selector_tokens[selector_tokens.length - 1].trim();
			if (token.length() > 0 && !token.equals(".")
					&& !token.startsWith("@")) {
				constraint_tokens.add(token);
			}
			String[] field_tokens = field_string.split(" ");
			token = field_tokens[field_tokens.length - 1].trim();
			if (token.length() > 0 && !token.equals(".")
					&& !token.startsWith("@")) {
				constraint_tokens.add(token);
			}
		}
		// Process other definitions
		NodeList other_def = schema_doc.getElementsByTagName("xs:element");
		// Every xs:element in the schema is scanned, including nested local declarations.
		for (int i = 0; i < other_def.getLength(); i++) {
			Element other_element = (Element) other_def.item(i);
			// Check whether attribute minOccurs is set to unbounded
			if (other_element.hasAttribute("minOccurs")) {
				String min_occurs = other_element.getAttribute("minOccurs");
				// Any minOccurs value other than "unbounded" marks the referenced element. A
				// declaration without ref has ref "", which fails the length check and adds
				// nothing.
				if (!min_occurs.equals("unbounded")) {
					// This is a target_component
					String ref_string = other_element.getAttribute("ref");
					String[] ref_tokens = ref_string.split(" ");
					String token = ref_tokens[ref_tokens.length - 1].trim();
					if (token.length() > 0 && !token.equals(".")
							&& !token.startsWith("@")) {
						constraint_tokens.add(token);
					}
				}
			}
			// Check whether attribute maxOccurs is set to unbounded
			if (other_element.hasAttribute("maxOccurs")) {
				// A bounded maxOccurs adds both the ref and the name, whichever is present.
				String max_occurs = other_element.getAttribute("maxOccurs");
				if (!max_occurs.equals("unbounded")) {
					// This is a target_component
					String ref_string = other_element.getAttribute("ref");
					String[] ref_tokens = ref_string.split(" ");
					String token = ref_tokens[ref_tokens.length - 1].trim();
					if (token.length() > 0 && !token.equals(".")
							&& !token.startsWith("@")) {
						constraint_tokens.add(token);
					}
					// This is a key_component
					String name_string = other_element.getAttribute("name");
					String[] name_tokens = name_string.split(" ");
					token = name_tokens[name_tokens.length - 1].trim();
					if (token.length() > 0 && !token.equals(".")
							&& !token.startsWith("@")) {
						constraint_tokens.add(token);
					}
				}
			}
			// Check whether the element type is other than xs:string
			if (other_element.hasAttribute("type")) {
				String type_string = other_element.getAttribute("type");
				// Any declared type other than xs:string adds the element name, with no step
				// filtering.
				if (!type_string.equals("xs:string")) {
					// This is a key_component
					constraint_tokens.add(other_element.getAttribute("name"));
				}
			}
		}
		return new Vector<String>(constraint_tokens);
	}

	
	// This method returns a vector of node name sets, one per document level.
	// The ith element of the vector contains a set of tokens appearing in the 
	// nodes at level i of the input document
	private static Vector<Set<String>> GetAllPath(Document input_document, 
			      Vector<String> xpath_queries) {
		try {
			Vector<Set<String>> all_path_nodes = new Vector<Set<String>>();
			// For all the xpath queries
			for (int i = 0; i < xpath_queries.size(); i++) {
				Vector<String> path_nodes = new Vector<String>();
				String xpath_query = xpath_queries.get(i);
				// Only the first element with this name is walked, so a name that occurs at
				// several depths contributes just one path.
				NodeList nl = input_document.getElementsByTagName(xpath_query);
				// Get the first node from the NodeList object; a name that the document doesn't
				// hold adds no path.
				Node tmp_node = nl.item(0);
				if (tmp_node == null) {
					continue;
				}
				Node par_node = null;
				// Names are gathered leaf first, up to and including the document element. The
				// walk stops once the parent is the Document node, whose name is not recorded.
				do {
					// Add the node name to the vector
					path_nodes.add(tmp_node.getNodeName());
					// Get the parent node
					if (tmp_node.getNodeType() == Node.ATTRIBUTE_NODE){
						par_node = ((Attr) tmp_node).getOwnerElement();
					}
					else{
						par_node = tmp_node.getParentNode();
					}
					tmp_node = par_node;
				} while (par_node.getNodeType() != Node.DOCUMENT_NODE);
				// For the first xpath query, add the same elements from the
				// path_elements to all_path_elements, with reversed order
				if (i==0){
					// Reversing puts the document element at index 0, so index i is depth i. For
					// example, the path item, journal, root becomes [{root}, {journal}, {item}].
					for (int j = path_nodes.size() - 1; j >= 0; j--) {
						Set<String> new_set = new HashSet<String>();
						new_set.add(path_nodes.get(j));
						all_path_nodes.add(new_set);
					}
				}
				// For the rest of xpath queries, compare all the tokens
				else{
					// Keep track of the current level
					int current_level = 0;
					// For all the elements in path_elements, from the end to 
					// the beginning
					for (int j = path_nodes.size() - 1; j >= 0; j--) {
						// If there is an element for a specific level of the 
						// schema, simply put the new element there
						if (current_level < all_path_nodes.size()){
							Set<String> tmp_path_nodes = all_path_nodes
									.get(current_level);
							// Paths of different lengths merge by depth: a name joins the set for
							// its own depth, and a longer path extends the vector with new
							// single-name sets.
							tmp_path_nodes.add(path_nodes.get(j));
						}
						else{// else if there is no element for the current 
							// level of the schema, add a new set
							Set<String> new_set = new HashSet<String>();
							new_set.add(path_nodes.get(j));
							all_path_nodes.add(new_set);
						}
						current_level++;
					}
				}
			}
			return all_path_nodes;
		} catch (Exception e) {
			// Any failure lands here and makes the method return null.
			e.printStackTrace();
		}
		return null;
	}
	
	
	// This method is used to filter the input document, keeping only
	// the nodes whose names occur in the set for their level
	private static void ReduceDocument(Vector<Set<String>> path_nodes, 
			                           int node_level, int max_level, 
			                           Node node) {
		// End of recursion
		if (node_level >= max_level) {
			// max_level is the number of sets, so nodes deeper than the last set are kept
			// untouched, and with fewer than two sets the whole document is kept.
			return;
		}
		NodeList nl = node.getChildNodes();
		// To avoid remove child nodes while looping them, I use a vector to 
		// temporally store the nodes.
		Vector<Node> remove_nodes = new Vector<Node>();
		// Loop through all the children nodes and either remove it or
		// recursively iterate over it
		for (int i = 0; i < nl.getLength(); i++) {
			Node tmp_node = nl.item(i);
			// Text nodes are never removed at any level. Comments and other non-element nodes are
			// removed unless their node name is in the set for this level.
			if (tmp_node.getNodeType() != Node.TEXT_NODE
					&& !path_nodes.get(node_level).contains(
							tmp_node.getNodeName())) {
				remove_nodes.add(tmp_node);
			} else {
				// Kept children, text nodes included, are filtered one level deeper.
				ReduceDocument(path_nodes, node_level + 1, max_level, tmp_node);
			}
		}
		// Remove the nodes not occurred in the temporal constraint
		for (int i = 0; i < remove_nodes.size(); i++) {
			node.removeChild(remove_nodes.get(i));
		}
	}

	
	// This method filters the input document in place and returns
	// its root node
	private static Node FilterDocument(Vector<Set<String>> path_nodes, 
			                           Document input_document){
		// Get the document root node
		Node root = input_document.getDocumentElement();
		int num_nodes = path_nodes.size();
		// The root is level 0 and is never checked itself; its children are matched against
		// path_nodes.get(1). With three sets, the root's children and grandchildren are filtered
		// and anything below them is kept.
		int node_level = 1;
		ReduceDocument(path_nodes, node_level, num_nodes, root);
		// Return the filtered root
		return root;
	}

}
