package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.resources.RCPResources;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;

public class AccessControllerUtil {

	/**
	 * The app writes into its install folder (config.ini, p2); without that right it warns and exits.
	 */
	public static void checkPermission() {
		File install = new File(Platform.getInstallLocation().getURL().getFile());
		File config = new File(install, "configuration" + File.separator + "config.ini");
		if (!Files.isWritable(install.toPath()) || (config.exists() && !Files.isWritable(config.toPath()))) {
			MessageDialog.openWarning(null, RCPResources.Waring, RCPResources.StartPermission);
			System.exit(0);
		}
	}
}
