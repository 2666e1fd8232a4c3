/*
 * Shows the browser's DevTools UI in a non-modal 800×600 dialog placed 20 pixels right of and
 * below its owner; closing the window only hides it, so the same dialog can be shown again.
 */
package com.jf.serialscreen.rcp.browser.handler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.cef.browser.CefBrowser;

public class DevToolsDialog extends JDialog {
	private static final long serialVersionUID = 6859581641415822180L;

	public DevToolsDialog(Frame owner, CefBrowser browser) {
		super(owner, "Developer Options", false);
		setLayout(new BorderLayout());
		setSize(800, 600);
		setLocation(owner.getLocation().x + 20, owner.getLocation().y + 20);
		add(browser.getDevTools(null).getUIComponent());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				DevToolsDialog.this.setVisible(false);
			}
		});
	}
}
