/*
 * Static slot for the IProjectFunction the app registers; addFunction replaces any earlier one,
 * and get throws a FAILURE CoreException while none is set.
 */
package com.jf.serialscreen.facade;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;

public class ProjectFacade {

	private static volatile IProjectFunction function;

	public static void addFunction(IProjectFunction projectFunction) {
		function = projectFunction;
	}

	public static IProjectFunction get() {
		IProjectFunction f = function;
		if (f == null) throw new CoreException(OperateStatus.FAILURE, "No project function registered");
		return f;
	}
}
