/*
 * Gives the code one shared java.util.logging Logger, named cs.arizona.tau.
 */
package cs.arizona.util;

import java.util.logging.Logger;

public class TauLogger
{
	public static Logger logger = Logger.getLogger("cs.arizona.tau");
}
