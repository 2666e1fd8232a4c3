// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** A project tab detached into its own window; closing it disposes the tab and its browser. */
public class SimplePanel extends Shell {
	private final SimpleTitleBar bar;
	private final TitleItem item;

	SimplePanel(MainTitleBar main, TitleItem item) {
		super(main.getDisplay(), SWT.NO_TRIM);
		this.item = item;
		setLayout(WindowTitleBar.grid());
		setText(item.getProjectRecords().getName());
		bar = new SimpleTitleBar(this, main);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		item.setParent(bar);
		if (item.getData() instanceof Control browser) {
			browser.setParent(this);
			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			browser.setVisible(true);
		}
		Rectangle r = main.getShell().getBounds();
		setBounds(r.x + 40, r.y + 40, r.width * 3 / 4, r.height * 3 / 4);
		main.getSimplePanels().add(this);
		addListener(SWT.Dispose, e -> main.getSimplePanels().remove(this));
		open();
	}

	/**
	 * Left empty so that SWT's own check does not run, since SWT throws ERROR_INVALID_SUBCLASS for
	 * a Shell subclass declared outside its packages.
	 */
	@Override
	protected void checkSubclass() {
	}

	public <T> T getAdapter(Class<T> type) {
		return type.isInstance(item) ? type.cast(item) : type.isInstance(bar) ? type.cast(bar) : null;
	}
}
