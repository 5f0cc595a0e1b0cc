package cs.arizona.tau.xml.temporalconstraint;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * A constraint on the items named by item_target, checked in each of its evaluation windows.
 */
public class Constraint
{
	protected String name_;
	protected String item_target_;
	protected String item_identifier_;
	protected String dimension_;
	protected String selector_;
	protected String field_;
	protected Applicability applicability_;
	/**
	 * The applicability alone without an evaluation window; else windows of evaluation_window days,
	 * the first starting at the applicability's begin and each next one slide_size days later,
	 * none reaching past the applicability's end.
	 */
	protected Vector<Applicability> eval_windows_ = new Vector<Applicability>();

	public Constraint(String name, String item_target, String item_identifier, String dimension,
			String selector, String field, int evaluation_window, int slide_size, Applicability applicability)
	{
		name_ = name;
		item_target_ = item_target;
		item_identifier_ = item_identifier;
		dimension_ = dimension;
		selector_ = selector;
		field_ = field;
		applicability_ = applicability;
		// -1 gives one window equal to the applicability, whose bounds may then be null.
		if (evaluation_window == -1)
		{
			eval_windows_.add(applicability);
			return;
		}
		// With a window, both applicability bounds must be ISO dates.
		LocalDate end = LocalDate.parse(applicability.end_);
		// slide_size must be positive, or begin never advances. For 2010-01-01 to 2011-01-01 with
		// window 100 and slide 100: [2010-01-01, 2010-04-11), [2010-04-11, 2010-07-20),
		// [2010-07-20, 2010-10-28), [2010-10-28, 2011-01-01). A slide of 200 leaves gaps between
		// windows.
		for (LocalDate begin = LocalDate.parse(applicability.begin_); begin.isBefore(end); begin = begin.plusDays(slide_size))
		{
			LocalDate window_end = begin.plusDays(evaluation_window);
			// The last window is clipped to the applicability's end. toString gives yyyy-MM-dd, so
			// the string comparisons hold.
			eval_windows_.add(new Applicability(begin.toString(), (window_end.isAfter(end) ? end : window_end).toString()));
		}
	}

	public String getName()
	{
		return name_;
	}

	public String getItemTarget()
	{
		return item_target_;
	}

	public String getItemIdentifier()
	{
		return item_identifier_;
	}

	public String getSelector()
	{
		return selector_;
	}

	public String getField()
	{
		return field_;
	}

	public String toString()
	{
		return "[" + name_ + "] target " + item_target_ + ", identifier " + item_identifier_ + ", dimension " + dimension_
			+ ", selector " + selector_ + ", field " + field_ + ", applicability " + applicability_;
	}

	/**
	 * The item@@@value strings of xpath_query's values in the items of the window, or null when the
	 * query fails.
	 */
	protected Vector<String> GetValues(Document temporal_doc, String xpath_query, Applicability window)
	{
		return TemporalConstraintValidator.GetCandidateNodes(temporal_doc, xpath_query, item_target_, item_identifier_, window);
	}

	/**
	 * The items alive in the window (a target_RepItem with a version that intersects it), each
	 * under the key that GetCandidateNodes gives it, mapped to no value.
	 */
	protected Map<String, Set<String>> GetAliveItems(Document temporal_doc, Applicability window)
	{
		// Without an identifier, "self::*" makes every alive item yield a value only so that its
		// key appears.
		Map<String, Set<String>> alive_items = ValuesByKey(GetValues(temporal_doc,
				item_identifier_ != null ? item_identifier_ : "self::*", window));
		for (Set<String> values : alive_items.values())
		{
			// Only the keys are kept. Callers add real values, or count the item as holding none.
			values.clear();
		}
		return alive_items;
	}

	/**
	 * Groups item@@@value strings into the set of values of each item.
	 */
	protected static Map<String, Set<String>> ValuesByKey(Vector<String> key_values)
	{
		Map<String, Set<String>> values_by_key = new HashMap<String, Set<String>>();
		for (String key_value : key_values)
		{
			// Every string must contain @@@, or pair has no second entry. The limit of 2 splits at
			// the first @@@ only, so a value may contain @@@ and a key may not.
			String[] pair = key_value.split("@@@", 2);
			values_by_key.computeIfAbsent(pair[0], k -> new TreeSet<String>()).add(pair[1]);
		}
		return values_by_key;
	}
}
