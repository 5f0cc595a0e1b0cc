/*
 * Checks identity constraints over a temporal document, one evaluation window at a time. All three
 * public checks go through Check. Check fetches each item's values in the window and maps every
 * value to the item holding it, failing on the first value found under two items. The key and
 * null-restricted kinds then compare the items alive in the window with those that hold a value.
 * The first violation is printed on stderr and ends all checking with false.
 */
package cs.arizona.tau.xml.temporalconstraint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * A non-sequenced unique, key or null-restricted unique constraint: within each evaluation window
 * no value is held by two different items.
 */
public class IdentityConstraint extends Constraint
{
	protected String scope_;
	protected String conventional_identifier_;
	/**
	 * These two bounds are read only when Check runs with UNIQUENULLRESTRICTED.
	 */
	protected int null_count_min_;
	protected int null_count_max_;

	public IdentityConstraint(String name, String item_target, String item_identifier, String dimension,
			String selector, String field, int evaluation_window, int slide_size, Applicability applicability,
			String scope, String conventional_identifier, int null_count_min, int null_count_max)
	{
		super(name, item_target, item_identifier, dimension, selector, field, evaluation_window, slide_size, applicability);
		scope_ = scope;
		conventional_identifier_ = conventional_identifier;
		null_count_min_ = null_count_min;
		null_count_max_ = null_count_max;
	}

	public static boolean CheckNonSeqUnique(Document temporal_doc, Vector<Constraint> constraints)
	{
		return Check(temporal_doc, constraints, TemporalConstraintValidator.NONSEQUNIQUE);
	}

	/**
	 * Unique, and every item alive in the window holds a value.
	 */
	public static boolean CheckNonSeqKey(Document temporal_doc, Vector<Constraint> constraints)
	{
		return Check(temporal_doc, constraints, TemporalConstraintValidator.NONSEQKEY);
	}

	/**
	 * Unique, and the number of items alive in the window that hold no value is within
	 * nullCountMin and nullCountMax (-1 leaves a bound open).
	 */
	public static boolean CheckUniqueNullRestricted(Document temporal_doc, Vector<Constraint> constraints)
	{
		return Check(temporal_doc, constraints, TemporalConstraintValidator.UNIQUENULLRESTRICTED);
	}

	/**
	 * kind chooses the step after the uniqueness test and names the constraint kind in messages. A
	 * null vector passes, and every element is cast to IdentityConstraint, so the vector must hold
	 * only those.
	 */
	private static boolean Check(Document temporal_doc, Vector<Constraint> constraints, String kind)
	{
		if (constraints == null)
		{
			return true;
		}
		for (Constraint c : constraints)
		{
			IdentityConstraint ic = (IdentityConstraint) c;
			for (Applicability app : c.eval_windows_)
			{
				Vector<String> result_nodes = c.GetValues(temporal_doc,
						TemporalConstraintValidator.PrepareXPathString(c.getSelector(), c.getField()), app);
				if (result_nodes == null)
				{
					// A failed query fails the whole check; it is not treated as an empty window.
					return false;
				}
				// ValuesByKey keeps one set per item, so an item holding the same value twice does
				// not clash with itself; only two different item keys do.
				Map<String, Set<String>> values_by_item = ValuesByKey(result_nodes);
				Map<String, String> holder_of_value = new HashMap<String, String>();
				for (Map.Entry<String, Set<String>> item : values_by_item.entrySet())
				{
					for (String value : item.getValue())
					{
						// put returns the earlier holder. For example, if i1 was stored for 111
						// and i3 then puts 111, i1 comes back and both items are reported. Which
						// item is named first follows HashMap iteration order.
						String holder = holder_of_value.put(value, item.getKey());
						if (holder != null)
						{
							System.err.println("In period " + app + " [" + c.getName() + "] " + kind + " violation: value "
									+ value + " is held by items " + holder + " and " + item.getKey());
							return false;
						}
					}
				}
				if (kind.equals(TemporalConstraintValidator.NONSEQUNIQUE))
				{
					continue;
				}
				// keySet is a view of the map GetAliveItems just built, so removeAll touches only
				// that map. It leaves the alive items that hold no value: with i1 to i4 alive and
				// values only for i1 to i3, it leaves [i4].
				Set<String> null_items = c.GetAliveItems(temporal_doc, app).keySet();
				null_items.removeAll(values_by_item.keySet());
				if (kind.equals(TemporalConstraintValidator.NONSEQKEY) && !null_items.isEmpty())
				{
					System.err.println("In period " + app + " [" + c.getName() + "] " + kind + " violation: items "
							+ null_items + " hold no value");
					return false;
				}
				// For example, with nullCountMax 1, two items without a value give 2 > 1 and fail,
				// while a bound of -1 is never tested.
				if (kind.equals(TemporalConstraintValidator.UNIQUENULLRESTRICTED)
						&& ((ic.null_count_min_ != -1 && null_items.size() < ic.null_count_min_)
						|| (ic.null_count_max_ != -1 && null_items.size() > ic.null_count_max_)))
				{
					System.err.println("In period " + app + " [" + c.getName() + "] " + kind + " violation: " + null_items.size()
							+ " items hold no value, outside [" + ic.null_count_min_ + ", " + ic.null_count_max_ + "]");
					return false;
				}
			}
		}
		return true;
	}
}
