// Stand-in for log4j's Level: the three levels the verifier logs at, under the names it uses
// (r error, t info, u debug), mapped onto java.util.logging levels.
package org.apache.log4j;

public class Level {

	public static final Level r = new Level(java.util.logging.Level.SEVERE);
	public static final Level t = new Level(java.util.logging.Level.INFO);
	public static final Level u = new Level(java.util.logging.Level.FINE);

	final java.util.logging.Level julLevel;

	private Level(java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}
}
