// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Shows one child at a time: the home page or a project's browser. */
public class MainPanel extends Composite {
	private final StackLayout stack = new StackLayout();
	Control home;

	public MainPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(stack);
	}

	public Control getHomePage() {
		return home;
	}

	public void select(Control control) {
		stack.topControl = control;
		layout();
	}
}
