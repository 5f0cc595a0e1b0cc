/*
 * Holds one allowed transition from an old value to a new one.
 */
package cs.arizona.tau.xml.temporalconstraint;

class ValuePair{
	public String old_val_;
	public String new_val_;
	
	public ValuePair(String old_val, String new_val){
		old_val_ = old_val;
		new_val_ = new_val;
	}
}
