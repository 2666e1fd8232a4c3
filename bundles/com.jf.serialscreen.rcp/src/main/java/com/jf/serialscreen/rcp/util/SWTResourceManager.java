/*
 * Hands out SWT colours: system colours straight from the current display, and RGB colours created
 * once and cached by value, so equal requests share one Color. Both calls rely on
 * Display.getCurrent, so they belong on the UI thread.
 */
package com.jf.serialscreen.rcp.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<>();

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getCurrent(), rgb));
	}
}
