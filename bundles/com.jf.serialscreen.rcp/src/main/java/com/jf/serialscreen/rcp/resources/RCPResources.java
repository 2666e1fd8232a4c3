/*
 * Holds the application's localized messages: when the class loads, NLS fills each public static
 * String field from the key of the same name in the OSGI-INF.I18n.messages bundle.
 */
package com.jf.serialscreen.rcp.resources;

import org.eclipse.osgi.util.NLS;

public class RCPResources extends NLS {
	static {
		NLS.initializeMessages("OSGI-INF.I18n.messages", RCPResources.class);
	}

	private RCPResources() {
	}

	public static String ProjectNotExist;
	public static String ProjectFull;
	public static String InvalidPackage;
	public static String PackageVersionMismatch;
	public static String ZoomChanged;
	public static String ZoomChangedInfo;
	public static String RestartNow;
	public static String No;
	public static String SyntaxError;
	public static String Waring;
	public static String StartPermission;
}
