// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import com.jf.window.vo.ProjectRecords;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** A project tab: dirty mark, name and (in the main bar) a close mark. Its data is the project's browser. */
public class TitleItem extends Canvas {
	static final int W = 160, X = 24;
	private final ProjectRecords records;
	private boolean dirty;

	TitleItem(Composite bar, ProjectRecords records) {
		super(bar, SWT.DOUBLE_BUFFERED);
		this.records = records;
		addPaintListener(e -> paint(e.gc));
		WindowTitleBar.hook(this);
	}

	private void paint(GC gc) {
		Point s = getSize();
		boolean main = getParent() instanceof MainTitleBar;
		if (main && ((MainTitleBar) getParent()).getSelection() == this) {
			gc.setBackground(WindowTitleBar.SELECTED);
			gc.fillRectangle(0, 0, s.x, s.y);
		}
		gc.setForeground(WindowTitleBar.FG);
		String text = (dirty ? "* " : "") + records.getName();
		int y = (s.y - gc.textExtent(text).y) / 2;
		gc.setClipping(0, 0, main ? s.x - X : s.x, s.y);
		gc.drawText(text, 8, y, true);
		gc.setClipping((Rectangle) null);
		if (main) gc.drawText("×", s.x - X + 6, y, true);
	}

	boolean onCloseMark(int x) {
		return getParent() instanceof MainTitleBar && x >= getSize().x - X;
	}

	public String getSid() {
		return records.getSid();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		redraw();
	}

	public ProjectRecords getProjectRecords() {
		return records;
	}
}
