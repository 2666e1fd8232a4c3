package com.jf.serialscreen.rcp.util;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class RectangleUtil {

	/**
	 * A width x height rectangle centred on the primary monitor's client area.
	 */
	public static Rectangle getBounds(Display display, int width, int height) {
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		return new Rectangle(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
	}
}
