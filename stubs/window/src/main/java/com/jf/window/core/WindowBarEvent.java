// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import org.eclipse.swt.widgets.Widget;

public class WindowBarEvent {
	public Widget widget;
	public Widget item;
	public Object data;
	public boolean doit = true;
}
