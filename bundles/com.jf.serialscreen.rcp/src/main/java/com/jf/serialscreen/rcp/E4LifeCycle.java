/*
 * Starts an embedded Spring Boot servlet application inside an Eclipse 4 workbench and wires the
 * main window to it through the E4 lifecycle hooks. postContextCreate boots Spring and publishes
 * its ProjectService bean. processAdditions prepares the main window and registers project
 * operations with ProjectFacade, while the ProjectManage they delegate to is created later by the
 * "runEarlyStartup" runnable, once the shell exists. The facade methods and postWorkbenchClose
 * look ProjectManage up at call time, so they depend on that runnable having run first.
 */
package com.jf.serialscreen.rcp;

import com.jf.serialscreen.core.lang.LanguageUtil;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.IProjectFunction;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.rcp.handler.FullScreenHandler;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.util.AccessControllerUtil;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.rcp.util.ConfigINIUtil;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.util.JNAUtil;
import com.jf.serialscreen.rcp.util.ProjectManage;
import com.jf.serialscreen.rcp.util.RectangleUtil;
import com.jf.serialscreen.rcp.util.UpgradeUtil;
import com.jf.serialscreen.rcp.view.BrowserPart;
import com.jf.serialscreen.service.ServiceApplication;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.service.ProjectService;
import com.jf.window.core.ScaleFactor;

import java.io.IOException;

import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PostWorkbenchClose;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

public class E4LifeCycle {

