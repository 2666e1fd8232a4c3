// Replacement of the maker's window library (com.jf.window): tests of the rules its callers rest on.
package com.jf.window.core;

import static org.junit.jupiter.api.Assertions.*;

import com.jf.window.listener.WindowBarAdapter;
import com.jf.window.vo.ProjectRecords;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindowTest {
	Shell shell;
	MainTitleBar bar;
	MainPanel panel;
	List<String> events = new ArrayList<>();
	boolean doit;

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault(), SWT.NO_TRIM);
		E4WindowPanel part = new E4WindowPanel() {
			@Override
			public Control createHomePage(MainPanel p) {
				return new Label(p, SWT.NONE);
			}
		};
		part.createControls(shell);
		bar = part.getAdapter(MainTitleBar.class);
		panel = part.getAdapter(MainPanel.class);
		bar.addWindowBarListener(new WindowBarAdapter() {
			public void open(WindowBarEvent e) { events.add("open"); }
			public void close(WindowBarEvent e) { events.add("close"); e.doit = doit; }
			public void defaultSelect(WindowBarEvent e) { events.add("default " + (e.widget == bar.open)); }
		});
		shell.setSize(800, 600);
		shell.open();
	}

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	TitleItem tab(String name) {
		TitleItem item = bar.createTitleItem(new ProjectRecords("s" + name, name, name, "/p/" + name, null));
		if (item != null) item.setData(new Label(panel, SWT.NONE));
		return item;
	}

	void click(Control c) {
		Event e = new Event();
		e.button = 1;
		c.notifyListeners(SWT.MouseUp, e);
	}

	@Test
	void projectLimit() {
		for (int i = 0; i < bar.getProjectMaximum(); i++) assertNotNull(tab("p" + i));
		assertTrue(bar.isProjectFull());
		assertNull(tab("extra"));
	}

	@Test
	void selectionAndCloseWithDoit() {
		TitleItem a = tab("a"), b = tab("b");
		assertSame(b, bar.getSelection());
		assertTrue(bar.selection(a));
		assertSame(a, bar.getSelection());
		bar.close(a);
		assertFalse(a.isDisposed());
		assertEquals(List.of(a, b), bar.getProjectItems());
		doit = true;
		Control browser = (Control) a.getData();
		bar.close(a);
		assertTrue(a.isDisposed() && browser.isDisposed());
		assertFalse(bar.selection(a));
		assertSame(b, bar.getSelection());
		bar.close(b);
		assertNull(bar.getSelection());
		assertEquals(List.of("close", "close", "close"), events);
	}

	@Test
	void blockedBarSendsDefaultSelectOnly() {
		TitleItem a = tab("a");
		bar.setProgramBlocked(true);
		click(bar.open);
		click(bar.home);
		assertEquals(List.of("default true", "default false"), events);
		assertSame(a, bar.getSelection());
		bar.setProgramBlocked(false);
		events.clear();
		click(bar.open);
		click(bar.home);
		assertEquals(List.of("open"), events);
		assertNull(bar.getSelection());
	}

	@Test
	void zoomChange() {
		assertFalse(ScaleFactor.changed(7, 100));
		assertFalse(ScaleFactor.changed(7, 100));
		assertTrue(ScaleFactor.changed(7, 150));
		assertFalse(ScaleFactor.changed(7, 150));
	}
}
