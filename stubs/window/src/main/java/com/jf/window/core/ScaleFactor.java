// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/** Monitor zoom per screen index, and whether it changed since last seen. */
public class ScaleFactor {
	private static final Map<Integer, Integer> ZOOMS = new HashMap<>();

	public static void initScaleFactor() {
		Monitor[] monitors = Display.getDefault().getMonitors();
		for (int i = 0; i < monitors.length; i++) {
			changed(i, monitors[i].getZoom());
		}
	}

	public static int getScreennum(Shell shell) {
		Monitor[] monitors = shell.getDisplay().getMonitors();
		for (int i = 0; i < monitors.length; i++) {
			if (monitors[i].getBounds().equals(shell.getMonitor().getBounds())) return i;
		}
		return 0;
	}

	public static float getScaleFactor(int screennum) {
		return zoom(screennum) / 100f;
	}

	public static boolean isDisplayChange(int screennum) {
		return changed(screennum, zoom(screennum));
	}

	static synchronized boolean changed(int screennum, int zoom) {
		Integer old = ZOOMS.put(screennum, zoom);
		return old != null && old != zoom;
	}

	private static int zoom(int screennum) {
		Monitor[] monitors = Display.getDefault().getMonitors();
		return (screennum < monitors.length ? monitors[screennum] : Display.getDefault().getPrimaryMonitor()).getZoom();
	}
}
