// Replacement of the maker's window library (com.jf.window).
package com.jf.window.listener;

import com.jf.window.core.WindowBarEvent;

public class WindowBarAdapter {
	public void showHome(WindowBarEvent event) {}
	public void open(WindowBarEvent event) {}
	public void close(WindowBarEvent event) {}
	public void defaultSelect(WindowBarEvent event) {}
	public void menu(WindowBarEvent event) {}
}
