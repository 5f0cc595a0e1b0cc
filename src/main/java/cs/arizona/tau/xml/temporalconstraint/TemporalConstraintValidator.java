/*
 * Checks a temporal XML document against the non-sequenced constraints declared in the logical
 * annotation of its temporal schema. The constructor loads the schema and its annotation, converts
 * the input into the internal temporal form using a default physical annotation, and records the
 * root's begin/end as the default applicability. PerformValidation must call ExtractConstraint
 * first. ExtractConstraint walks the annotation through ExtractConstraints to fill
 * constraint_map_, keyed by constraint tag name. PerformValidation then runs the sequenced check
 * followed by the identity, cardinality, transition and referential checks, which read that map.
 * GetCandidateNodes and ConvertConventionalIdentifier are static helpers: one resolves XPath
 * values over the RepItem/Version structure, the other resolves named xs:unique, xs:key or
 * xs:keyref definitions.
 */
package cs.arizona.tau.xml.temporalconstraint;

import cs.arizona.tau.docs.ConstantSchemaTemporalDocument;
import cs.arizona.tau.docs.TemporalSchema;
import cs.arizona.tau.xml.Common;
import cs.arizona.tau.xml.LogicalAnnotationValidator;
import cs.arizona.tau.xml.PhysicalAnnotationValidator;
import cs.arizona.util.ConventionalParser;
import cs.arizona.util.TargetIdentifier;
import cs.arizona.util.TauLogger;
import cs.arizona.util.ValidatorProperties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemporalConstraintValidator
{
	/**
	 * Holds the internal temporal form built by ConstantSchemaTemporalDocument, not the document
	 * passed to the constructor; every Check call made by PerformValidation runs against it.
	 */
	private Document temporal_doc_;
	private Document annotation_doc_;
	private Document schema_doc_;
	/**
	 * Null until ExtractConstraint runs; then maps each constraint tag name (the constants below)
	 * to the constraints found for it, possibly an empty vector.
	 */
	private HashMap<String, Vector<Constraint>> constraint_map_;
	/**
	 * Taken from the begin and end attributes of the converted document's root; used by any
	 * constraint that has no applicability element of its own.
	 */
	private Applicability default_applicability_;
	
	/**
	 * Each constant is both the annotation element name that ExtractConstraints matches against
	 * and the key under which constraint_map_ stores that kind.
	 */
	public static String NONSEQKEY = "nonSeqKey";
	public static String NONSEQUNIQUE = "nonSeqUnique";
	public static String UNIQUENULLRESTRICTED = "uniqueNullRestricted";
	public static String SEQCARDINALITY = "seqCardinality";
	public static String NONSEQCARDINALITY = "nonSeqCardinality";
	public static String TRANSITION = "transitionConstraint";
	public static String NONSEQKEYREF = "nonSeqKeyref";
	
	/**
	 * Order matters here. The conventional schema must be loaded before TargetIdentifier is built,
	 * and TargetIdentifier feeds the default annotation, both annotation validators and the
	 * conversion. The root attributes are read only after conversion, so they come from the
	 * internal form.
	 */
	public TemporalConstraintValidator(Document temporal_doc, String temporal_schema_name)
	{
		ValidatorProperties vp = ValidatorProperties.getInstance();
		ConventionalParser cp = ConventionalParser.getInstance();
		TemporalSchema ts = new TemporalSchema(vp, cp, temporal_schema_name);
		annotation_doc_ = ts.getAnnotationDoc();
		schema_doc_ = ts.getConventionalSchemaDoc();
		TargetIdentifier ti = new TargetIdentifier(schema_doc_);
		//create default physical annotation
		Document defaultAnnotationDoc = Common.createDefaultAnnotationDoc(cp, Common.getTopLevelSchemaElementName(ti));
		LogicalAnnotationValidator lav = new LogicalAnnotationValidator(annotation_doc_, schema_doc_, ti, true);
		PhysicalAnnotationValidator defaultPav = new PhysicalAnnotationValidator(defaultAnnotationDoc, schema_doc_, ti, true);
		ConstantSchemaTemporalDocument internal_temporal_document = new ConstantSchemaTemporalDocument(ti, lav, defaultPav, temporal_doc);
		temporal_doc_ = internal_temporal_document.getInternalTemporalDocument();
		Element root_element = temporal_doc_.getDocumentElement();
		// getAttribute returns an empty string when begin or end is absent, so the default
		// applicability may hold empty bounds.
		default_applicability_ = new Applicability(root_element.getAttribute("begin"), root_element.getAttribute("end"));
	}
	
	public Document GetTemporalDocument()
	{
		return temporal_doc_;
	}
	
	public Document GetAnnotationDocument()
	{
		return annotation_doc_;
	}
	
	public Document GetSchemaDocument()
	{
		return schema_doc_;
	}
	
	/**
	 * Rebuilds constraint_map_ from scratch on every call, so a second call replaces earlier
	 * results rather than merging with them. Each kind is extracted by its own full walk of the
	 * annotation, and each kind gets a map entry even when none is declared.
	 */
	public void ExtractConstraint(Document annotation_doc)
	{
		constraint_map_ = new HashMap<String, Vector<Constraint>>();
		Element annotation_root = annotation_doc.getDocumentElement();
		/** Extract Identity Constraints */
		Vector<Constraint> nonseqkey_fields = new Vector<Constraint>();
		Vector<Constraint> nonsequnique_fields = new Vector<Constraint>();
		Vector<Constraint> uniquenullrestricted_fields = new Vector<Constraint>();
		Vector<Constraint> seqidentity_fields = new Vector<Constraint>();
		
		/** Extract Cardinality Constraints */
		Vector<Constraint> seqcard_fields = new Vector<Constraint>();
		Vector<Constraint> nonseqcard_fields = new Vector<Constraint>();
		
		/** Extract Transition Constraints */
		Vector<Constraint> transition_fields = new Vector<Constraint>();
		
		/** Extract NonSeqKeyRef Constraints */
		Vector<Constraint> nonseqkeyref_fields = new Vector<Constraint>();
		Vector<Constraint> keyref_fields = new Vector<Constraint>();
		
		ExtractConstraints(annotation_root, NONSEQKEY, nonseqkey_fields);
		constraint_map_.put(NONSEQKEY, nonseqkey_fields);
		ExtractConstraints(annotation_root, NONSEQUNIQUE, nonsequnique_fields);
		constraint_map_.put(NONSEQUNIQUE, nonsequnique_fields);
		ExtractConstraints(annotation_root, UNIQUENULLRESTRICTED, uniquenullrestricted_fields);
		constraint_map_.put(UNIQUENULLRESTRICTED, uniquenullrestricted_fields);
		
		ExtractConstraints(annotation_root, NONSEQKEYREF, nonseqkeyref_fields);
		constraint_map_.put(NONSEQKEYREF, nonseqkeyref_fields);
		
		ExtractConstraints(annotation_root, SEQCARDINALITY, seqcard_fields);
		constraint_map_.put(SEQCARDINALITY, seqcard_fields);
		ExtractConstraints(annotation_root, NONSEQCARDINALITY, nonseqcard_fields);
		constraint_map_.put(NONSEQCARDINALITY, nonseqcard_fields);
		
		ExtractConstraints(annotation_root, TRANSITION, transition_fields);
		constraint_map_.put(TRANSITION, transition_fields);
		
		// The listing is for diagnostics only; the line of stars goes to standard output, while
		// every other line goes through TauLogger.
		TauLogger.logger.info("All Constraints");
		System.out.println("*********************************");
		TauLogger.logger.info("<nonseqkey>");
		for (Constraint s: nonseqkey_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("<nonsequnique>");
		for (Constraint s: nonsequnique_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("<uniquenullrestricted>");
		for (Constraint s: uniquenullrestricted_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("<seqidentity>");
		for (Constraint s: seqidentity_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("<keyref>");
		for (Constraint s: keyref_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("<nonseqkeyref>");
		for (Constraint s: nonseqkeyref_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("<seqcardinality>");
		for (Constraint s: seqcard_fields)
		{
			// The cast holds because ExtractConstraints builds only CardinalityConstraint objects
			// for the two cardinality tags.
			TauLogger.logger.info(s.toString() + " -- " + ((CardinalityConstraint) s).getMaxOccur());
		}
		TauLogger.logger.info("<nonseqcardinality>");
		for (Constraint s: nonseqcard_fields)
		{
			TauLogger.logger.info(s.toString() + " -- " + ((CardinalityConstraint) s).getMaxOccur());
		}
		TauLogger.logger.info("<transition>");
		for (Constraint s: transition_fields)
		{
			TauLogger.logger.info(s.toString());
		}
		TauLogger.logger.info("*********************************");
	}
	
	//identifier 0 -- unique, 1 -- key, 2 -- keyref
	public static Vector<String> ConvertConventionalIdentifier(String conv_id_name, Document schema_doc)
	{
		// Resolves a schema identity constraint by name into [selector xpath, field xpath], plus
		// the refer value as a third entry when the definition is an xs:keyref. Kinds are searched
		// in the order xs:unique, xs:key, xs:keyref, and the search stops at the first kind with
		// any match. The name must then match exactly one definition, otherwise null is returned.
		// Tags are matched by their literal qualified name, so the schema must use the xs prefix.
		Vector<String> ret_vec = new Vector<String>();
		int identifier = -1;
		try
		{
			NodeList identity_defs = schema_doc.getElementsByTagName("xs:unique");
			Vector<Node> def_vec = new Vector<Node>();
			for (int i = 0; i < identity_defs.getLength(); i++)
			{
				Node tmp_node = identity_defs.item(i);
				if (((Element) tmp_node).getAttribute("name").equals(conv_id_name))
				{
					def_vec.add(tmp_node);
				}
				// Once any xs:unique matches, the key and keyref searches are skipped. For
				// example, two xs:unique elements with the name yield null even if one xs:key of
				// that name also exists.
				if (def_vec.size() > 0)
				{
					identifier = 0;
				}
			}
			if (def_vec.size() == 0)
			{
				identity_defs = schema_doc.getElementsByTagName("xs:key");
				def_vec = new Vector<Node>();
				for (int i = 0; i < identity_defs.getLength(); i++)
				{
					Node tmp_node = identity_defs.item(i);
					if (((Element) tmp_node).getAttribute("name").equals(conv_id_name))
					{
						def_vec.add(tmp_node);
					}
				}
				if (def_vec.size() > 0)
				{
					identifier = 1;
				}
			}
			if (def_vec.size() == 0)
			{
				identity_defs = schema_doc.getElementsByTagName("xs:keyref");
				def_vec = new Vector<Node>();
				for (int i = 0; i < identity_defs.getLength(); i++)
				{
					Node tmp_node = identity_defs.item(i);
					if (((Element) tmp_node).getAttribute("name").equals(conv_id_name))
					{
						def_vec.add(tmp_node);
					}
				}
				if (def_vec.size() > 0)
				{
					identifier = 2;
				}
			}
			
			// Example: a name declared once as xs:key gives identifier 1 and a two-entry result;
			// the same name declared twice under xs:key gives size 2 here and returns null.
			if (def_vec.size() != 1)
			{
				System.err.println("conventionalIdetifier " + conv_id_name + " not found or not uniquely declared. Def found " + def_vec.size());
				return null;
			}
			Element def_element = (Element) def_vec.get(0);
			// Only the first selector and first field are read. A missing selector or field makes
			// item(0) null, and the resulting exception is turned into null by the catch below.
			ret_vec.add(((Element) def_element.getElementsByTagName("xs:selector").item(0)).getAttribute("xpath"));
			ret_vec.add(((Element) def_element.getElementsByTagName("xs:field").item(0)).getAttribute("xpath"));
			if (identifier == 2)
			{
				ret_vec.add(def_element.getAttribute("refer"));
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return ret_vec;
	}

	/**
	 * Descends through element children until it reaches an element named logical, then collects
	 * every constraint tagged target into results and descends no further from that logical
	 * element. Each constraint element inside it, at any depth, supplies the item target and the
	 * path of the first field in its itemIdentifier. Each direct child tagged target becomes one
	 * Constraint whose subtype depends on target. An unresolvable conventional name ends the
	 * program with status 3; a keyref with neither conventionalConstraint nor refer ends it with
	 * status 4.
	 */
	public void ExtractConstraints(Element anno_root, String target, 
			Vector<Constraint> results)
	{
		NodeList defined_items = null;
		String item_target = null;
		if (anno_root.getNodeName().equals("logical") && anno_root.getNodeType() == Node.ELEMENT_NODE)
		{
			defined_items = anno_root.getElementsByTagName("constraint");
			for (int i = 0; i < defined_items.getLength(); i++)
			{
				String item_identifier = null;
				Element item_node = (Element) defined_items.item(i);
				item_target = item_node.getAttribute("target");
				NodeList item_children = item_node.getChildNodes();
				for (int j = 0; j < item_children.getLength(); j++)
				{
					Node item_child_node = item_children.item(j);
					// If several itemIdentifier children exist, the last one's path wins; with
					// none, item_identifier stays null for that constraint.
					if (item_child_node.getNodeName().equals("itemIdentifier") && item_child_node.getNodeType() == Node.ELEMENT_NODE)
					{
						item_identifier = ((Element) ((Element) item_child_node).getElementsByTagName("field").item(0)).getAttribute("path");
					}
				}
				for (int j = 0; j < item_children.getLength(); j++)
				{
					Node root = item_children.item(j);
					if (root.getNodeName().equals(target) && root.getNodeType() == Node.ELEMENT_NODE)
					{
						String name = ((Element) root).getAttribute("name");
						String dimension = ((Element) root).getAttribute("dimension");
						// getAttribute gives an empty string for a missing attribute, so an absent
						// dimension defaults to validTime.
						if (dimension == null || dimension.equals(""))
						{
							dimension = "validTime";
						}
						
						/** Get Selector and Field */
						String selector = null;
						// getElementsByTagName searches all descendants, so the first selector in
						// document order is used; without one, selector stays null.
						Element selector_element = (Element) 
							((Element) root).getElementsByTagName("selector").item(0);
						if (selector_element != null)
						{
							selector = selector_element.getAttribute("xpath");
						}
						String field = null;
						Element field_element = (Element) 
							((Element) root).getElementsByTagName("field").item(0);
						if (field_element != null)
						{
							field = field_element.getAttribute("xpath");
						}
						
						/** Get Evaluation Window */
						String evaluation_window_attr = ((Element) root).getAttribute("evaluationWindow");
						// -1 marks an unset window; a non-numeric value throws
						// NumberFormatException, which nothing in this method catches.
						int evaluation_window = -1;
						if (evaluation_window_attr != null && !evaluation_window_attr.equals(""))
						{
							evaluation_window = Integer.parseInt(evaluation_window_attr);
						}
						
						/** Get Slide Size */
						String slide_size_attr = ((Element) root).getAttribute("slideSize");
						int slide_size = 1;	// set to default value
						if (slide_size_attr != null && !slide_size_attr.equals(""))
						{
							slide_size = Integer.parseInt(slide_size_attr);
						}
						
						/** Get Applicability */
						Applicability applicability = null;
						Element app_element = (Element) 
							((Element) root).getElementsByTagName("applicability").item(0);
						// A constraint's own applicability replaces the document-wide default;
						// every constraint lacking one shares the same default object from the
						// constructor.
						if (app_element != null)
						{
							applicability = new Applicability(app_element.getAttribute("begin"), app_element.getAttribute("end"));
						}
						else
						{
							applicability = default_applicability_;
						}
						
						Constraint new_constraint = null;
						/** Construct New Constraint Object */
						if (target.equals(NONSEQUNIQUE) || target.equals(NONSEQKEY) || target.equals(UNIQUENULLRESTRICTED))
						{
							/** Get Scope */
							String scope = ((Element) root).getAttribute("scope");
							
							/** Get nullCountMin */
							int null_count_min = -1;
							// -1 means no bound was given, for both nullCountMin and nullCountMax.
							String null_cnt_min_attr = ((Element) root).getAttribute("nullCountMin");
							if (null_cnt_min_attr != null && !null_cnt_min_attr.equals(""))
							{
								null_count_min = Integer.parseInt(null_cnt_min_attr);
							}
							
							/** Get nullCountMax */
							int null_count_max = -1;
							String null_cnt_max_attr = ((Element) root).getAttribute("nullCountMax");
							if (null_cnt_max_attr != null && !null_cnt_max_attr.equals(""))
							{
								null_count_max = Integer.parseInt(null_cnt_max_attr);
							}
							
							/** Get conventionalIdentifier */
							String conventional_identifier = ((Element) root).getAttribute("conventionalIdentifier");
							// A conventionalIdentifier overrides any selector and field written in
							// the annotation with those of the named schema definition; an empty
							// attribute is set to null before construction.
							if (conventional_identifier != null && !conventional_identifier.equals(""))
							{
								Vector<String> selector_field = ConvertConventionalIdentifier(conventional_identifier, schema_doc_);
								if (selector_field == null)
								{
									// System.exit terminates the JVM, so the get calls below are
									// never reached with a null vector.
									System.exit(3);
								}
								selector = selector_field.get(0);
								field = selector_field.get(1);
							}
							else
							{
								conventional_identifier = null;
							}
								
							/** Construct New Constraint Object */
							new_constraint = new IdentityConstraint(name, item_target, item_identifier, dimension, 
									selector, field, evaluation_window, slide_size, applicability,
									scope, conventional_identifier, null_count_min, null_count_max);
						}
						else if (target.equals(SEQCARDINALITY) || target.equals(NONSEQCARDINALITY))
						{
							/** Get maxOccur */
							String maxoccur_attr = ((Element) root).getAttribute("maxOccurs");
							// -1 marks an unset bound, for both maxOccurs and minOccurs.
							int max_occur = -1;	// set to default
							if (maxoccur_attr != null && !maxoccur_attr.equals(""))
							{
								max_occur = Integer.parseInt(maxoccur_attr);
							}
							
							/** Get minOccur */
							String minoccur_attr = ((Element) root).getAttribute("minOccurs");
							int min_occur = -1;	// set to default
							if (minoccur_attr != null && !minoccur_attr.equals(""))
							{
								min_occur = Integer.parseInt(minoccur_attr);
							}
							
							/** Get Group by */
							NodeList grp_node = ((Element) root).getElementsByTagName("group");
							String group = null;
							// Only the first group element's xpath is used; without one, group
							// stays null.
							if (grp_node != null && grp_node.getLength() > 0)
							{
								group = ((Element) grp_node.item(0)).getAttribute("xpath");
							}
							
							/** Get newOnly */
							String new_only_attr = ((Element) root).getAttribute("newOnly");
							boolean new_only = false;	//set to default
							// Only the exact string true enables newOnly; values such as TRUE or 1
							// leave it false.
							if (new_only_attr != null && new_only_attr.equals("true"))
							{
								new_only = true;
							}
							
							/** Construct New Constraint Object */
							new_constraint = new CardinalityConstraint(name, item_target, item_identifier, dimension, 
									selector, field, group, evaluation_window, slide_size, applicability,
									new_only, max_occur, min_occur);
						}
						else if (target.equals(TRANSITION))
						{
							/** Get ValueEvolution */
							NodeList ve_node = ((Element) root).getElementsByTagName("valueEvolution");
							// A valueEvolution element takes precedence: the direction of its
							// first occurrence is used, and any valuePair elements are then
							// ignored.
							if (ve_node != null && ve_node.getLength() > 0)
							{
								String direction = ((Element) ve_node.item(0)).getAttribute("direction");
								/** Construct New Constraint Object */
								new_constraint = new TransitionConstraint(name, item_target, item_identifier, dimension, 
										selector, field, evaluation_window, slide_size, applicability, direction);
							}
							else
							{
								/** Get ValuePairs*/
								NodeList vp_nodes = ((Element) root).getElementsByTagName("valuePair");
								Vector<ValuePair> value_pairs = new Vector<ValuePair>();
								// Each valuePair is expected to have old and new children; the
								// text of the first of each forms one ValuePair, and pairs are
								// kept in document order.
								for (int k = 0; k < vp_nodes.getLength(); k++)
								{
									Element tmp_element = (Element) vp_nodes.item(k);
									ValuePair new_vp = new ValuePair(
											tmp_element.getElementsByTagName("old").item(0).getTextContent(),
											tmp_element.getElementsByTagName("new").item(0).getTextContent()
											);
									value_pairs.add(new_vp);
								}
								/** Construct New Constraint Object */
								new_constraint = new TransitionConstraint(name, item_target, item_identifier, dimension, 
										selector, field, evaluation_window, slide_size, applicability, value_pairs);
								
							}
						}
						else if (target.equals(NONSEQKEYREF))
						{
							String ref_selector = null;
							String ref_field = null;
							
							/** Get refer */
							String refer = ((Element) root).getAttribute("refer");
							/** Get conventionalConstraint */
							String conventional_constraint = ((Element) root).getAttribute("conventionalConstraint");
							// With conventionalConstraint, the named schema definition supplies
							// selector and field, and its third entry (the refer of an xs:keyref)
							// is resolved again for the referenced selector and field. The
							// annotation's refer attribute is stored as given.
							if (conventional_constraint != null && !conventional_constraint.equals(""))
							{
								/** Use the conventionalConstraint for selector, field and the referenced selector and field */
								Vector<String> selector_field = ConvertConventionalIdentifier(conventional_constraint, schema_doc_);
								if (selector_field == null)
								{
									System.exit(3);
								}
								selector = selector_field.get(0);
								field = selector_field.get(1);
								String tmp_ref = selector_field.get(2);
								Vector<String> ref_selector_field = ConvertConventionalIdentifier(tmp_ref, schema_doc_);
								if (ref_selector_field == null)
								{
									System.exit(3);
								}
								ref_selector = ref_selector_field.get(0);
								ref_field = ref_selector_field.get(1);
							}
							else
							{
								conventional_constraint = null;
								// Without conventionalConstraint, the annotation's selector and
								// field are kept, and refer must name a schema definition whose
								// selector and field become the referenced ones.
								if (refer == null || refer.equals(""))
								{
									System.err.println("nonseqkeyref definition of " + name + "doesn't have " +
											"conventionalIdentifier and refer");
									System.exit(4);
								}
								Vector<String> selector_field = ConvertConventionalIdentifier(refer, schema_doc_);
								if (selector_field == null)
								{
									System.exit(3);
								}
								ref_selector = selector_field.get(0);
								ref_field = selector_field.get(1);
							}
							
							new_constraint = new ReferentialIntegrityConstraint(name, item_target, item_identifier, dimension, 
									selector, field, evaluation_window, slide_size, applicability,
									conventional_constraint, refer, ref_selector, ref_field);
						}
						
						results.add(new_constraint);
					}
				}
			}
			
			// Returning here stops any further descent beneath this logical element.
			return;
		}
		
		// Not yet at logical: recurse into element children only, skipping text and comment nodes.
		NodeList child_nodes = anno_root.getChildNodes();
		for (int i = 0; i < child_nodes.getLength(); i++)
		{
			Node temp_node = child_nodes.item(i);
			if (temp_node.getNodeType() == Node.ELEMENT_NODE)
			{
				ExtractConstraints((Element) temp_node, target, results);
			}
		}
	}
	
	public static String PrepareXPathString(String selector, String field)
	{
		if (selector == null || selector.equals(""))
		{
			return field;
		}
		return selector + "/" + field;
	}
	
	/** 
	 * Construct an XPath query and return the candidate values.
	 * Without a target, the values of the nodes matched by xpath_query are returned.
	 * With a target, each result is a string of Key + "@@@" + Value, restricted to
	 * versions that intersect the given applicability (if any).
	 * @param temporal_doc
	 * @param xpath_query
	 * @param target
	 * @param identifier
	 * @param applicability
	 * @return the candidate values, or null if the XPath query fails
	 */
	public static Vector<String> GetCandidateNodes(Document temporal_doc, String xpath_query, String target, String identifier, Applicability applicability)
	{
		// There are three modes. With no target, the query runs as written. With only a target,
		// values are grouped per RepItem and keyed by an ordinal. With a target and an identifier,
		// they are keyed by each item's identifier value. Values are attribute values or element
		// text; other node types are skipped in the first mode and fall into the invalid-node
		// branch of the upward walk in the grouped modes.
		Vector<String> result_nodes = new Vector<String>();
		/*
		 * When xpath_query is ".", we simply return root
		 */
		if (xpath_query.equals("."))
		{
			// Returns a single entry taken from the root element's node value, without evaluating
			// any XPath.
			result_nodes.add(temporal_doc.getDocumentElement().getNodeValue());
			return result_nodes;
		}
		
		try
		{
			if (target == null)
			{
				XPath query_xpath = XPathFactory.newInstance().newXPath();
				XPathExpression expr_query = query_xpath.compile(xpath_query);
				NodeList all_nodes = (NodeList) expr_query.evaluate(temporal_doc, XPathConstants.NODESET);
				for (int i = 0; i < all_nodes.getLength(); i++)
				{
					Node tmp_node = all_nodes.item(i);
					if (tmp_node.getNodeType() == Node.ATTRIBUTE_NODE)
					{
						result_nodes.add(tmp_node.getNodeValue());
					}
					else if (tmp_node.getNodeType() == Node.ELEMENT_NODE)
					{
						result_nodes.add(tmp_node.getTextContent());
					}
				}
			}
			else
			{
				if (identifier == null)
				{
					/** Select all RepItem*/
					String all_id_query = "//" + target + "_RepItem";
						
					// Every element named target_RepItem gets an entry up front, so a RepItem with
					// no matching values still takes an ordinal below.
					XPath all_id_xpath = XPathFactory.newInstance().newXPath();
					XPathExpression expr_all_ids = all_id_xpath.compile(all_id_query);
					NodeList all_id_nodes = (NodeList) expr_all_ids.evaluate(temporal_doc, XPathConstants.NODESET);
					Map<Node, Vector<String>> id_node_map = new HashMap<Node, Vector<String>>();
					for (int i = 0; i < all_id_nodes.getLength(); i++)
					{
						id_node_map.put(all_id_nodes.item(i), new Vector<String>());
					}
					
					/** Select all items*/
					String all_item_query = "//" + target + "/" + xpath_query;
					
					// The query is applied relative to every target element. Example: target emp
					// and query @salary give //emp/@salary.
					XPath all_item_xpath = XPathFactory.newInstance().newXPath();
					XPathExpression expr_all_items = all_item_xpath.compile(all_item_query);
					NodeList all_item_nodes = (NodeList) expr_all_items.evaluate(temporal_doc, XPathConstants.NODESET);
					for (int i = 0; i < all_item_nodes.getLength(); i++)
					{
						Node can_node = all_item_nodes.item(i);
						Node tmp_can_node = can_node;
						String value = "";
						if (can_node.getNodeType() == Node.ATTRIBUTE_NODE)
						{
							value = can_node.getNodeValue();
						}
						else if (can_node.getNodeType() == Node.ELEMENT_NODE)
						{
							value = can_node.getTextContent();
						}
						Node par_node = null;
						String start_time = null;
						String end_time = null;
						// Walks from the matched node up to the document root. Each Version
						// ancestor sets start and end, so the times checked at the RepItem come
						// from the Version closest below it. Reaching target_RepItem files the
						// value under that RepItem. The walk continues past the RepItem and ends
						// by break at the Document node.
						do
						{
							if (tmp_can_node.getNodeType() == Node.ELEMENT_NODE)
							{
								par_node = tmp_can_node.getParentNode();
							}
							else if (tmp_can_node.getNodeType() == Node.ATTRIBUTE_NODE)
							{
								par_node = ((Attr) tmp_can_node).getOwnerElement();
							}
							else if (tmp_can_node.getNodeType() == Node.DOCUMENT_NODE)
							{
								//reached the document root
								break;
							}
							else
							{
								//this case never happens
								System.err.println("Invalid type of node.");
								System.exit(1);
							}
							if (par_node.getNodeName().endsWith("_Version"))
							{
								start_time = ((Element) par_node).getAttribute("begin");
								end_time = ((Element) par_node).getAttribute("end");
							}
							else if (par_node.getNodeName().equals(target + "_RepItem"))
							{
								/*
								 * Identify the applicable REPItem
								 */
								if (applicability != null)
								{
									// If no Version ancestor was met, start and end are still
									// null: the message is printed and IsIntersect is still called
									// with null bounds.
									if (start_time == null || end_time == null)
									{
										//this shouldn't happen
										System.err.println("start time or end time is invalid when applicability is present");
									}
									// Only values whose version interval intersects the requested
									// applicability are kept; in the branch without an
									// applicability, every value is kept.
									if (applicability.IsIntersect(start_time, end_time))
									{
										Vector<String> values = id_node_map.get(par_node);
										if (values == null)
										{
											//this shouldn't happen
											System.err.println("Serious problem: parent node is not a valid repitem");
											System.exit(1);
										}
										values.add(value);
									}
								}
								else
								{
									Vector<String> values = id_node_map.get(par_node);
									if (values == null)
									{
										//this shouldn't happen
										System.err.println("Serious problem: parent node is not a valid repitem");
										System.exit(1);
									}
									values.add(value);
								}
							}
							tmp_can_node = par_node;
						} while(par_node != null);
						if (par_node == null)
						{
							//this shouldn't happen
							System.err.println("Can't ever identify the timestamp");
							System.exit(2);
						}
					}
					Set<Node> key_nodes = id_node_map.keySet();
					// Keys are ordinals assigned in HashMap iteration order, not document order.
					// Example: RepItems holding [a, b], [] and [c] in that iteration order give
					// 0@@@a, 0@@@b and 2@@@c.
					int num_keys = 0;
					for (Node n : key_nodes)
					{
						Vector<String> tmp_values = id_node_map.get(n);
						if (tmp_values == null)
						{
							System.err.println("Can't fetch proper result for node");
							System.exit(1);
						}
						for (String value: tmp_values)
						{
							result_nodes.add(num_keys + "@@@" + value);
						}
						num_keys++;
					}
				}
				else
				{
					/** Select all RepItem*/
					String all_ids_query = "//" + target + "_RepItem";
					// Two passes follow. First, identifier nodes register an entry under their
					// RepItem for each enclosing target element and record its key value. Then
					// result nodes are filed under the same RepItem and target element.
					XPath all_ids_xpath = XPathFactory.newInstance().newXPath();
					XPathExpression expr_all_ids = all_ids_xpath.compile(all_ids_query);
					NodeList all_ids_nodes = (NodeList) expr_all_ids.evaluate(temporal_doc, XPathConstants.NODESET);
					// RepItem and key nodes are keyed by the decimal string of their hashCode. The
					// same string form is used in all three maps so lookups line up. Each inner
					// map keeps insertion order, so keys are visited in the document order of their
					// identifiers and an item's values come in the order of its versions.
					Map<String, Map<String, Vector<String>>> repitem_result_map = new HashMap<String, Map<String, Vector<String>>>(); 
					for (int i = 0; i < all_ids_nodes.getLength(); i++)
					{
						repitem_result_map.put(all_ids_nodes.item(i).hashCode() + "", new LinkedHashMap<String, Vector<String>>());
					}
					
					/** Identify the valid item identifiers(e.g. primary key) all identifiers should exist*/
					XPath identifier_xpath = XPathFactory.newInstance().newXPath();
					// Example: target emp and identifier @id give //emp/@id.
					XPathExpression expr_identifier = identifier_xpath.compile("//" + target + "/" + identifier);
					NodeList identifier_nodes = (NodeList) expr_identifier.evaluate(temporal_doc, XPathConstants.NODESET);
					/*
					 * Map keynode to it's value
					 */
					Map<String, String> keynode_value_map = new HashMap<String, String>();
					for (int i = 0; i < identifier_nodes.getLength(); i++)
					{
						Node can_id_node = identifier_nodes.item(i);
						Node tmp_can_node = can_id_node;
						String key_value = "";
						Node key_node = null;
						if (can_id_node.getNodeType() == Node.ATTRIBUTE_NODE)
						{
							key_value = can_id_node.getNodeValue();
						}
						else if (can_id_node.getNodeType() == Node.ELEMENT_NODE)
						{
							key_value = can_id_node.getTextContent();
						}
						Node par_node = null;
						// This is the same upward walk as in the other mode. A target ancestor
						// becomes key_node, and at target_RepItem the pair of RepItem and key_node
						// gets an empty vector if it is new. When several target ancestors are
						// passed, the one nearest the RepItem is used, since each overwrites the
						// last.
						do
						{
							if (tmp_can_node.getNodeType() == Node.ELEMENT_NODE)
							{
								par_node = tmp_can_node.getParentNode();
							}
							else if (tmp_can_node.getNodeType() == Node.ATTRIBUTE_NODE)
							{
								par_node = ((Attr) tmp_can_node).getOwnerElement();
							}
							else if (tmp_can_node.getNodeType() == Node.DOCUMENT_NODE)
							{
								//reached the document root
								break;
							}
							else
							{
								//this case never happens
								System.err.println("Invalid type of node.");
								System.exit(1);
							}
							if (par_node.getNodeName().equals(target))
							{
								key_node = par_node;
							}
							else if (par_node.getNodeName().equals(target + "_RepItem"))
							{
								if (!repitem_result_map.containsKey(par_node.hashCode() + ""))
								{
									//this shouldn't happen
									System.err.println("Serious problem: parent node is not a valid repitem");
									System.exit(1);
								}
								/**
								 * We always map the new primary key to a vector of item values
								 */
								Map<String, Vector<String>> tmp_map = repitem_result_map.get(par_node.hashCode() + "");
								// The entry must exist before the second pass, which fetches it
								// with get and appends to it.
								if (!tmp_map.containsKey(key_node.hashCode() + ""))
								{
									tmp_map.put(key_node.hashCode() + "", new Vector<String>());
								}
								if (!keynode_value_map.containsKey(key_node.hashCode() + ""))
								{
									/**
									 * The first value seen for a primary key node is kept
									 */
									keynode_value_map.put(key_node.hashCode() + "", key_value);
								}
							}
							tmp_can_node = par_node;
						} while(par_node != null);
						if (par_node == null)
						{
							//this shouldn't happen
							System.err.println("Can't ever identify the timestamp");
							System.exit(2);
						}
					}
					
					/** Select all items*/
					//prefix the query with the target path unless it already starts with it
					XPath result_xpath = XPathFactory.newInstance().newXPath();
					String result_xpath_query = xpath_query;
					// Example: target emp with query salary becomes //emp//salary, while a query
					// already written as //emp/salary is used as given.
					if (!xpath_query.startsWith("//" + target))
					{
						result_xpath_query = "//" + target + "//" + xpath_query;
					}							
					XPathExpression expr_result = result_xpath.compile(result_xpath_query);
					NodeList all_result_nodes = (NodeList) expr_result.evaluate(temporal_doc, XPathConstants.NODESET);
					for (int i = 0; i < all_result_nodes.getLength(); i++)
					{
						Node can_node = all_result_nodes.item(i);
						Node tmp_can_node = can_node;
						String value = "";
						if (can_node.getNodeType() == Node.ATTRIBUTE_NODE)
						{
							value = can_node.getNodeValue();
						}
						else if (can_node.getNodeType() == Node.ELEMENT_NODE)
						{
							value = can_node.getTextContent();
						}
						Node par_node = null;
						String start_time = null;
						String end_time = null;
						Node key_node = null;
						// Same upward walk, recording version bounds and key_node before the
						// RepItem is reached, so the value can be filed under the RepItem and
						// target element on its path.
						do
						{
							if (tmp_can_node.getNodeType() == Node.ELEMENT_NODE)
							{
								par_node = tmp_can_node.getParentNode();
							}
							else if (tmp_can_node.getNodeType() == Node.ATTRIBUTE_NODE)
							{
								par_node = ((Attr) tmp_can_node).getOwnerElement();
							}
							else if (tmp_can_node.getNodeType() == Node.DOCUMENT_NODE)
							{
								//reached the document root
								break;
							}
							else
							{
								//this case never happens
								System.err.println("Invalid type of node.");
								System.exit(1);
							}
							if (par_node.getNodeName().endsWith("_Version"))
							{
								start_time = ((Element) par_node).getAttribute("begin");
								end_time = ((Element) par_node).getAttribute("end");
							}
							else if (par_node.getNodeName().equals(target))
							{
								key_node = par_node;
							}
							else if (par_node.getNodeName().equals(target + "_RepItem"))
							{
								if (applicability != null)
								{
									if (start_time == null || end_time == null)
									{
										//this shouldn't happen
										System.err.println("start time or end time is invalid when applicability is present");
									}
									if (applicability.IsIntersect(start_time, end_time))
									{
										Map<String, Vector<String>> target_map = repitem_result_map.get(par_node.hashCode() + "");
										if (target_map == null)
										{
											//this shouldn't happen
											System.err.println("Serious problem: parent node is not a valid repitem");
											System.exit(1);
										}
										// Relies on the identifier pass having created a vector
										// for this RepItem and key node.
										Vector<String> values = target_map.get(key_node.hashCode() + "");
										values.add(value);
									}
								}
								else
								{
									Map<String, Vector<String>> target_map = repitem_result_map.get(par_node.hashCode() + "");
									if (target_map == null)
									{
										//this shouldn't happen
										System.err.println("Serious problem: parent node is not a valid repitem");
										System.exit(1);
									}
									Vector<String> values = target_map.get(key_node.hashCode() + "");
									values.add(value);
								}					
							}
							tmp_can_node = par_node;
						} while(par_node != null);
						if (par_node == null)
						{
							//this shouldn't happen
							System.err.println("Can't ever identify the timestamp");
							System.exit(2);
						}
					}
					
					/** Return Results */
					Set<String> key_nodes = repitem_result_map.keySet();
					// Output is key value, then @@@, then item value. Example: a key node whose
					// identifier is E1 and which holds salaries 100 and 200 gives E1@@@100 and
					// E1@@@200. RepItems are visited in HashMap order; within each, keys keep the
					// order of the identifier pass. Two key nodes with equal identifier values
					// produce the same prefix.
					for (String n : key_nodes)
					{
						Map<String, Vector<String>> tmp_result_map = repitem_result_map.get(n);
						Set<String> id_nodes = tmp_result_map.keySet();
						for (String m : id_nodes)
						{
							if (!keynode_value_map.containsKey(m))
							{
								System.err.println("can't find value for key " + m);
								System.exit(1);
							}
							String key = keynode_value_map.get(m);
							Vector<String> values = tmp_result_map.get(m);
							for (String value: values)
							{
								result_nodes.add(key + "@@@" + value);
							}
						}
					}
				}
			}
		}
		catch(XPathExpressionException e)
		{
			e.printStackTrace();
			// A failing query returns null rather than an empty vector, so a caller can tell the
			// two apart.
			return null;
		}
		
		return result_nodes;
	}
	
	/**
	 * All three identity checks run before the results are combined, so one failure does not skip
	 * the others; the elapsed time is printed in seconds. Requires ExtractConstraint to have
	 * filled constraint_map_.
	 */
	protected boolean CheckIdentityConstraint(Document temporal_doc)
	{
		long start_time = System.currentTimeMillis();
		
		boolean nonseq_unique = IdentityConstraint.CheckNonSeqUnique(temporal_doc, constraint_map_.get(NONSEQUNIQUE));
		boolean nonseq_key = IdentityConstraint.CheckNonSeqKey(temporal_doc, constraint_map_.get(NONSEQKEY));
		boolean unique_null_restricted = IdentityConstraint.CheckUniqueNullRestricted(temporal_doc, constraint_map_.get(UNIQUENULLRESTRICTED));
		long end_time = System.currentTimeMillis();
		System.out.println("Checking Identity Constraints: " + ((end_time - start_time) / 1000.0) + " sec.");
		return nonseq_unique && nonseq_key && unique_null_restricted;
	}
	
	/**
	 * Checks the nonSeqCardinality entries of constraint_map_ and prints the elapsed time in
	 * seconds.
	 */
	protected boolean CheckCardinalityConstraint(Document temporal_doc)
	{
		long start_time = System.currentTimeMillis();
		boolean nonseq_val = CardinalityConstraint.CheckNonSeqCardinality(temporal_doc, constraint_map_.get(NONSEQCARDINALITY));
		long end_time = System.currentTimeMillis();
		System.out.println("Checking Cardinality Constraints: " + ((end_time - start_time) / 1000.0) + " sec.");
		return nonseq_val;
	}
	
	/**
	 * The referential check receives the schema document along with the nonSeqKeyref constraints.
	 */
	protected boolean CheckRefIntegrityConstraint(Document temporal_doc)
	{
		long start_time = System.currentTimeMillis();
		boolean ref_val = ReferentialIntegrityConstraint.CheckNonSeqKeyRef(temporal_doc, schema_doc_, constraint_map_.get(NONSEQKEYREF));
		long end_time = System.currentTimeMillis();
		System.out.println("Checking ReferentialIntegrity Constraints: " + ((end_time - start_time) / 1000.0) + " sec.");
		return ref_val;
	}
	
	/**
	 * Times the transition check over the transitionConstraint entries of constraint_map_.
	 */
	protected boolean CheckTransitionConstraint(Document temporal_doc)
	{
		long start_time = System.currentTimeMillis();
		boolean tran_val = TransitionConstraint.CheckTransitionConstraint(temporal_doc, constraint_map_.get(TRANSITION));
		long end_time = System.currentTimeMillis();
		System.out.println("Checking Datatype Constraints: " + ((end_time - start_time) / 1000.0) + " sec.");
		return tran_val;
	}
	
	/**
	 * Delegates to SequencedConstraintChecker by directory and file names rather than the
	 * in-memory documents, passing along the conventional schema document loaded in the
	 * constructor.
	 */
	public boolean CheckSequencedConstraints(String temporal_data_dir, String temporal_document_name, 
			String temporalSchema, String conventional_schema)
	{
		return (SequencedConstraintChecker.CheckSequencedConstraints(temporal_data_dir,
				temporal_document_name, temporalSchema, conventional_schema, schema_doc_));
	}
	
	public boolean PerformValidation(String temporalDataDir, String temporalDataFile,
			String temporalSchema, String conventionalSchema)
	{
		// Must come first: every check below reads constraint_map_, which is null until this call.
		ExtractConstraint(annotation_doc_);
		
		// Each result is stored before they are combined, so every check runs and reports even
		// after an earlier one fails.
		boolean seq_val = CheckSequencedConstraints(temporalDataDir, 
				temporalDataFile, temporalSchema, conventionalSchema);
		boolean identity_val = CheckIdentityConstraint(temporal_doc_);
		
		boolean cardinality_val = CheckCardinalityConstraint(temporal_doc_);
		boolean trans_val = CheckTransitionConstraint(temporal_doc_);
		boolean refkey_val = CheckRefIntegrityConstraint(temporal_doc_);
		
		return seq_val && identity_val && cardinality_val && trans_val && refkey_val;
	}
	
	/**
	 * Validates a temporal document against its temporal schema and prints valid or invalid; the
	 * exit status is 0 when it is valid, else 1.
	 */
	public static void main(String[] args)
	{
		// Exactly four arguments are required; any other count prints the usage line and exits
		// with status 1.
		if (args.length != 4)
		{
			System.err.println("Usage: TemporalConstraintValidator <temporal data dir> <temporal data file> "
					+ "<temporal schema file> <conventional schema file>");
			System.exit(1);
		}
		// The data file path is the directory, a slash and the file name; the conventional schema
		// named in args[3] is passed to the parser with it.
		Document temporal_doc = ConventionalParser.getInstance().parseDocument(args[0] + "/" + args[1], null, args[3], false);
		if (temporal_doc == null)
		{
			System.err.println("Can't read the temporal data file " + args[1] + " in " + args[0]);
			System.exit(1);
		}
		// The same arguments go both to the constructor, which loads the temporal schema, and to
		// PerformValidation, which passes them on to the sequenced check.
		TemporalConstraintValidator validator = new TemporalConstraintValidator(temporal_doc, args[2]);
		boolean valid = validator.PerformValidation(args[0], args[1], args[2], args[3]);
		System.out.println(valid ? "valid" : "invalid");
		System.exit(valid ? 0 : 1);
	}
}
