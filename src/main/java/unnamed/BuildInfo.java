/*
 * Holds the build version string as a compile-time constant.
 */
package unnamed;

public class BuildInfo {

	public static final String VERSION = "5-2-0010-Beta4";
}
