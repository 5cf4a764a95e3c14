/*
 * Forwards a message to the given log4j logger at the given level.
 */
package unnamed;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogHelper {

	public static void log(Logger logger, String message, Level level) {
		logger.log(level, message);
	}
}
