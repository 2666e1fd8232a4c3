/*
 * A small borderless window that follows the pipette cursor. It shows a magnified view from
 * PipetteCanvas above a label with resolvePoint, which PipetteShell sets to the monitor size, and
 * the color under the cursor. PipetteShell feeds it through setInput. Holding Ctrl switches the
 * color text from RGB to hex through display-wide key filters, which dispose removes.
 */
package com.jf.serialscreen.rcp.view.pipette;

import com.jf.serialscreen.rcp.util.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

class Details extends Shell {

	private PipetteCanvas pipetteCanvas;
	private CLabel infoLabel;
	private final Point resolvePoint;
	private int red = 0, green = 0, blue = 0;
	private final static String HEX = "#%02x%02x%02x";
	private final static String RGB = "RGB:({0},{1},{2})";
	private boolean isDispose = false;

	private boolean ctrlDown = false;
	/**
	 * Registered as a display filter, so it sees Ctrl presses from any window; the isDispose check
	 * keeps it from touching the label after dispose.
	 */
	private Listener ctrlListener = event -> {
		if (isDispose) {
			return;
		}
		if (event.keyCode == SWT.CTRL) {
			// KeyDown sets the flag and KeyUp clears it, so hex shows only while Ctrl is held.
			ctrlDown = (event.type == SWT.KeyDown);
			resetInfo();
		}
	};
	/**
	 * 屏幕效果显示放大倍数
	 */
	public static final int SCALE = 4;
	private final static int HEIGHT_INFO_LABEL = 45;
	private final static int SPACING = 3;
	private final static int WIDTH_RATIO = 37;
	private final static int HEIGHT_RATIO = 27;
	/**
	 * The canvas shows 37x27 source pixels at 4x (148x108), with a 3 px margin on each side and a
	 * 45 px label below.
	 */
	public final static int WIDTH = WIDTH_RATIO * SCALE + SPACING * 2;// 154
	public final static int HEIGHT = HEIGHT_RATIO * SCALE + HEIGHT_INFO_LABEL + SPACING * 2;// 159
	private final static Rectangle PIPETTE_RECTANGLE;
	private final static Rectangle INFO_RECTANGLE;

	static {
		PIPETTE_RECTANGLE = new Rectangle(SPACING, SPACING, WIDTH_RATIO * SCALE, HEIGHT_RATIO * SCALE);// 3,3,148,108
		INFO_RECTANGLE = new Rectangle(SPACING, SPACING + PIPETTE_RECTANGLE.height, WIDTH_RATIO * SCALE, HEIGHT - SPACING * 2 - PIPETTE_RECTANGLE.height);// 3,111,148,45
	}

	/**
	 * The corner points match WIDTH 154 and HEIGHT 159, so changing SCALE or the ratios requires
	 * changing these numbers too.
	 */
	private final static Region REGION = new Region();
	static {
		// 四角切去的八边形窗口轮廓
		REGION.add(new int[] { 0, 2,// 左上
				2, 0,
				152, 0,// 右上
				154, 2,
				154, 157,// 右下
				152, 159,
				2, 159,// 左下
				0, 157,
				0, 2 });
	}

	public Details(Shell parent, Point resolvePoint) {
		super(parent, SWT.NO_TRIM | SWT.TOOL);
		this.resolvePoint = resolvePoint;
		this.setSize(WIDTH, HEIGHT);
		this.setRegion(REGION);
		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		this.setBackgroundMode(SWT.INHERIT_DEFAULT);
		this.pipetteCanvas = new PipetteCanvas(this);
		this.pipetteCanvas.setBounds(PIPETTE_RECTANGLE);

		this.infoLabel = new CLabel(this, SWT.LEFT);
		this.infoLabel.setMargins(6, 4, 0, 0);
		this.infoLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		this.infoLabel.setBounds(INFO_RECTANGLE);

		Display display = this.getDisplay();
		display.addFilter(SWT.KeyDown, ctrlListener);// 绑定按下按钮
		display.addFilter(SWT.KeyUp, ctrlListener);// 绑定释放按钮

		resetInfo();
	}

	private void resetInfo() {
		// Example: "1920 x 1080" on the first line, then RGB:(255,0,0), or #ff0000 while Ctrl is
		// held.
		infoLabel.setText(resolvePoint.x + " x " + resolvePoint.y + "\r\n"
				+ (ctrlDown ? String.format(HEX, red, green, blue) : MessageFormat.format(RGB, red, green, blue)));
	}

	/**
	 * Overridden as empty because SWT's checkSubclass otherwise refuses subclasses of Shell.
	 */
	protected void checkSubclass() {
	}

	@SuppressWarnings("deprecation")
	public void setInput(int x, int y, Rectangle bounds, Image image, RGB rgb) {// 外部调用刷新实际坐标
		// Updates that arrive after dispose are dropped, because the canvas is null by then.
		if (isDispose) {
			return;
		}
		this.red = rgb.red;
		this.green = rgb.green;
		this.blue = rgb.blue;
		resetInfo();
		pipetteCanvas.redraw(x, y, bounds, image);
	}

	public void dispose() {
		// The flag is set first so that key events already queued to the filter do nothing while
		// the widgets are torn down.
		isDispose = true;
		Display display = this.getDisplay();
		display.removeFilter(SWT.KeyDown, ctrlListener);
		display.removeFilter(SWT.KeyUp, ctrlListener);
		ctrlListener = null;

		pipetteCanvas.dispose();
		pipetteCanvas = null;

		super.dispose();
	}

}
