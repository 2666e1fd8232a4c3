// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import org.eclipse.swt.widgets.Composite;

/** The bar of a detached project window; it shares the main bar's listeners. */
public class SimpleTitleBar extends WindowTitleBar {
	SimpleTitleBar(Composite parent, MainTitleBar main) {
		super(parent, main.listeners);
	}
}
