/*
 * Holds the localized strings that NLS loads from OSGI-INF.I18n.messages into the static fields.
 */
package com.jf.serialscreen.p2;

import org.eclipse.osgi.util.NLS;

public class P2Message extends NLS{
	public static String JobName;
	public static String InstallationSoftware;
	
	static{ 
		NLS.initializeMessages("OSGI-INF.I18n.messages", P2Message.class);
	} 
	private P2Message() {}
}
