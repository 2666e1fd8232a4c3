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
	public static void doCatchColor(ColorCallBack<RGB> c) {
		final Display d = Display.getDefault();
		// Read once, before any shell opens.
		final Point l = d.getCursorLocation();
		final Monitor[] ms = d.getMonitors();

		for (Monitor m : ms) {
			// Each shell runs its own nested event loop; finally closes all pickers, so one
			// failure or pick ends every loop.
			d.asyncExec(() -> {// 每个显示器各打开一个取色窗口
				try {
					PipetteShell p = new PipetteShell(d, m, c);
					p.open(l);
					while (!p.isDisposed()) {
						if (!d.readAndDispatch()) {
							d.sleep();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					PipetteShell.disposeShell(d);
				}
			});
		}

	}
}
