// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import com.jf.window.listener.WindowBarAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** A drawn title bar: drag moves the shell, double-click maximizes, window buttons at the right. */
public abstract class WindowTitleBar extends Composite {
	static final int H = 32;
	static final Object RIGHT = "right";
	static final Color BG = new Color(43, 45, 48), FG = new Color(225, 225, 225), SELECTED = new Color(75, 78, 84);
	final List<WindowBarAdapter> listeners;
	final TitleButton minimize, maximize, closeButton;
	private boolean blocked;
	private Point drag;

	WindowTitleBar(Composite parent, List<WindowBarAdapter> listeners) {
		super(parent, SWT.NONE);
		this.listeners = listeners;
		setBackground(BG);
		setBackgroundMode(SWT.INHERIT_FORCE);
		setLayout(new Layout() {
			@Override
			protected Point computeSize(Composite c, int wHint, int hHint, boolean flush) {
				return new Point(wHint == SWT.DEFAULT ? 400 : wHint, H);
			}

			@Override
			protected void layout(Composite c, boolean flush) {
				Control[] ks = getChildren();
				int r = getClientArea().width, x = 0, n = 0;
				for (Control k : ks) {
					if (k.getLayoutData() == RIGHT) r -= TitleButton.W;
					else if (k instanceof TitleItem) n++;
					else x += TitleButton.W;
				}
				int tw = n == 0 ? 0 : Math.max(TitleButton.W, Math.min(TitleItem.W, (r - x) / n));
				x = 0;
				for (Control k : ks) {
					int w = k instanceof TitleItem ? tw : TitleButton.W;
					if (k.getLayoutData() == RIGHT) {
						k.setBounds(r, 0, w, H);
						r += w;
					} else {
						k.setBounds(x, 0, w, H);
						x += w;
					}
				}
			}
		});
		hook(this);
		addListener(SWT.MouseDown, e -> {
			Shell s = getShell();
			if (e.button != 1 || blocked || s.getMaximized()) return;
			Point p = toDisplay(e.x, e.y), l = s.getLocation();
			drag = new Point(p.x - l.x, p.y - l.y);
		});
		Listener move = e -> {
			if (drag == null) return;
			Point p = getDisplay().getCursorLocation();
			getShell().setLocation(p.x - drag.x, p.y - drag.y);
			if (e.type == SWT.MouseUp) drag = null;
		};
		addListener(SWT.MouseMove, move);
		addListener(SWT.MouseUp, move);
		minimize = new TitleButton(this, "_");
		maximize = new TitleButton(this, "□");
		closeButton = new TitleButton(this, "×");
		minimize.setLayoutData(RIGHT);
		maximize.setLayoutData(RIGHT);
		closeButton.setLayoutData(RIGHT);
	}

	static void hook(Control c) {
		Listener l = e -> (c instanceof WindowTitleBar b ? b : (WindowTitleBar) c.getParent()).click(c, e);
		c.addListener(SWT.MouseUp, l);
		c.addListener(SWT.MouseDoubleClick, l);
	}

	static GridLayout grid() {
		GridLayout g = new GridLayout();
		g.marginWidth = g.marginHeight = g.verticalSpacing = 0;
		return g;
	}

	private void click(Control c, Event e) {
		if (e.button != 1) return;
		if (blocked) {
			if (e.type == SWT.MouseUp) fire(WindowBarAdapter::defaultSelect, c, null, null);
		} else if (e.type == SWT.MouseDoubleClick) {
			doubleClicked(c, e);
		} else {
			clicked(c, e);
		}
	}

	void clicked(Control c, Event e) {
		Shell s = getShell();
		if (c == minimize) s.setMinimized(true);
		else if (c == maximize) s.setMaximized(!s.getMaximized());
		else if (c == closeButton) fire(WindowBarAdapter::close, c, c, null);
	}

	void doubleClicked(Control c, Event e) {
		if (c == this) getShell().setMaximized(!getShell().getMaximized());
	}

	WindowBarEvent fire(BiConsumer<WindowBarAdapter, WindowBarEvent> method, Widget widget, Widget item, Object data) {
		WindowBarEvent e = new WindowBarEvent();
		e.widget = widget;
		e.item = item;
		e.data = data;
		for (WindowBarAdapter l : new ArrayList<>(listeners)) method.accept(l, e);
		return e;
	}

	public void addWindowBarListener(WindowBarAdapter listener) {
		listeners.add(listener);
	}

	/** While blocked, a click on the bar only sends defaultSelect. */
	public void setProgramBlocked(boolean blocked) {
		this.blocked = blocked;
	}
}
