/*
 * Embeds a JCEF Chromium browser in an SWT composite through an SWT_AWT frame and bridges calls
 * between page JavaScript and Java. Each instance builds a CefApp from the static builder's
 * settings, creates a client and a browser for the given URL, and registers message routers.
 * "CallJava" hands JSON requests of method and params to the overridable callJava on the SWT UI
 * thread. "JsResult" delivers answers for callJSWithResult, which keys a latch by a random sid and
 * waits up to five seconds. The AWT component is resized several times to correct for display
 * scaling, and disposal closes the browser on a background thread.
 */
package com.jf.serialscreen.rcp.browser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.handler.ContextMenuHandler;
import com.jf.serialscreen.rcp.browser.handler.DevToolsDialog;
import com.jf.serialscreen.rcp.browser.handler.JFCefMessageRouterHandler;
import com.jf.serialscreen.rcp.handler.FullScreenHandler;
import com.jf.serialscreen.rcp.util.DataCacheUtil;
import com.jf.serialscreen.rcp.vo.StyleBrush;
import com.jf.window.core.PanelComposite;
import com.jf.window.core.ScaleFactor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.friwi.jcefmaven.CefAppBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class JFBrowser extends PanelComposite {

    private static final Log log = LogFactory.getLog(JFBrowser.class);

    private static final CefAppBuilder builder = new CefAppBuilder();

    static {
        // Windowed rendering: CEF draws into a native heavyweight component, which is then added
        // to the AWT frame.
        builder.getCefSettings().windowless_rendering_enabled = false;
        // The DevTools port is open only when the setting remote.debugging.port names one.
        builder.getCefSettings().remote_debugging_port = Integer.getInteger("remote.debugging.port", 0);

        // Turns off Chromium's same-origin checks so the page can request other origins.
        builder.addJcefArgs("--disable-web-security");
        builder.addJcefArgs("persist_user_preferences=false");
        // No separate GPU process: CEF aborts when its helpers are ended at exit before it is down.
        builder.addJcefArgs("--in-process-gpu");
        // In development the install directory comes from the jcef system property, which must be
        // set because new File(null) throws NullPointerException; installed builds append
        // jcef-bundle to the install location path, which relies on that path ending with a
        // separator.
        if (Platform.inDevelopmentMode()) {
            builder.setInstallDir(new File(System.getProperty("jcef")));
        } else {
            builder.setInstallDir(new File(Platform.getInstallLocation().getURL().getFile() + "jcef-bundle"));
        }
    }

    private CefBrowser browser;
    /**
     * Pending callJSWithResult requests keyed by sid; every access synchronizes on the map because
     * entries are added by the waiting caller and removed by the JsResult handler on another
     * thread. An entry whose wait timed out stays until a result with its sid arrives.
     */
    private Map<String, JFCountDownLatch> countDownLatches = new HashMap<>();

    /**
     * A one-shot latch carrying the page's string answer; setResult runs before countDown, and
     * CountDownLatch guarantees the thread returning from await sees it.
     */
    class JFCountDownLatch extends CountDownLatch {

        private String result;

        public JFCountDownLatch(int count) {
            super(count);
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }

    public JFBrowser(Composite parent, String url) {
        // SWT.EMBEDDED is required for SWT_AWT.new_Frame to attach an AWT frame to this composite,
        // and NO_BACKGROUND keeps SWT from painting over the browser.
        super(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        try {
            Shell shell = parent.getShell();
            Display display = shell.getDisplay();
            CefApp cefApp = builder.build();
            CefClient client = cefApp.createClient();
            Frame frame = SWT_AWT.new_Frame(this);
            frame.setVisible(true);
            // The two false arguments ask for a windowed, non-transparent browser, matching
            // windowless_rendering_enabled = false.
            browser = client.createBrowser(url, false, false);
            Component component = browser.getUIComponent();
            frame.add(component);
            if (isCallJava()) {
                // The page calls window.CallJava with a JSON request such as
                // {"method":"openProject","params":["s1","/p"]}, which this router passes to the
                // handler below.
                CefMessageRouter.CefMessageRouterConfig cmrc = new CefMessageRouter.CefMessageRouterConfig("CallJava", "CallJavaCancel");
                CefMessageRouter msgRouter = CefMessageRouter.create(cmrc);
                msgRouter.addHandler(new JFCefMessageRouterHandler() {
                    @Override
                    public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request, boolean persistent,
                                           Java2JSCallback java2jsCallback) {
                        // onQuery returns true at once to claim the query, and the work moves to
                        // the SWT UI thread so callJava may touch widgets; any parse or call
                        // failure is answered with a failure OperateStatus carrying the exception
                        // message.
                        display.asyncExec(() -> {
                            try {
                                JSONObject arguments = JSON.parseObject(request);
                                String method = arguments.getString("method");
                                JSONArray params = arguments.getJSONArray("params");
                                JFBrowser.this.callJava(method, params, java2jsCallback);
                            } catch (Exception e1) {
                                java2jsCallback.callValue(
                                    JSON.toJSONString(OperateStatus.failure(e1.getMessage())));
                            }
                        });
                        return true;
                    }
                }, true);
                client.addMessageRouter(msgRouter);
            }
            // The JsResult router carries answers for callJSWithResult: the page sends
            // {"sid":...,"result":...}, and the matching latch is filled, released and removed.
            // Blank requests and unknown or already answered sids are claimed with true and
            // dropped.
            CefMessageRouter.CefMessageRouterConfig cmrc = new CefMessageRouter.CefMessageRouterConfig("JsResult", "JsResultCancel");
            CefMessageRouter msgRouter = CefMessageRouter.create(cmrc);
            msgRouter.addHandler(new JFCefMessageRouterHandler() {
                @Override
                public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request, boolean persistent,
                                       Java2JSCallback java2jsCallback) {
                    if (StringUtils.isBlank(request)) {
                        return true;
                    }
                    JSONObject result = JSON.parseObject(request);
                    String sid = result.getString("sid");
                    synchronized (countDownLatches) {
                        if (!countDownLatches.containsKey(sid)) {
                            return true;
                        }
                        JFCountDownLatch countDownLatch = countDownLatches.get(sid);
                        countDownLatch.setResult(result.getString("result"));
                        countDownLatch.countDown();
                        countDownLatches.remove(sid);
                    }
                    return true;
                }
            }, true);
            client.addMessageRouter(msgRouter);
            client.addContextMenuHandler(new ContextMenuHandler(frame));
            client.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
                // Created on the first key event and then reused for this client.
                DevToolsDialog devToolsDlg;

                @Override
                public boolean onKeyEvent(CefBrowser cefBrowser, CefKeyboardHandler.CefKeyEvent event) {
                    if (devToolsDlg == null) {
                        devToolsDlg = new DevToolsDialog(frame, browser);
                    }
                    return JFBrowser.this.onKeyEvent(shell, cefBrowser, event, frame, devToolsDlg);
                }
            });

            // Fixed at construction, so every later resize uses the scale factor of this screen.
            int screennum = ScaleFactor.getScreennum(shell);
            // The size is applied now and again after 100 ms and 500 ms, so a size computed before
            // the SWT and AWT layouts settle is overwritten.
            display.asyncExec(() -> {
                if (shell.isDisposed()) {
                    return;
                }
                resetComponentSize(component, ScaleFactor.getScaleFactor(screennum));
                display.timerExec(100, () -> resetComponentSize(component, ScaleFactor.getScaleFactor(screennum)));
                display.timerExec(500, () -> resetComponentSize(component, ScaleFactor.getScaleFactor(screennum)));
            });
            // onLoadEnd arrives off the UI thread, so the work hops to the display; it may fire
            // once per loaded frame, and each time reapplies the style brush and size.
            client.addLoadHandler(new CefLoadHandlerAdapter() {
                @Override
                public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                    log.info("Browser load handler trigger");
                    display.asyncExec(() -> {
                        JFBrowser.this.onLoadEnd(display, shell, component, screennum);
                        display.timerExec(100, () -> resetComponentSize(component, ScaleFactor.getScaleFactor(screennum)));
                    });
                }
            });
            client.addRequestHandler(new CefRequestHandlerAdapter() {
                @Override
                public boolean onOpenURLFromTab(CefBrowser browser, CefFrame frame, String target_url, boolean user_gesture) {
                    return true; // cancel this tab creation request in CEF
                }
            });
            addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    // The listener removes itself first so the shutdown runs only once.
                    JFBrowser.this.removeDisposeListener(this);
                    // Shutdown runs on a new thread and is skipped once CefApp has terminated;
                    // close(true) forces the browser closed, and the CefApp itself is disposed
                    // only when isHomepage() is true.
                    new Thread(() -> {
                        if (CefApp.getState() == CefApp.CefAppState.TERMINATED) {
                            return;
                        }
                        browser.close(true);
                        client.dispose();
                        if (isHomepage()) {
                            cefApp.dispose();
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Browser initialization error", e);
        }
    }

    /**
     * F12 shows the DevTools dialog on any event type for that key, while fullscreen is toggled
     * only on a raw key-down with the given native code; returning false lets CEF go on handling
     * every key.
     */
    public boolean onKeyEvent(Shell shell, CefBrowser cefBrowser, CefKeyboardHandler.CefKeyEvent event, Frame frame,DevToolsDialog devToolsDlg) {
        if (event.windows_key_code == KeyEvent.VK_F12) {
            devToolsDlg.setVisible(true);
        }
        FullScreenHandler.execute(shell,
            event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN && event.native_key_code == 5701633);//F11
        return false;
    }

    /**
     * Pushes the cached style brush, if any, to the page as Java2Js("UpdateStyleBrush", ...)
     * before resizing.
     */
    public void onLoadEnd(Display display, Shell shell, Component component, int screennum) {
        StyleBrush styleBrush = DataCacheUtil.getStyleBrush();
        if (styleBrush != null) {
            callJS("UpdateStyleBrush", styleBrush.getValue());
        }
        resetComponentSize(component, ScaleFactor.getScaleFactor(screennum));

    }

    /**
     * Calls after disposal are ignored; "url" and 0 are only the source URL and line CEF reports
     * for errors in the script.
     */
    public void callJavascript(String javascript) {
        if (isDisposed()) {
            return;
        }
        browser.executeJavaScript(javascript, "url", 0);
    }

    /**
     * The method name goes between quotes unescaped, so it must not contain a double quote or
     * backslash; params become one JSON array, e.g. callJS("load", 1, "a") runs
     * Java2Js("load",[1,"a"]) and callJS("load") runs Java2Js("load").
     */
    public void callJS(String method, Object... params) {
        String javascript;
        if (params.length == 0) {
            javascript = "Java2Js(\"" + method + "\")";
        } else {
            javascript = "Java2Js(\"" + method + "\"," + JSON.toJSONString(params) + ")";
        }
        callJavascript(javascript);
    }

    /**
     * Blocks the calling thread for up to 5 seconds and returns null on timeout or interruption.
     * The latch is registered before the script runs so an early answer finds its sid; the page
     * must answer through JsResult with the same sid.
     */
    public String callJSWithResult(String method, Object... params) {
        String sid = UUID.randomUUID().toString();
        String javascript;
        if (params.length == 0) {
            javascript = "Java2JsWithResult(\"" + sid + "\",\"" + method + "\")";
        } else {
            javascript = "Java2JsWithResult(\"" + sid + "\",\"" + method + "\"," + JSON.toJSONString(params) + ")";
        }
        JFCountDownLatch countDownLatch = new JFCountDownLatch(1);
        synchronized (countDownLatches) {
            countDownLatches.put(sid, countDownLatch);
        }
        callJavascript(javascript);
        try {
            if (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return countDownLatch.getResult();
    }


    /**
     * Below 1.75 the client area is divided by the factor, capped at the area itself; from 1.75 to
     * below 2 it is multiplied by factor minus 0.6, above 2 by factor minus 1.36, and exactly 2
     * keeps it. For 1000x800: 1.25 gives 800x640, 1.8 gives 1200x960, 2.5 gives 1140x912, 0.8
     * stays 1000x800.
     */
    private Dimension scaleComponentSize(Component component, float scaleFactor) {
        Rectangle clientArea = getClientArea(); // 获取SWT组件的宽度和高度

        Dimension scaleDimension = new Dimension(clientArea.width, clientArea.height);
        if (scaleFactor < 1.75) {
            scaleDimension.width = convert(scaleFactor, clientArea.width);
            scaleDimension.height = convert(scaleFactor, clientArea.height);
        } else if (scaleFactor < 2) {
            scaleFactor -= 0.6f;
            scaleDimension.width = (int) (scaleDimension.width * scaleFactor);
            scaleDimension.height = (int) (scaleDimension.height * scaleFactor);
        } else if (scaleFactor > 2) {
            scaleFactor -= 1.36f;
            scaleDimension.width = (int) (scaleDimension.width * scaleFactor);
            scaleDimension.height = (int) (scaleDimension.height * scaleFactor);
        }
        return scaleDimension;
    }

    private void resetComponentSize(Component component, float scaleFactor) {
        component.setVisible(true);
        Dimension scaledSize = scaleComponentSize(component, scaleFactor);
        component.setSize(scaledSize);
    }

    /**
     * Divides and rounds, then takes the smaller value so the result never exceeds number: 1000 at
     * 0.8 would be 1250 but stays 1000.
     */
    private int convert(float scaleFactor, int number) {
        return Math.min(Math.round(number / scaleFactor), number);
    }

    /**
     * Subclasses returning false get no CallJava router, so page calls to window.CallJava find no
     * handler.
     */
    public boolean isCallJava() {
        return true;
    }

    /**
     * The base does nothing and never answers the query; subclasses that serve CallJava must reply
     * through java2jsCallback.
     */
    public void callJava(String method, JSONArray arguments, Java2JSCallback java2jsCallback) {
    }

    /**
     * Only a browser returning true disposes the CefApp on disposal; others close just their
     * browser and client.
     */
    public boolean isHomepage() {
        return false;
    }

}
