package cs.arizona.tau.xml.temporalconstraint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * A constraint on how a field may change between consecutive values of the same item, set either
 * by a comparison direction or by a list of allowed transitions.
 */
public class TransitionConstraint extends Constraint {
	
	protected String value_evolution_;   			
	protected TreeSet<String> value_pair_set_ = null;
	protected int mode_;
	
	public static int VALUEEVOLUTION = 0;
	public static int VALUEPAIR = 1;
	
	/**
	 * Direction mode; value_pair_set_ stays null.
	 */
	public TransitionConstraint(String name, String item_target, 
			String item_identifier,	String dimension, 
			String selector, String field, int evaluation_window,
			int slide_size, Applicability applicability,
			String direction){
			super(name, item_target, item_identifier, dimension,
					selector, field, evaluation_window, slide_size,
					applicability);
			value_evolution_ = direction;
			mode_ = VALUEEVOLUTION;
		} 
	
	/**
	 * Value-pair mode; value_evolution_ stays null. Each pair is stored as a single key: the old
	 * value, the character U+0000 and the new value. XML text can't hold U+0000, so no two pairs
	 * share a key.
	 */
	public TransitionConstraint(String name, String item_target, 
			String item_identifier,	String dimension, 
			String selector, String field, int evaluation_window,
			int slide_size, Applicability applicability,
			Vector<ValuePair> value_pairs){
			super(name, item_target, item_identifier, dimension,
					selector, field, evaluation_window, slide_size,
					applicability);
			value_pair_set_ = new TreeSet<String>();
			for (ValuePair vp : value_pairs){
				value_pair_set_.add(vp.old_val_ + "\u0000" + vp.new_val_);
			}
			mode_ = VALUEPAIR;
		} 
	
	public String getDirection(){
		return value_evolution_;
	}
	
	public TreeSet<String> getValuePairSet(){
		return value_pair_set_;
	}
	
	public int getMode(){
		return mode_;
	}
	
	/**
	 * Returns false at the first violation and checks nothing after it. Every constraint passed
	 * must be a TransitionConstraint, or the cast below fails.
	 */
	public static boolean CheckTransitionConstraint(Document temporal_doc, 
            Vector<Constraint> constraints)
	{
		if (constraints == null){
			return true;
		} else {
			for (Constraint c:constraints){
			//For every Applicability window in eval_window
				for(Applicability app:c.eval_windows_){
				//Get the nodes of the document which has field and selector that are the target of the constraint
					String xpath_query = TemporalConstraintValidator.PrepareXPathString(c.getSelector(), c.getField());
					// The union also selects the item identifier, so each result can be grouped by
					// item.
					xpath_query = xpath_query + "|" + c.getItemIdentifier();
					Vector<String> result_nodes = TemporalConstraintValidator.GetCandidateNodes(temporal_doc, xpath_query, 
										c.getItemTarget(), c.getItemIdentifier(), app);
					if (result_nodes == null){
						return false;
					} else {
					// Separate key and value pairs
						Map<String, Vector<String>> value_map = new HashMap<String, Vector<String>>();
						for (String node_content : result_nodes){
							// Each entry must read key@@@value. Values keep result order within
							// their key.
							String[] key_value = node_content.split("@@@");
							if (value_map.containsKey(key_value[0])){
								Vector<String> temp_values = value_map.get(key_value[0]);
								temp_values.add(key_value[1]);
							} else{
								Vector<String> cand_values = new Vector<String>();
								cand_values.add(key_value[1]);
								value_map.put(key_value[0], cand_values);
							}
						}
					// Check the transition for one key at a time
						if (((TransitionConstraint) c).getMode() == VALUEEVOLUTION){
							Set<String> key_set = value_map.keySet();
							for (String key : key_set){
								Vector<String> temp_values = value_map.get(key);
								// Only neighbouring values of one key within one window are
								// compared, so a key with a single value passes. With LE and
								// values 3, 5, 4, the pair 5, 4 fails. A direction outside the six
								// codes never fails, and a non-integer value throws
								// NumberFormatException out of this method.
								for (int i = 0; i < temp_values.size() - 1; i++){
									String direction = ((TransitionConstraint) c).getDirection();
								// Values are compared as integers, since string comparison
								// misorders numbers of different lengths
									if ((direction.equals("LE") && Integer.parseInt(temp_values.get(i)) > Integer.parseInt(temp_values.get(i + 1)))
										|| (direction.equals("GE") && Integer.parseInt(temp_values.get(i)) < Integer.parseInt(temp_values.get(i + 1)))
										|| (direction.equals("LT") && Integer.parseInt(temp_values.get(i)) >= Integer.parseInt(temp_values.get(i + 1)))
										|| (direction.equals("GT") && Integer.parseInt(temp_values.get(i)) <= Integer.parseInt(temp_values.get(i + 1)))
										|| (direction.equals("EQ") && Integer.parseInt(temp_values.get(i)) != Integer.parseInt(temp_values.get(i + 1)))
										|| (direction.equals("NE") && Integer.parseInt(temp_values.get(i)) == Integer.parseInt(temp_values.get(i + 1)))){
										System.err.println("In period " + app.toString() + " [" + c.getName() + "] "
										    + "transition violation: previous value " + temp_values.get(i) +
									    	" and later value " + temp_values.get(i + 1) + " violate the constraint " +
										    "[prev (" + ((TransitionConstraint) c).getDirection() + ") later]");
									    return false;
								    }
								}	
							}
						} else if (((TransitionConstraint) c).getMode() == VALUEPAIR){
							TreeSet<String> vp_set = ((TransitionConstraint) c).getValuePairSet();
							Set<String> key_set = value_map.keySet();
							for (String key : key_set){
								Vector<String> temp_values = value_map.get(key);
								for (int i = 0; i < temp_values.size() - 1; i++){
									String old_val = temp_values.get(i);
									String new_val = temp_values.get(i + 1);
									// The lookup key is built the same way as in the constructor.
									if (!vp_set.contains(old_val + "\u0000" + new_val)){
										System.err.println("In period " + app.toString() + " [" + c.getName() + "] "
												+ "transition violation: value transition from " + old_val + " to " + new_val
										        + " is not allowed.");
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
		
	}

}
