/*
 * Holds a referential-integrity constraint on a temporal document. Besides the fields passed to
 * Constraint, it stores a referenced name, a conventional constraint string, and a ref selector
 * and field rewritten into descendant XPath form. CheckNonSeqKeyRef uses those ref paths to
 * collect the key values for each applicability window. It then checks each referencing value,
 * found through the constraint's own selector and field, against those keys, and reports the first
 * miss on standard error.
 */
package cs.arizona.tau.xml.temporalconstraint;

import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;

public class ReferentialIntegrityConstraint extends Constraint {
  protected String conventional_constraint_;

  /**
   * Stays null when the constructor receives a null or empty refer.
   */
  protected String refer_;
  
  protected String ref_selector_;

  protected String ref_field_;
    
  public ReferentialIntegrityConstraint(String name,
                                    String item_target,
                                    String item_identifier, 
                                    String dimension,
                                    String selector,
                                    String field,
                                    int evaluation_window,
                                    int slide_size, 
                                    Applicability applicability,
		                                String conventional_constraint,
		                                String refer,
                                    String ref_selector,
                                    String ref_field) {
    super(name, 
          item_target,
          item_identifier,
          dimension, 
          selector, 
          field,
          evaluation_window,
          slide_size,
          applicability);
    if (refer != null && !refer.equals("")) 
      refer_ = refer;
    
    conventional_constraint_ = conventional_constraint;

    ref_selector_ = ref_selector;
    ref_field_ = ref_field;
    
    // The selector is rewritten to search descendants: ".//book" and "/book" both become "//book",
    // "." becomes the empty string, "book" becomes "//book", and a selector already starting with
    // "//" is kept as is.
    if (ref_selector_ != null) {
      if (ref_selector_.startsWith(".//")) {
        ref_selector_ = ref_selector_.substring(1, 
            ref_selector_.length());
      } else if (ref_selector_.startsWith("/") && !ref_selector_.startsWith("//")) {
        ref_selector_ =  ref_selector_.replaceFirst("/", "//");
      } else if (ref_selector_.equals(".")) {
        ref_selector_ = "";
      } else if (!ref_selector_.startsWith("//")) {
        ref_selector_ = "//" + ref_selector_;
      } else {

      }
    }
    
    // Only a single leading "/" is rewritten, so "/@id" becomes "//@id". All other field forms are
    // kept as given.
    if (ref_field_ != null) {
      if (ref_field_.startsWith("/") && !ref_field_.startsWith("//")) {
        ref_field_ =  ref_field_.replaceFirst("/", "//");
      } else if (ref_field_.equals(".")) {
      } else if (!ref_field_.startsWith("//")) {        
      } else {
      }
    }
  }
  
  public String getConventionalConstraint() {
    return conventional_constraint_;
  }
  
  public String getRefer() {
    return refer_;
  }
  
  public String getRefSelector() {
    return ref_selector_;
  }
  
  public String getRefField() {
    return ref_field_;
  }

  /**
   * Returns true when constraints is null or every referencing value in every window matches a
   * key. Returns false at the first missing key or on any exception. Each entry is cast to
   * ReferentialIntegrityConstraint, so entries of another Constraint subtype end in the catch and
   * give false.
   */
  public static boolean CheckNonSeqKeyRef(Document temporal_doc, 
                                          Document schema_doc,
                                          Vector<Constraint> constraints) {
    
    if (constraints == null) {
      // no nonSeqKeyRef constraints to check.
      return true;
    }

    // loop over all ref locations and lookup the key.
    for (Constraint c : constraints) {
      // The key set is rebuilt for each applicability window, so a reference only passes if its
      // key is present in that same window.
      for (Applicability app : c.eval_windows_) {
        try {
          // first, extract declarations,
          // corresponding to the key values.
          String keynode_query = 
              TemporalConstraintValidator.PrepareXPathString(
                  ((ReferentialIntegrityConstraint) c).getRefSelector(),
                  ((ReferentialIntegrityConstraint) c).getRefField());
          // The key lookup passes no item target or identifier, unlike the reference lookup below.
          Vector<String> all_key_nodes = 
            TemporalConstraintValidator.GetCandidateNodes(temporal_doc, 
                              keynode_query,
                              null,
                              null,
                              app);

          // to make a set of string for key values.
          TreeSet<String> key_value_set = new TreeSet<String>();
          // A TreeSet removes duplicate keys and gives quick membership tests.
          for (String n : all_key_nodes) 
            key_value_set.add(n);
          
          String xpath_query = TemporalConstraintValidator.PrepareXPathString(c.getSelector(), 
                                                  c.getField());

          Vector<String> result_nodes = 
              TemporalConstraintValidator.GetCandidateNodes(temporal_doc, xpath_query, 
                                c.getItemTarget(),
                                c.getItemIdentifier(),
                                app);

          String[] key_value;
          for (String n : result_nodes) {
            // Each candidate string is split on "@@@" and its second part is the value looked up;
            // for example "x@@@42" is checked as key "42".
            key_value = n.split("@@@");
            // if not found, it means nonSeqKeyref constraint is violated.
            if (!key_value_set.contains(key_value[1])) {
              System.err.println("In period "+app.toString()+ " ["+c.getName()+
                  "] nonSeqKeyref violation: " + "Key " + key_value[1] + " can't " +
                  "be found by keyref definition");
              return false;
            }
          }
          if (result_nodes == null) {
            return false;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          return false;
        }
      }
    }
    
    return true;
  }

}
