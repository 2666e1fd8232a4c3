/*
 * Gets and stores objects by name in this bundle's OSGi service context, creating that context
 * when none exists yet, and gets the main window's SWT shell from the trimmed window stored under
 * "Window".
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.util.Arrays;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.swt.widgets.Shell;

public class EclipseContextUtil {

	public static final String Window = "Window";

	public static Shell getWindowShell() {
		return (Shell) getAdapter(Window, MTrimmedWindow.class).getWidget();
	}

	public static <T> T getAdapter(Class<T> adapter) {
		return getAdapter(adapter.getSimpleName(), adapter);
	}

	public static <T> T getAdapter(String name, Class<T> adapter) {
		Object object = getActivatorIEclipseContext().get(name);
		// Matches only the exact class or an interface declared directly on the object's class, so
		// a subclass or an inherited interface gives null; a name with no entry makes getClass
		// throw NullPointerException.
		if ((adapter.isInterface() && Arrays.asList(object.getClass().getInterfaces()).contains(adapter))
				|| object.getClass().equals(adapter)) {
			return adapter.cast(object);
		}
		return null;
	}

	public static void set(String name, Object object) {
		getActivatorIEclipseContext().set(name, object);
	}

	public static IEclipseContext getActivatorIEclipseContext() {
		IEclipseContext eclipseContext = EclipseContextFactory.getServiceContext(Activator.context);
		if (eclipseContext == null) {
			eclipseContext = EclipseContextFactory.createServiceContext(Activator.context);
		}
		return eclipseContext;
	}
}
