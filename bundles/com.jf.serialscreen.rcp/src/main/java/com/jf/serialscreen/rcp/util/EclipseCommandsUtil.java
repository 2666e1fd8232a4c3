/*
 * Sets the debug flag once, at class load, if any line of the eclipse.commands property equals
 * -debug, ignoring case.
 */
package com.jf.serialscreen.rcp.util;

public class EclipseCommandsUtil {
	private static boolean debug = false;
	static {
		String cmd = System.getProperty("eclipse.commands", "");
		String[] commands = cmd.split("\r\n|\r|\n");
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].equalsIgnoreCase("-debug"))
				debug = true;
		}
	}

	public static boolean isDebug() {
		return debug;
	}
}
