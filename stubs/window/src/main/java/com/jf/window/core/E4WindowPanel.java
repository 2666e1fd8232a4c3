// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Base of the E4 part: a MainTitleBar on top of a MainPanel whose home page the subclass makes. */
public abstract class E4WindowPanel {
	private MainTitleBar titleBar;
	private MainPanel mainPanel;

	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(WindowTitleBar.grid());
		titleBar = new MainTitleBar(parent);
		titleBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		mainPanel = new MainPanel(parent);
		mainPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		titleBar.panel = mainPanel;
		mainPanel.home = createHomePage(mainPanel);
		mainPanel.select(mainPanel.home);
	}

	public abstract Control createHomePage(MainPanel panel);

	/** The MainTitleBar or the MainPanel. */
	public <T> T getAdapter(Class<T> type) {
		return type.isInstance(titleBar) ? type.cast(titleBar) : type.isInstance(mainPanel) ? type.cast(mainPanel) : null;
	}
}
