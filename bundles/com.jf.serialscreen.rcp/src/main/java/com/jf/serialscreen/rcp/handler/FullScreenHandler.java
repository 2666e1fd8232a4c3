package com.jf.serialscreen.rcp.handler;

import org.eclipse.swt.widgets.Shell;

public class FullScreenHandler {

	/**
	 * Toggles the shell's full screen state when toggle is true; callable from any thread.
	 */
	public static void execute(Shell shell, boolean toggle) {
		if (!toggle || shell.isDisposed()) {
			return;
		}
		shell.getDisplay().asyncExec(() -> {
			if (!shell.isDisposed()) {
				shell.setFullScreen(!shell.getFullScreen());
			}
		});
	}
}
