// Replacement of the maker's window library (com.jf.window).
package com.jf.window.core;

import static com.jf.window.vo.MenuItemModel.*;

import com.jf.window.listener.WindowBarAdapter;
import com.jf.window.vo.MenuItemEntity;
import com.jf.window.vo.MenuItemModel;
import com.jf.window.vo.ProjectRecords;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** The main window's bar: menu, home, one tab per open project, open; double-click a tab to detach it. */
public class MainTitleBar extends WindowTitleBar {
	private static final int MAXIMUM = 10;
	final TitleButton menuButton, home, open;
	private final List<TitleItem> items = new ArrayList<>();
	private final List<SimplePanel> panels = new ArrayList<>();
	private final List<ProjectRecords> recents = new ArrayList<>();
	private TitleItem selected;
	private Menu menu;
	MainPanel panel;

	public MainTitleBar(Composite parent) {
		super(parent, new ArrayList<>());
		menuButton = new TitleButton(this, "≡");
		home = new TitleButton(this, "⌂");
		open = new TitleButton(this, "+");
	}

	@Override
	void clicked(Control c, Event e) {
		if (c == home) showHome();
		else if (c == open) fire(WindowBarAdapter::open, c, null, null);
		else if (c == menuButton) showMenu();
		else if (c instanceof TitleItem item) {
			if (item.onCloseMark(e.x)) close(item);
			else selection(item);
		} else super.clicked(c, e);
	}

	@Override
	void doubleClicked(Control c, Event e) {
		if (c instanceof TitleItem item && items.contains(item) && !item.onCloseMark(e.x)) {
			new SimplePanel(this, item);
			remove(item);
		} else super.doubleClicked(c, e);
	}

	private void showHome() {
		selected = null;
		panel.select(panel.getHomePage());
		items.forEach(Control::redraw);
		fire(WindowBarAdapter::showHome, home, null, null);
	}

	private void showMenu() {
		if (menu == null) menu = new Menu(getShell(), SWT.POP_UP);
		for (MenuItem i : menu.getItems()) i.dispose();
		// Equinox sets the default locale from osgi.nl, the app's language.
		boolean zh = "zh".equals(java.util.Locale.getDefault().getLanguage());
		add(zh ? "新建" : "New", NEW, null);
		add(zh ? "打开" : "Open", OPEN, null);
		new MenuItem(menu, SWT.SEPARATOR);
		for (ProjectRecords r : recents) add(r.getName(), PROJECT, r.getPath());
		if (!recents.isEmpty()) new MenuItem(menu, SWT.SEPARATOR);
		add(zh ? "下载" : "Download", DOWNLOAD, null);
		add(zh ? "另存为" : "Save as", SAVEAS, null);
		add(zh ? "授权码" : "Auth code", AUTHCODE, null);
		add(zh ? "帮助" : "Help", HELP, null);
		add(zh ? "检查更新" : "Check update", CHECK_UPDATE, null);
		add(zh ? "离线升级" : "Offline upgrade", OFFLINE_UPGRADE, null);
		add(zh ? "关于" : "About", ABOUT, null);
		new MenuItem(menu, SWT.SEPARATOR);
		add("中文", LANG_ZH, "zh");
		add("English", LANG_EN, "en");
		new MenuItem(menu, SWT.SEPARATOR);
		add(zh ? "重启" : "Restart", RESTART, null);
		add(zh ? "退出" : "Exit", EXIT, null);
		menu.setLocation(menuButton.toDisplay(0, H));
		menu.setVisible(true);
	}

	private void add(String text, MenuItemModel model, Object data) {
		MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText(text);
		mi.addListener(SWT.Selection, e -> fire(WindowBarAdapter::menu, menuButton, null, new MenuItemEntity(model, data)));
	}

	private void remove(TitleItem item) {
		int i = items.indexOf(item);
		items.remove(item);
		if (item == selected) {
			if (items.isEmpty()) showHome();
			else selection(items.get(Math.min(i, items.size() - 1)));
		}
		layout();
	}

	public int getProjectMaximum() {
		return MAXIMUM;
	}

	public boolean isProjectFull() {
		return items.size() + panels.size() >= MAXIMUM;
	}

	public List<TitleItem> getProjectItems() {
		return items;
	}

	public List<SimplePanel> getSimplePanels() {
		return panels;
	}

	public List<ProjectRecords> getRecents() {
		return recents;
	}

	/** The selected tab, or null on the home page. */
	public TitleItem getSelection() {
		return selected;
	}

	/** Shows the tab's browser; false when the item is not a tab of this bar. */
	public boolean selection(TitleItem item) {
		if (item == null || item.isDisposed() || !items.contains(item)) return false;
		selected = item;
		if (item.getData() instanceof Control c && !c.isDisposed()) panel.select(c);
		items.forEach(Control::redraw);
		return true;
	}

	/** Adds and selects a tab; null when the project limit is reached. */
	public TitleItem createTitleItem(ProjectRecords records) {
		if (isProjectFull()) return null;
		TitleItem item = new TitleItem(this, records);
		item.moveAbove(open);
		items.add(item);
		selection(item);
		layout();
		return item;
	}

	/** Fires close; only if doit stays true the tab and its browser are disposed. */
	public void close(TitleItem item) {
		if (!items.contains(item) || !fire(WindowBarAdapter::close, item, item, null).doit) return;
		if (item.getData() instanceof Control c) c.dispose();
		item.dispose();
		remove(item);
	}

	public void callMaximized() {
		getShell().setMaximized(true);
	}
}
