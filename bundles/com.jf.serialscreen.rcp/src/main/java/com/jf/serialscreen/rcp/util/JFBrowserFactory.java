/*
 * Answers named calls from page scripts in the app's browser panels. Each create call returns an
 * anonymous JFBrowser whose callJava switches on the function name and reads positional arguments
 * from the JSON array. It answers through the Java2JSCallback: most cases hand it a lambda, while
 * the upgrade, install and colour cases push a value later from a completion callback. Handlers
 * that act on the current project read this panel's TitleItem from getData(), so that data must be
 * set before such calls arrive. Unknown names and exceptions that reach the outer catch are only
 * logged, so no answer is sent.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.p2.util.InstallUtil;
import com.jf.serialscreen.p2.util.P2Util;
import com.jf.serialscreen.rcp.browser.JFBrowser;
import com.jf.serialscreen.rcp.browser.Java2JSCallback;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.view.pipette.PipetteTool;
import com.jf.serialscreen.rcp.vo.FindNatCrossInfoCallback;
import com.jf.serialscreen.rcp.vo.NatCrossInfo;
import com.jf.serialscreen.service.compile.JavaScriptUtil;
import com.jf.window.core.MainPanel;
import com.jf.window.core.SimplePanel;
import com.jf.window.core.SimpleTitleBar;
import com.jf.window.core.TitleItem;
import com.jf.window.core.WindowTitleBar;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

public class JFBrowserFactory {
	final static Log log = LogFactory.getLog(JFBrowserFactory.class);
	/**
	 * Short form for panels that are not the homepage.
	 */
	public static JFBrowser create(WindowTitleBar windowTitleBar, MainPanel mainPanel, String url) {
		return create(windowTitleBar, mainPanel, url, false);
	}
	
	public static JFBrowser create(WindowTitleBar windowTitleBar, MainPanel mainPanel, String url, boolean isHomepage) {
		return new JFBrowser(mainPanel, url) {
			@Override
			public void callJava(String funcName, JSONArray array, Java2JSCallback java2jsCallback) {
				// Serialized once and reused in the info log and both error logs.
				String args = array.toJSONString();
				// Every call except SetCopyCache is logged at info level together with its
				// arguments.
				if(!"SetCopyCache".equals(funcName))log.info("CallJava(" + funcName + ", " + args + ")");
				try {
					switch (funcName) {
					case "GetLocalStorage":
						// Argument 0 is an array of storage keys, and the answer maps each key to
						// its stored string.
						java2jsCallback.call(() -> LocalStorageConfig.getLocalStorage(array.getJSONArray(0)));
						break;
					case "SetLocalStorage"://缓存数据
						java2jsCallback.call(() -> LocalStorageConfig.setLocalStorage(array.getJSONArray(0)));
						break;
					case "GetDirectory":
						java2jsCallback.call(() -> CallJavaUtil.getDirectory());
						break;
					case "SetStyleBrush":
						java2jsCallback.call(() -> { EclipseContextUtil.getAdapter(ProjectManage.class).setStyleBrush(((TitleItem)getData()).getSid(), array.getString(0)); });
						break;
					case "SelectImage":
						java2jsCallback.call(() -> CallJavaUtil.selectImage(array.getJSONObject(0)));
						break;
					case "GetFilePath":
						// With no arguments, an empty options object is passed, because index 0 of
						// an empty array would throw.
						java2jsCallback.call(() -> CallJavaUtil.getFilePath(array.isEmpty() ? new JSONObject() : array.getJSONObject(0)));
						break;
					case "UnescapeJava":
						java2jsCallback.call(() -> UnescapeJavaUtil.unescapeJava(array.getString(0)));
						break;
					case "CheckOperateExpression":
						{
							// The arguments are [calculateType, constants, matchers]. They are
							// converted before the callback, so malformed input fails here,
							// reaches the outer catch and gets no answer.
							List<String> constants = array.getJSONArray(1).toJavaList(String.class);
							List<Integer> matchers = array.getJSONArray(2).toJavaList(Integer.class);
							int calculateType = array.getIntValue(0);
							java2jsCallback.call(() -> {
								try {
									// Any validation exception becomes a SyntaxError failure
									// status instead of propagating.
									JavaScriptUtil.checkOperateExpression(calculateType, constants, matchers);
									return OperateStatus.defaultSuccess();
								}catch (Exception e) {
									return OperateStatus.failure(RCPResources.SyntaxError);
								}
							});
						}
						break;
					case "CheckBoolExpression":
						{
							List<String> constants = array.getJSONArray(1).toJavaList(String.class);
							List<Integer> matchers = array.getJSONArray(2).toJavaList(Integer.class);
							int calculateType = array.getIntValue(0);
							java2jsCallback.call(() -> {
								try {
									boolean isTrue = JavaScriptUtil.checkBoolExpression(calculateType, constants, matchers);
									// Unlike CheckOperateExpression, a false result is also
									// reported as SyntaxError.
									return isTrue ? OperateStatus.defaultSuccess() : OperateStatus.failure(RCPResources.SyntaxError);
								}catch (Exception e) {
									return OperateStatus.failure(RCPResources.SyntaxError);
								}
							});
						}
						break;
					case "UnescapeJavaScriptFunction":
						java2jsCallback.call(() -> {
							try {
								JavaScriptUtil.checkFunction(array.getString(0));
								return OperateStatus.defaultSuccess();
							}catch (Exception e) {
								return OperateStatus.failure(RCPResources.SyntaxError);
							}
						});
						break;
					case "ExecuteUpgrade":
						try {
							// The answer is a plain boolean sent on completion, and preferences
							// are updated only on success before reporting. A synchronous throw
							// sends false at once.
							P2Util.execute(array.getString(0), status -> {
								if(status.isOK()) {
									UpgradeUtil.updateEclipsePreferences();                   
								}
								java2jsCallback.callValue(status.isOK());
							});
						} catch (Exception e) {
							java2jsCallback.callValue(false);
						}
						break;
					case "ExecuteInstall":
						// Answers with an OperateStatus, where a non-OK result maps to
						// InvalidPackage. There is no local catch, so a synchronous throw gets no
						// answer.
						InstallUtil.execute(array.getString(0), status -> {
							java2jsCallback.callValue(status.isOK() ? OperateStatus.defaultSuccess() : OperateStatus.failure(RCPResources.InvalidPackage));
						});
						break;
					case "SaveEnd":
						java2jsCallback.call(() -> { EclipseContextUtil.getAdapter(ProjectManage.class).saveEnd((TitleItem)getData()); });
						break;
					case "SaveEndRestart":
						java2jsCallback.call(() -> { EclipseContextUtil.getAdapter(ProjectManage.class).saveEndRestart((TitleItem)getData()); });
						break;
					case "RestartIDE":
						java2jsCallback.call(() -> { EclipseContextUtil.getAdapter(ProjectManage.class).workbenchRestart(); });
						break;
					case "GetColor":
						try {
							PipetteTool.doCatchColor((rgb) -> {
								// Lowercase two-digit hex per channel: red 255, green 8, blue 0
								// gives "#ff0800".
								java2jsCallback.callValue(String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));
							});
						} catch (Exception e) {
							java2jsCallback.callValue(OperateStatus.defaultFailure());
						}
						break;
					case "StartSearchIP":
						// Only the "local" mode searches, and no answer goes through
						// java2jsCallback. On a new thread, each result is pushed with
						// callJS("SetIP"), followed by a final {"end": true} on close.
						if("local".equals(array.getString(0))) {
							new Thread(() -> CallJavaUtil.findLocalNatCrossInfos(new FindNatCrossInfoCallback() {
								
								@Override
								public void find(NatCrossInfo natCrossInfo) {
									callJS("SetIP", OperateStatus.success(natCrossInfo));
								}
								@Override
								public void close() {
									callJS("SetIP", OperateStatus.success(Map.of("end", true)));
								}
							})).start();
						}
						break;
					case "GetRecentProjects":
						java2jsCallback.call(() -> EclipseContextUtil.getAdapter(ProjectManage.class).getHistoryRecords());
						break;
					case "SetDirty":
						// A missing argument reads as false through getBooleanValue.
						java2jsCallback.call(() -> ((TitleItem)getData()).setDirty(array.getBooleanValue(0)));
						break;
					case "Close":
						java2jsCallback.call(() -> { EclipseContextUtil.getAdapter(ProjectManage.class).close((TitleItem)getData()); });
						break;
					case "ProgramBlocked":
						java2jsCallback.call(() -> {
							// A panel in its own SimplePanel shell updates that shell's title bar;
							// any other panel uses the windowTitleBar given to create.
							Shell shell = getShell();
							if (shell instanceof SimplePanel) {
								SimpleTitleBar simpleTitleBar = ((SimplePanel)shell).getAdapter(SimpleTitleBar.class);
								simpleTitleBar.setProgramBlocked(array.getBooleanValue(0));
							}else {
								windowTitleBar.setProgramBlocked(array.getBooleanValue(0));
							}
						});
						break;
					case "CheckIDEUpdate":
						java2jsCallback.call(() -> UpgradeUtil.checkIDEUpdate());
						break;
					case "InstallRepository":
						// The whole argument array and the callback are passed on, so
						// installRepository decides when to answer.
						CallJavaUtil.installRepository(array, java2jsCallback);
						break;
					case "SetCopyCache": // 设置复制缓存
						java2jsCallback.call(() -> {
							// Stored under this panel's sid with arguments 0 and 1; GetCopyCache
							// reads back by a single key and wraps the result in a success status.
							DataCacheUtil.putCopyData(((TitleItem)getData()).getSid(), array.getString(0), array.getString(1));
						});
						break;
					case "GetCopyCache": // 获取复制缓存
						java2jsCallback.call(() -> OperateStatus.success(DataCacheUtil.getCopyData(array.getString(0))));
						break;
					case "SetLang":
						java2jsCallback.call(() -> {
							// The language is written before the restart is requested.
							ConfigINIUtil.setNL(array.getString(0));
							EclipseContextUtil.getAdapter(ProjectManage.class).restart();
						});
						break;
					case "OpenBrowser":
						java2jsCallback.call(() -> openBrowser(array.getString(0)));
						break;
					default:
						log.error("Unconfigured functions " + funcName + "-" + args);
					}
					
				} catch (Exception e) {
					log.error("JSCallback error " + funcName + "-" + args, e);
				}
			}
			
			@Override
			public boolean isHomepage() {
				return isHomepage;
			}
		};
	}
	
	private static boolean openBrowser(String url) {
		String lower = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			return Program.launch(url.trim());
		}
		log.error("OpenBrowser rejected non-web address: " + url);
		return false;
	}
	
}
