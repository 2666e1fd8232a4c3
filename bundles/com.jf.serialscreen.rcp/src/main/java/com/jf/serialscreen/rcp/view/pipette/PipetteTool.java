/*
 * Starts color picking by queuing one PipetteShell per monitor on the UI thread, each with the
 * same callback and starting cursor position.
 */
package com.jf.serialscreen.rcp.view.pipette;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

public class PipetteTool {

	/**
	 * 打开取色器，根据需求实现<br/>
	 * {@code RGB rgb}<br/>
	 * 
	 */
	public static void doCatchColor(ColorCallBack<RGB> callBack) {
		final Display display = Display.getDefault();
		final Point cursorLocation = display.getCursorLocation();
		final Monitor[] monitors = display.getMonitors();

		for (Monitor monitor : monitors) {
			display.asyncExec(() -> {// 每个显示器各打开一个取色窗口
				try {
					PipetteShell pipetteShell = new PipetteShell(display, monitor, callBack);
					pipetteShell.open(cursorLocation);
					// Each queued task runs its own event loop until its shell is disposed; the
					// finally block closes all pickers if one fails.
					while (!pipetteShell.isDisposed()) {
						if (!display.readAndDispatch()) {
							display.sleep();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					PipetteShell.disposeShell(display);
				}
			});
		}

	}
}
