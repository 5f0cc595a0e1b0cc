package cs.arizona.tau.xml.temporalconstraint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Bounds the number of distinct values that an item, or a group of items, holds within each
 * evaluation window.
 */
public class CardinalityConstraint extends Constraint
{
	protected String group_;
	protected boolean new_only_;
	protected int max_occur_;
	protected int min_occur_;

	public CardinalityConstraint(String name, String item_target, String item_identifier, String dimension,
			String selector, String field, String group, int evaluation_window, int slide_size, Applicability applicability,
			boolean new_only, int max_occur, int min_occur)
	{
		super(name, item_target, item_identifier, dimension, selector, field, evaluation_window, slide_size, applicability);
		group_ = group;
		new_only_ = new_only;
		max_occur_ = max_occur;
		min_occur_ = min_occur;
	}

	public int getMaxOccur()
	{
		return max_occur_;
	}

	/**
	 * With minOccurs and maxOccurs as bounds (-1 leaves one open), counts the distinct values held
	 * in each window, by item or by group. With newOnly, values held before the window's begin
	 * don't count.
	 */
	public static boolean CheckNonSeqCardinality(Document temporal_doc, Vector<Constraint> constraints)
	{
		if (constraints == null)
		{
			return true;
		}
		for (Constraint c : constraints)
		{
			// Every entry of constraints must be a CardinalityConstraint, or the cast throws.
			CardinalityConstraint cc = (CardinalityConstraint) c;
			for (Applicability app : c.eval_windows_)
			{
				Map<String, Set<String>> held = cc.GetHeldValues(temporal_doc, app);
				if (held == null)
				{
					// A failed query fails the whole check at once, and the remaining constraints
					// go unchecked.
					return false;
				}
				if (cc.new_only_)
				{
					// [null, window begin) is everything before this window. It is queried again
					// for each window.
					Map<String, Set<String>> held_before = cc.GetHeldValues(temporal_doc, new Applicability(null, app.begin_));
					if (held_before == null)
					{
						return false;
					}
					for (Map.Entry<String, Set<String>> holder : held.entrySet())
					{
						// held is built fresh on each call, so removing from its sets changes
						// nothing else. A holder absent before keeps all its values.
						holder.getValue().removeAll(held_before.getOrDefault(holder.getKey(), new TreeSet<String>()));
					}
				}
				for (Map.Entry<String, Set<String>> holder : held.entrySet())
				{
					int count = holder.getValue().size();
					// The check stops at the first holder outside the bounds.
					if ((cc.max_occur_ != -1 && count > cc.max_occur_) || (cc.min_occur_ != -1 && count < cc.min_occur_))
					{
						System.err.println("In period " + app + " [" + c.getName() + "] nonSeqCardinality violation: "
								+ holder.getKey() + " holds " + count + " distinct values " + holder.getValue()
								+ ", outside [" + cc.min_occur_ + ", " + cc.max_occur_ + "]");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The distinct values held in the window by each item alive in it, or by each group of items;
	 * null when a query fails.
	 */
	private Map<String, Set<String>> GetHeldValues(Document temporal_doc, Applicability window)
	{
		Vector<String> result_nodes = GetValues(temporal_doc, TemporalConstraintValidator.PrepareXPathString(selector_, field_), window);
		if (result_nodes == null)
		{
			return null;
		}
		Map<String, Set<String>> values_by_item = ValuesByKey(result_nodes);
		// Without a group, alive items start with empty sets, so one with no value counts 0
		// against minOccurs. putAll then replaces the sets of items that do hold values.
		if (group_ == null)
		{
			Map<String, Set<String>> held = GetAliveItems(temporal_doc, window);
			held.putAll(values_by_item);
			return held;
		}
		Vector<String> group_nodes = GetValues(temporal_doc, group_, window);
		if (group_nodes == null)
		{
			return null;
		}
		Map<String, Set<String>> held = new HashMap<String, Set<String>>();
		// Each item's values go to every group it belongs to in the window. The TreeSet counts a
		// value shared by two items of a group once. Items with no group value count nowhere.
		for (Map.Entry<String, Set<String>> item_groups : ValuesByKey(group_nodes).entrySet())
		{
			for (String group : item_groups.getValue())
			{
				held.computeIfAbsent(group, g -> new TreeSet<String>())
					.addAll(values_by_item.getOrDefault(item_groups.getKey(), new TreeSet<String>()));
			}
		}
		return held;
	}
}