    @PostContextCreate
    void postContextCreate(IEclipseContext workbenchContext) {
        AccessControllerUtil.checkPermission();
        JNAUtil.checkProcess();
        // The caller's context class loader is saved so the finally block can restore it even when
        // Spring startup throws.
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Spring finds classes and resources through the thread context class loader, which
            // under OSGi need not see this bundle's classpath, so the bundle's own loader is
            // installed for the duration of startup.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // Stops embedded Tomcat from installing its URL stream handler factory, which
            // java.net.URL accepts only once per JVM.
            TomcatURLStreamHandlerFactory.disable();
            SpringApplicationBuilder builder = new SpringApplicationBuilder(ServiceApplication.class);
            // headless(false) keeps AWT usable, which the SWT_AWT browser embedding needs, and
            // SERVLET makes Spring start an embedded web server.
            ConfigurableApplicationContext context = builder
                .headless(false)
                .web(WebApplicationType.SERVLET)
                .run();
            // Stored under the key "ProjectService" so UI code can fetch the bean from the shared
            // context.
            EclipseContextUtil.set(ProjectService.class.getSimpleName(), context.getBean(ProjectService.class));
            UpgradeUtil.executeCode();
        } finally {
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    @PreSave
    void preSave(IEclipseContext workbenchContext) {

    }

    @ProcessAdditions
    void processAdditions(MApplication application, EModelService modelService) {
        IEclipseContext context = application.getContext();
        try {
            // A locked instance location means another running instance holds the workspace, so
            // this launch exits with status 0 before any window is built; if isLocked throws, the
            // trace is printed and startup goes on.
            Location location = (Location) context.get("instanceLocation");
            if (location.isLocked()) {
                System.exit(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Scale factor and language are set before the model is rendered, so widgets created
        // afterwards see them.
        ScaleFactor.initScaleFactor();
        LanguageUtil.setLanguage(ConfigINIUtil.getNL());
        MTrimmedWindow window = (MTrimmedWindow) modelService.find("org.eclipse.e4.window.main", application);
        window.setLabel("Easy Accomplish("+ VersionInfo.getVersion()+")");
        // The renderer reads styleOverride from the persisted state and creates the shell with
        // SWT.NO_TRIM, without native title bar and border.
        window.getPersistedState().put("styleOverride", String.valueOf(SWT.NO_TRIM));
        EclipseContextUtil.set(EclipseContextUtil.Window, window);
        // Each method looks ProjectManage up at call time, because it is only registered when
        // runEarlyStartup runs; the Object arguments are cast to ProjectInfo, so any other type
        // throws ClassCastException.
        ProjectFacade.addFunction(new IProjectFunction() {
            @Override
            public OperateStatus create(Object projectInfo) {
                return EclipseContextUtil.getAdapter(ProjectManage.class).create((ProjectInfo) projectInfo);
            }

            @Override
            public void edit(Object projectInfo) {
                EclipseContextUtil.getAdapter(ProjectManage.class).edit((ProjectInfo) projectInfo);
            }

            @Override
            public boolean checkOpen(String path) {
                return EclipseContextUtil.getAdapter(ProjectManage.class).checkOpen(path);
            }

            @Override
            public void openProject(String sessionId, String path) {
                EclipseContextUtil.getAdapter(ProjectManage.class).openProject(sessionId, path);
            }

            @Override
            public void closeProject(String sid) {
                EclipseContextUtil.getAdapter(ProjectManage.class).closeProject(sid);
            }

            @Override
            public void cleanProjectHistory(String path) {
                EclipseContextUtil.getAdapter(ProjectManage.class).cleanProjectHistory(path);
            }

            @Override
            public OperateStatus download(String path) {
                return EclipseContextUtil.getAdapter(ProjectManage.class).download(path);
            }

            @Override
            public boolean isProjectFull() {
                return EclipseContextUtil.getAdapter(ProjectManage.class).isProjectFull();
            }

            @Override
            public Object findLocal() {
                return CallJavaUtil.findLocalNatCrossInfos(null);
            }
        });
        // The runnable must run on the UI thread after the window has been rendered, since it
        // casts window.getWidget() to a Shell and reads the browser part's object.
        context.set("runEarlyStartup", new Runnable() {
            @Override
            public void run() {
                Shell shell = (Shell) window.getWidget();
                Display display = shell.getDisplay();
                Rectangle shellBounds = RectangleUtil.getBounds(display, window.getWidth(), window.getHeight());
                shell.setLocation(shellBounds.x, shellBounds.y);
                // Taken once and used as the reference for every later display-change check.
                int screennum = ScaleFactor.getScreennum(shell);
                MPart element = (MPart) modelService.find("rcp.part.browser", window);
                BrowserPart browserPart = (BrowserPart) element.getObject();
                IWorkbench workbench = context.get(IWorkbench.class);
                // Built here because it needs the live shell, the workbench and the browser part
                // instance.
                ProjectManage projectManage = new ProjectManage(shell, workbench, browserPart);
                EclipseContextUtil.set(ProjectManage.class.getSimpleName(), projectManage);
                // The filter sees every key-down on the display and tells FullScreenHandler
                // whether the key was F11.
                display.addFilter(SWT.KeyDown, e -> {
                    FullScreenHandler.execute(shell,
                        e.keyCode == SWT.F11);
                });
                // Polls every 1000 ms for a change of display scaling; the loop ends when the
                // shell is disposed or the user picks restart, and otherwise reschedules itself.
                display.timerExec(1000, new Runnable() {
                    @Override
                    public void run() {
                        if (shell.isDisposed()) {
                            return;
                        }
                        if (ScaleFactor.isDisplayChange(screennum)) {
                            int open = MessageDialog.open(MessageDialog.INFORMATION, shell, RCPResources.ZoomChanged, RCPResources.ZoomChangedInfo, SWT.NONE, RCPResources.RestartNow, RCPResources.No);
                            // MessageDialog.open returns the index of the pressed button, and 0 is
                            // RestartNow, the first label given.
                            if (open == 0) {
                                projectManage.restart();
                                return;
                            }
                            ScaleFactor.isDisplayChange(screennum);
                        }
                        display.timerExec(1000,this);
                    }
                });
            }
        });
    }

    @ProcessRemovals
    void processRemovals(IEclipseContext workbenchContext) {

    }

    @PostWorkbenchClose
    void postWorkbenchClose(IEclipseContext workbenchContext) {
        // ProjectManage does its close handling first; then every descendant process of this JVM,
        // children and their children, is killed forcibly.
        EclipseContextUtil.getAdapter(ProjectManage.class).postWorkbenchClose();
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

}
