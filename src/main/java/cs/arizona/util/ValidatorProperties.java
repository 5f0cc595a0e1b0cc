package cs.arizona.util;

/**
 * The validator's one settings object. Nothing reads a setting yet, so it holds none.
 */
public class ValidatorProperties
{
	/**
	 * The instance is created at class load. The private constructor leaves getInstance as the
	 * only access.
	 */
	private static final ValidatorProperties instance_ = new ValidatorProperties();

	private ValidatorProperties()
	{
	}

	public static ValidatorProperties getInstance()
	{
		return instance_;
	}
}
