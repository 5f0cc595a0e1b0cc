package cs.arizona.tau.xml.temporalconstraint;

/**
 * The period [begin, end), times being yyyy-MM-dd strings compared as strings. A null bound is
 * open.
 */
public class Applicability
{
	String begin_;
	String end_;

	public Applicability(String begin, String end)
	{
		begin_ = begin;
		end_ = end;
	}

	/**
	 * True when [begin, end) overlaps this period.
	 */
	public boolean IsIntersect(String begin, String end)
	{
		// Periods that only touch don't intersect: [2010-01-01, 2011-01-01) and [2011-01-01,
		// 2012-01-01) give false.
		return (begin == null || end_ == null || begin.compareTo(end_) < 0)
			&& (end == null || begin_ == null || begin_.compareTo(end) < 0);
	}

	public String toString()
	{
		return "[" + begin_ + ", " + end_ + ")";
	}
}
