// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import org.eclipse.swt.widgets.Composite;

public class PanelComposite extends Composite {
	public PanelComposite(Composite parent, int style) {
		super(parent, style);
	}
}
