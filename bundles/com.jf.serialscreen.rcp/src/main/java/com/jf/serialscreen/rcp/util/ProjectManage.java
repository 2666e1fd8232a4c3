/*
 * Links the desktop window's project tabs and detached panels to the embedded browsers that render
 * them, and keeps the recent-projects list. The constructor loads the saved history into the title
 * bar's own recents list and sends title-bar events (home, open, close, dialog clicks, menu) to
 * notifyAction. Opening a project first calls ProjectHTTPUtil.login. Later, openProject builds a
 * TitleItem and a JFBrowser on the UI thread and links them to each other through setData. Exit
 * and restart call JS on every dirty item's browser, then wait for saveEnd or saveEndRestart to
 * empty the pending list before closing or restarting the workbench.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.JFBrowser;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.view.BrowserPart;
import com.jf.serialscreen.rcp.vo.StyleBrush;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.serialscreen.service.service.ProjectService;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.window.core.MainPanel;
import com.jf.window.core.MainTitleBar;
import com.jf.window.core.PanelComposite;
import com.jf.window.core.SimplePanel;
import com.jf.window.core.TitleButton;
import com.jf.window.core.TitleItem;
import com.jf.window.core.WindowBarEvent;
import com.jf.window.listener.WindowBarAdapter;
import com.jf.window.vo.MenuItemEntity;
import com.jf.window.vo.MenuItemModel;
import com.jf.window.vo.ProjectRecords;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.CefApp;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class ProjectManage 
{
	
	private static final Log log = LogFactory.getLog(ProjectManage.class);
	
	private Shell shell;
	private IWorkbench workbench;
	private MainPanel mainPanel;
	
	private MainTitleBar windowTitleBar;
	/**
	 * Read once from the title bar. It appears in the "project full" messages and also caps the
	 * number of recent entries kept by addRecent.
	 */
	private int projectMaximum;
	
	/**
	 * Dirty items still pending when an exit was requested. saveEnd removes them one by one and
	 * closes the workbench once the list is empty.
	 */
	private List<TitleItem> dirtyBarItems = new ArrayList<>();
	private List<TitleItem> restartBarItems = new ArrayList<>();
	
	/**
	 * The same list object the title bar returns from getRecents, so every change made here is
	 * visible to the title bar too.
	 */
	private List<ProjectRecords> recents;
	
	public ProjectManage(Shell shell, IWorkbench workbench, BrowserPart browserPart) {
		this.shell = shell;
		this.workbench = workbench;
		
		this.mainPanel = browserPart.getAdapter(MainPanel.class);
		this.windowTitleBar = browserPart.getAdapter(MainTitleBar.class);
		this.projectMaximum = windowTitleBar.getProjectMaximum();
		
		// 本地历史记录
		String recentProjects = LocalStorageConfig.getLocalStorage(LocalStorageConfig.recentProjects);
		// addAll appends to whatever the title bar's list already holds. The sort then orders
		// entries newest first by lastUpdateTime.
		recents = windowTitleBar.getRecents();
		if(StringUtils.isNotBlank(recentProjects)) {
			recents.addAll(JSONObject.parseArray(recentProjects, ProjectRecords.class));
			recents.sort((r1, r2) -> r2.getLastUpdateTime().compareTo(r1.getLastUpdateTime()));
		}
		
		windowTitleBar.addWindowBarListener(new WindowBarAdapter() {
			@Override
			public void showHome(WindowBarEvent event) {
				getHomePageBrowser().callJS("ClosedProject", getHistoryRecords());
			}
			
			@Override
			public void open(WindowBarEvent event) {
				notifyAction(new MenuItemEntity(MenuItemModel.OPEN));
			}
			
			@Override
			public void close(WindowBarEvent event) {
				Widget widget = event.item;
				
				// A dirty project tab vetoes its own close (doit = false) and hands the decision
				// to its browser's "Done" JS. A clean tab releases its copy data, its style brush
				// and its server session before it goes.
				if(widget instanceof TitleItem titleItem) {
					String sid = titleItem.getSid();
					if(titleItem.isDirty()) {
						event.doit = false;
						JFBrowser jfBrowser = (JFBrowser) titleItem.getData();
						jfBrowser.callJS("Done", sid);
					}else {
						// 清空复制项目数据
						DataCacheUtil.removeCopyData(sid);
						// 清除样式笔刷
						cleanStyleBrush(sid);
						// 注销服务端session
						ProjectHTTPUtil.logout(sid);
					}
				}else if(widget instanceof TitleButton titleButton){
					// A title button on a detached SimplePanel closes only that panel, and only
					// when its item is clean. Any other window's close button is handled like the
					// EXIT menu action.
					Shell shell = titleButton.getShell();
					if(shell instanceof SimplePanel simplePanel) {
						TitleItem titleBarItem = simplePanel.getAdapter(TitleItem.class);
						if(titleBarItem.isDirty()) {
							JFBrowser jfBrowser = (JFBrowser) titleBarItem.getData();
							jfBrowser.callJS("Done", titleBarItem.getSid());
						}else {
							shell.close();
						}
					}else {
						notifyAction(new MenuItemEntity(MenuItemModel.EXIT));
					}
				}
			}
			
			@Override
			public void defaultSelect(WindowBarEvent event) {
				// Beeps and asks the browser owning the clicked window, either the detached
				// panel's own browser or the active one, to show its dialog shadow.
				shell.getDisplay().beep();
				
				Control control = (Control) event.widget;
				Shell controlShell = control.getShell();
				if(controlShell instanceof SimplePanel) {
					TitleItem titleBarItem = ((SimplePanel) controlShell).getAdapter(TitleItem.class);
					((JFBrowser) titleBarItem.getData()).callJS("DisplayDialogShadow");
				}else {
					JFBrowser jfBrowser = getActiveBrowser();
					if(jfBrowser != null) {
						jfBrowser.callJS("DisplayDialogShadow");
					}
				}
			}
			
			@Override
			public void menu(WindowBarEvent event) {
				notifyAction((MenuItemEntity) event.data);
			}
		});
	}
	
	private void alertProjectFull(JFBrowser jfBrowser) {
		openWarning(jfBrowser, MessageFormat.format(RCPResources.ProjectFull, projectMaximum));
	}
	
	private void openWarning(JFBrowser jfBrowser, String message) {
		jfBrowser.callJS("AlertMessage", 
				Map.of("type", "warning", "message", message));
	}
	
	private void openError(JFBrowser jfBrowser, String message) {
		jfBrowser.callJS("AlertMessage", 
				Map.of("type", "error", "message", message));
	}

	public void notifyAction(MenuItemEntity menuItemEntity) {
		if(menuItemEntity == null) return;
		
		MenuItemModel model = menuItemEntity.getModel();
		
		// Resolved before the switch: the selected tab's browser, or the home page when nothing is
		// selected. Every alert and dialog below goes to it.
		JFBrowser jfBrowser = getActiveBrowser();
		switch (model) {
			case NEW -> {
				if(windowTitleBar.isProjectFull()) {
					alertProjectFull(jfBrowser);
					// A break inside an arrow-case block leaves the whole switch, so once the
					// limit is reached no dialog opens.
					break;
				}
				jfBrowser.callJS("OpenDialog", "Add");
			}
			case OPEN -> {
				if(windowTitleBar.isProjectFull()) {
					alertProjectFull(jfBrowser);
					break;
				}
				// File picker limited to the "ea" extension. A blank result skips login entirely.
				String path = CallJavaUtil.getFilePath(JSONObject.parseObject("{\"extension\":\"ea\"}"));
				if(StringUtils.isNotBlank(path)) {
					OperateStatus login = ProjectHTTPUtil.login(path);
					// Only status -1 is treated as a failure and shown as an error alert. Any
					// other status produces no feedback here.
					if(-1 == login.getStatus()) {
						openError(jfBrowser, login.getMsg());
					}
				}
			}
			
			case PROJECT -> {
				String path = menuItemEntity.getData().toString();
				// A path that is already open is focused and the method returns, so reopening it
				// never triggers the project-limit alert.
				if(checkOpen(path)) return;
				if(windowTitleBar.isProjectFull()) {
					alertProjectFull(jfBrowser);
					break;
				}
				File zkFile = new File(path);
				if(zkFile.exists()) {
					OperateStatus login = ProjectHTTPUtil.login(path);
					if(-1 == login.getStatus()) {
						openError(jfBrowser, login.getMsg());
					}
				}else {
					openError(jfBrowser, RCPResources.ProjectNotExist);
				}
			}
			case DOWNLOAD -> jfBrowser.callJS("OpenDialog", "Download");
			case SAVEAS -> jfBrowser.callJS("OpenDialog", "SaveAs");
			case AUTHCODE -> jfBrowser.callJS("OpenDialog", "AuthCode");
			case HELP -> HelpDocumentUtil.openHelpDocument();
			case CHECK_UPDATE -> jfBrowser.callJS("OpenDialog", "CheckUpdates");
			case OFFLINE_UPGRADE -> jfBrowser.callJS("OpenDialog", "OfflineUpgrade");
			case ABOUT -> jfBrowser.callJS("OpenDialog", "About");
			case LANG_ZH, LANG_EN -> {
				String nl = menuItemEntity.getData().toString();
				// Prefix test against the current locale. For example, data "zh" with NL "zh_CN"
				// returns without opening the switch dialog.
				if(ConfigINIUtil.getNL().startsWith(nl)) return;
				jfBrowser.callJS("OpenDialog", nl.startsWith("zh") ? "SwitchLangZH" : "SwitchLangEN");
			}
			case EXIT -> {
				// Rebuilt on every exit request. With no dirty items the workbench closes at once.
				// Otherwise the home page and each dirty browser get "Done", and the close waits
				// for saveEnd.
				dirtyBarItems.clear();
				for (TitleItem titleBarItem : getProjectItems()) {
					if(titleBarItem.isDirty()) {
						dirtyBarItems.add(titleBarItem);
					}
				}
				
				if(dirtyBarItems.isEmpty()) {
					workbenchClose();
				}else {
					getHomePageBrowser().callJS("Done");
					for (TitleItem titleBarItem : dirtyBarItems) {
						JFBrowser browser = (JFBrowser) titleBarItem.getData();
						browser.callJS("Done");
					}
				}
			}
			case RESTART -> {
				restart();
			}
			default -> {}
		}
	}
	
	/**
	 * Mirrors EXIT, but asks each dirty browser for "SaveAll" with true. saveEndRestart finishes
	 * the restart once all of them have reported back.
	 */
	public void restart() {
		restartBarItems.clear();
		for (TitleItem titleBarItem : getProjectItems()) {
			if(titleBarItem.isDirty()) {
				restartBarItems.add(titleBarItem);
			}
		}
		if(!restartBarItems.isEmpty()) {
			for (TitleItem titleBarItem : restartBarItems) {
				JFBrowser browser = (JFBrowser) titleBarItem.getData();
				browser.callJS("SaveAll", true);
			}
		}else {
			workbenchRestart();
		}
	}
	
	public void saveEndRestart(TitleItem titleItem) {
		if(restartBarItems.contains(titleItem)) {
			restartBarItems.remove(titleItem);
		}
		// Restarts whenever the list is empty after removal, including when the item was never in
		// it.
		if(restartBarItems.isEmpty()) workbenchRestart();
	}
	
	/**
	 * Merges the main-window tabs with the items of detached panels and drops null or disposed
	 * entries. It returns a fresh list, so callers may change it freely.
	 */
	private List<TitleItem> getProjectItems(){
		List<TitleItem> titleBarItems = new ArrayList<>(windowTitleBar.getProjectItems());
		List<SimplePanel> simplePanels = windowTitleBar.getSimplePanels();
		for (SimplePanel simplePanel : simplePanels) {
			titleBarItems.add(simplePanel.getAdapter(TitleItem.class));
		}
		titleBarItems.removeIf(i -> i == null || i.isDisposed());
		return titleBarItems;
	}
	
	public void saveEnd(TitleItem titleItem) {
		if(dirtyBarItems.contains(titleItem)) dirtyBarItems.remove(titleItem);
		if(dirtyBarItems.isEmpty()) workbenchClose();
	}

	public void workbenchRestart() {
		// Queued on the display's event loop rather than run on the calling thread.
		shell.getDisplay().asyncExec(() -> {
			workbench.restart();
		});
	}
	
	private void workbenchClose() {
		// The CEF runtime is disposed right away, before the workbench close is queued.
		CefApp.getInstance().dispose();
		shell.getDisplay().asyncExec(() -> {
			workbench.close();
		});
	}
	
	private JFBrowser getActiveBrowser() {
		TitleItem selection = windowTitleBar.getSelection();
		if(selection != null) {
			return (JFBrowser) selection.getData();
		}
		return getHomePageBrowser();
	}
	
	private JFBrowser getHomePageBrowser() {
		return (JFBrowser) mainPanel.getHomePage();
	}
	
	/**
	 * The target file is path + separator + name. It fails if that file already exists or if its
	 * parent folder is missing. On success it logs the new project in and returns the path
	 * reported by ProjectService.
	 */
	public OperateStatus create(ProjectInfo projectInfo) {
		File projectFile = new File(projectInfo.getPath() + File.separator + projectInfo.getName());
		if(projectFile.exists()) {
			return OperateStatus.failure(Language.getInstance().FileExists);
		}
		if(!projectFile.getParentFile().exists()) {
			return OperateStatus.failure(Language.getInstance().FilePathExist);
		}
		try {
			ProjectService projectService = EclipseContextUtil.getAdapter(ProjectService.class); 
			String fullPath = projectService.create(projectInfo);
			
			OperateStatus login = ProjectHTTPUtil.login(fullPath);
			if(-1 == login.getStatus()) {
				return login;
			}
			return OperateStatus.success(fullPath);
		} catch (AccessDeniedException e) {
			// Access problems map to the localized NoAccess text. Any other exception is logged
			// and its raw message returned.
			return OperateStatus.failure(Language.getInstance().NoAccess);
		} catch (Exception e) {
			log.error("Create Project Error", e);
			return OperateStatus.failure(e.getMessage());
		}
	}
	
	/**
	 * Renames only the first open item whose record id matches. The redraw is queued on the UI
	 * thread.
	 */
	public void edit(ProjectInfo projectInfo) {
		String id = projectInfo.getId();
		List<TitleItem> projectItems = getProjectItems();
		for (TitleItem titleItem : projectItems) {
			ProjectRecords projectRecords = titleItem.getProjectRecords();
			if(id.equals(projectRecords.getId())) {
				projectRecords.setName(projectInfo.getName());
				shell.getDisplay().asyncExec(() -> titleItem.redraw());
				break;
			}
		}
	}
	
	/**
	 * Returns true as soon as a matching open item exists. The focusing runs directly when the
	 * current thread owns a Display, and otherwise is queued, so it may happen after this method
	 * returns.
	 */
	public boolean checkOpen(String path) {
		Optional<TitleItem> optional = getProjectItems().stream()
			.filter(item -> {
				return item.getProjectRecords().getPath().equals(path);
			}).findFirst();
		
		if(optional.isPresent()) {
			TitleItem titleBarItem = optional.get();
			if(Display.findDisplay(Thread.currentThread()) != null) {
				checkOpen(titleBarItem);
			}else {
				shell.getDisplay().asyncExec(()-> {
					checkOpen(titleBarItem);
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * A detached panel is restored if minimized and then activated. A main-window tab is focused
	 * only when selection succeeds. Either way the record moves to the top of the recents.
	 */
	private void checkOpen(TitleItem titleBarItem) {
		Shell shell = titleBarItem.getShell();
		if(shell instanceof SimplePanel) {
			if(shell.getMinimized()) shell.setMinimized(false);
			shell.setActive();
		}else if(windowTitleBar.selection(titleBarItem)) {
			((PanelComposite)(titleBarItem.getData())).setFocus();
		}
		addRecent(titleBarItem.getProjectRecords());
	}
	
	/**
	 * A path already in recents reuses that record with the new session id. Otherwise the record
	 * is built from the ProjectInfo stored in the file. Failures are logged and rethrown as a
	 * CoreException carrying the default failure status.
	 */
	public void openProject(String sessionId, String path) {
		try {
			Optional<ProjectRecords> optional = recents.stream().filter(history -> history.getPath().equals(path)).findFirst();
			if(optional.isPresent()) {// 已经打开过则重新打开
				// 设置sid
				ProjectRecords projectRecords = optional.get();
				projectRecords.setSid(sessionId);
				shell.getDisplay().asyncExec(() -> openProjectBrowser(sessionId, projectRecords));
			}else {
				
				ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, path);
				String id = projectInfo.getId();
				String name = projectInfo.getName();
				
				// 修正项目打开路径
				File zkFile = new File(path);
				// The stored project folder is the file's grandparent. For /a/b/proj/x.ea that is
				// /a/b, and a different stored value is rewritten into the file.
				String parent = zkFile.getParentFile().getParent();
				if(!projectInfo.getPath().equals(parent)) {
					projectInfo.setPath(parent);
					FileUtil.saveFile(path, JSONObject.toJSONString(projectInfo));
				}
				
				ProjectRecords projectRecords = new ProjectRecords(sessionId, id, name, path, new Date());
				shell.getDisplay().asyncExec(() -> openProjectBrowser(sessionId, projectRecords));
			}
		} catch (Exception e) {
			log.error("Open Project Error", e);
			OperateStatus defaultFailure = OperateStatus.defaultFailure();
			throw new CoreException(defaultFailure.getStatus(), defaultFailure.getMsg());
		}
	}
	
	public void cleanProjectHistory(String path) {
		recents.removeIf(recent -> recent.getPath().equals(path));
	}
	
	/**
	 * Does nothing when createTitleItem returns null. Otherwise it builds the content URL, creates
	 * the browser, links browser and item both ways, selects the browser and records it as recent.
	 */
	private void openProjectBrowser(String sid, ProjectRecords projectRecords) {
		TitleItem titleItem = windowTitleBar.createTitleItem(projectRecords);
		if(titleItem != null) {
			String url = System.getProperty("content", "http://localhost:{0}/sscreen/html/sui-design/content/index.html");
			
			// The port parameter is added as the literal "{0}". MessageFormat then fills that
			// placeholder and the host's, so port 8080 gives localhost:8080 in both places.
			url = UrlUtil.create(url).append("port", "{0}").append("sid", sid).append("projectName", projectRecords.getName()).language().version().buildTime().time().toUrl();
			
			url = MessageFormat.format(url, String.valueOf(JFApplicationListener.getPort()));
			
			JFBrowser jfBrowser = JFBrowserFactory.create(windowTitleBar, mainPanel, url);
			jfBrowser.setData(titleItem);
			
			titleItem.setData(jfBrowser);
			
			mainPanel.select(jfBrowser);
			
			addRecent(projectRecords);
		}
	}
	
	public OperateStatus getHistoryRecords() {
		return OperateStatus.success(Map.of("recents", recents));
	}
	
	/**
	 * Writes recents as JSON into local storage. addRecent also calls it after every change, not
	 * only at shutdown.
	 */
	public void postWorkbenchClose() {
		LocalStorageConfig.setLocalStorage(LocalStorageConfig.recentProjects, JSONObject.toJSONString(recents));
	}
	
	/**
	 * Checks the project limit and logs in the path. Only a -1 login status is passed back, and
	 * everything else counts as success.
	 */
	public OperateStatus download(String path) {
		if(windowTitleBar.isProjectFull()) {
			return OperateStatus.failure(MessageFormat.format(RCPResources.ProjectFull, projectMaximum));
		}
		OperateStatus login = ProjectHTTPUtil.login(path);
		if(-1 == login.getStatus()) {
			return login;
		}
		return OperateStatus.defaultSuccess();
	}
	
	/**
	 * Copy data is dropped on the calling thread. Brush cleanup and the close itself run on the UI
	 * thread, and nothing is closed if no item has this sid.
	 */
	public void closeProject(String sid) {
		// 清空复制项目数据
		DataCacheUtil.removeCopyData(sid);
		shell.getDisplay().asyncExec(() -> {
			// 清除样式笔刷
			cleanStyleBrush(sid);
			
			Optional<TitleItem> optional = getProjectItems().stream()
					.filter(p -> sid.equals(p.getSid())).findFirst();
			if(optional.isPresent()) {
				close(optional.get());
			}
		});
	}
	
	/**
	 * Detached panels close their whole shell. Main-window tabs first clear the program-blocked
	 * flag and then close through the title bar.
	 */
	public void close(TitleItem titleItem) {
		Shell titleShell = titleItem.getShell();
		if(titleShell instanceof SimplePanel) {
			titleShell.close();
		}else {
			windowTitleBar.setProgramBlocked(false);
			windowTitleBar.close(titleItem);
		}
	}
	
	/**
	 * Clears the shared brush only when it belongs to this session, then pushes an empty value to
	 * every open browser through setStyleBrush.
	 */
	private void cleanStyleBrush(String sid) {
		StyleBrush styleBrush = DataCacheUtil.getStyleBrush();
		if(styleBrush != null && sid.equals(styleBrush.getSid())) {
			DataCacheUtil.removeStyleBrush();
			setStyleBrush("", "");
		}
	}
	
	/**
	 * A blank sid clears the shared brush. Either way jsonValue is sent to every open project
	 * browser so they all show the same brush.
	 */
	public void setStyleBrush(String sid, String jsonValue) {
		if(StringUtils.isBlank(sid)) {
			DataCacheUtil.removeStyleBrush();
		}else {
			DataCacheUtil.putStyleBrush(sid, jsonValue);
		}
		List<TitleItem> projectItems = getProjectItems();
		for (TitleItem titleBarItem : projectItems) {
			JFBrowser jfBrowser = (JFBrowser) titleBarItem.getData();
			jfBrowser.callJS("UpdateStyleBrush", jsonValue);
		}
	}
	
	/**
	 * When the record is not already in the list, any entry with the same path is dropped first.
	 * Entries are then trimmed from the end until the size is at most projectMaximum - 1, so
	 * adding one stays within the cap. For example, with a cap of 5 and 7 entries, indices 6, 5
	 * and 4 are removed, leaving 4, and the new one makes 5.
	 */
	private void addRecent(ProjectRecords projectRecords) {
		if(!recents.contains(projectRecords)) {
			String path = projectRecords.getPath();
			Optional<ProjectRecords> optional = recents.stream()
				.filter(recent -> recent.getPath().equals(path)).findFirst();
			if(optional.isPresent()) recents.remove(optional.get());
			// 最多保留 projectMaximum 条历史记录
			for(int i = recents.size() - 1;i >= projectMaximum - 1;i --) {
				recents.remove(i);
			}
			
			projectRecords.setLastUpdateTime(new Date());
			recents.add(projectRecords);
		}else {
			projectRecords.setLastUpdateTime(new Date());
		}
		recents.sort((r1, r2) -> r2.getLastUpdateTime().compareTo(r1.getLastUpdateTime()));
		// 及时更新本地历史记录
		postWorkbenchClose();
	}
	
	public boolean isProjectFull() {
		return windowTitleBar.isProjectFull();
	}
	
}
