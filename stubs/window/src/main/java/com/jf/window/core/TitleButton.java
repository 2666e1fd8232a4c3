// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** A title bar button drawn as a text glyph; its bar handles the click. */
public class TitleButton extends Canvas {
	static final int W = 40;

	TitleButton(Composite bar, String glyph) {
		super(bar, SWT.NONE);
		addPaintListener(e -> {
			Point t = e.gc.textExtent(glyph), s = getSize();
			e.gc.setForeground(WindowTitleBar.FG);
			e.gc.drawText(glyph, (s.x - t.x) / 2, (s.y - t.y) / 2, true);
		});
		WindowTitleBar.hook(this);
	}
}
