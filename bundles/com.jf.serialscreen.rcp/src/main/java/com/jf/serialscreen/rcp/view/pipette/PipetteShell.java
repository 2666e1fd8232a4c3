/*
 * A full-screen color picker for one monitor. On creation it copies that monitor's screen into an
 * image, shows the image as its background and keeps the pixel data for color lookups. Mouse moves
 * place a Details window beside the cursor and feed it the pixel and its color. A left click
 * reports the color to the callback, while a right click or Esc closes the picker. Every close
 * goes through disposeShell, which disposes each open PipetteShell on the display, so the pickers
 * on all monitors close together.
 */
package com.jf.serialscreen.rcp.view.pipette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

class PipetteShell extends Shell implements Listener {
	private ColorCallBack<RGB> callBack;
	private Rectangle monitorBounds;
	private Image screenImage;
	private ImageData screenImageData;
	private PaletteData screenPalette;
	private Details details;

	/**
	 * 清空查询
	 * 
	 * @param display
	 */
	public static void disposeShell(Display display) {
		// Loops over the array returned by getShells, so disposing shells during the loop does not
		// change what it visits.
		Shell[] shells = display.getShells();
		for (Shell shell : shells) {
			if (!shell.isDisposed() && shell instanceof PipetteShell) {
				shell.dispose();
			}
		}
	}

	/**
	 * Fallback used when the display reports no cursor sizes; it sets how far the details window
	 * sits from the cursor.
	 */
	private Point cursorSize = new Point(10, 40);

	public PipetteShell(Display display, Monitor monitor, ColorCallBack<RGB> callBack) {
		super(display, SWT.ON_TOP | SWT.NO_TRIM);
		this.callBack = callBack;
		Point[] cursorSizes = display.getCursorSizes();
		if (cursorSizes.length != 0) {
			cursorSize = cursorSizes[0];
		}
		// 绑定事件
		this.addListener(SWT.KeyDown, this);
		this.addListener(SWT.MouseDown, this);
		this.addListener(SWT.MouseMove, this);
		this.addListener(SWT.MouseEnter, this);
		this.addListener(SWT.MouseExit, this);
		this.addListener(SWT.MouseHover, this);

		monitorBounds = monitor.getBounds();

		GC gc = new GC(display);
		screenImage = new Image(display, monitorBounds.width, monitorBounds.height);
		// The screen is captured before the shell is opened, so the shell itself is not in the
		// image.
		gc.copyArea(screenImage, monitorBounds.x, monitorBounds.y);
		gc.dispose();

		this.setBackgroundImage(screenImage);

		screenImageData = screenImage.getImageData();
		// Kept alongside the image data so findRGB can turn a raw pixel value into an RGB for
		// either direct or indexed palettes.
		screenPalette = screenImageData.palette;

		this.setBounds(monitorBounds);

		details = new Details(this, new Point(monitorBounds.width, monitorBounds.height));

	}

	/**
	 * Coordinates are relative to the monitor; getPixel throws for points outside the image, so
	 * refreshDetails checks the bounds first.
	 */
	private RGB findRGB(int x, int y) {
		// x横轴，Y竖轴，坐标相对当前显示器
		return screenPalette.getRGB(screenImageData.getPixel(x, y));

	}

	protected void checkSubclass() {
	}

	public void dispose() {
		removeListener(SWT.KeyDown, this);
		removeListener(SWT.MouseDown, this);
		removeListener(SWT.MouseMove, this);
		removeListener(SWT.MouseEnter, this);
		removeListener(SWT.MouseExit, this);
		removeListener(SWT.MouseHover, this);
		this.monitorBounds = null;
		if (this.screenImage != null && !this.screenImage.isDisposed()) {
			this.screenImage.dispose();
		}
		this.screenImage = null;
		this.screenImageData = null;
		this.screenPalette = null;

		if (this.details != null && !this.details.isDisposed()) {
			this.details.dispose();
		}
		this.details = null;
		super.dispose();
	}

	@Override
	public void handleEvent(Event e) {
		e.doit = false;
		switch (e.type) {
		case SWT.KeyDown:
			keyDown(e);
			break;
		case SWT.MouseDown:
			mouseDown(e);
			break;
		case SWT.MouseMove:
			mouseMove(e);
			break;
		case SWT.MouseEnter:
			mouseEnter(e);
			break;
		case SWT.MouseExit:
			mouseExit();
			break;
		case SWT.MouseHover:
			mouseHover();
			break;
		}
	}

	/**
	 * ESC清空
	 * 
	 * @param e
	 */
	private void keyDown(Event e) {
		if (e.character == SWT.ESC) {
			disposeShell(e.display);
		}
	}

	/**
	 * 左键取色消除，右键消除
	 * 
	 * @param e
	 */
	private void mouseDown(Event e) {
		if (e.button == 1) {
			RGB rgb = findRGB(e.x, e.y);
			disposeShell(e.display);
			// Disposes before calling back, so the callback runs after every picker shell is gone,
			// with the color already read.
			callBack.callBack(rgb);
		} else if (e.button == 3) {
			disposeShell(e.display);
		}
	}

	/**
	 * 刷新视图数据
	 * 
	 * @param x
	 * @param y
	 * @param line 是否显示详情窗口
	 */
	private void refreshDetails(int x, int y, boolean line) {
		// Takes display coordinates; a point outside this monitor hides the details window.
		if (x >= monitorBounds.x && x < monitorBounds.x + monitorBounds.width &&

				y >= monitorBounds.y && y < monitorBounds.y + monitorBounds.height

		) {
			Point point = new Point(x + cursorSize.x, y + cursorSize.y);
			// Near the right or bottom edge, the window flips to the other side of the cursor. On
			// a 1920-wide monitor at x=1800 with a cursor width of 32, 1832+154 exceeds 1920, so x
			// becomes 1832-218=1614.
			if ((point.x + Details.WIDTH) > (monitorBounds.x + monitorBounds.width)) {
				point.x -= (Details.WIDTH + cursorSize.x * 2);
			}
			if ((point.y + Details.HEIGHT) > (monitorBounds.y + monitorBounds.height)) {
				point.y -= (Details.HEIGHT + cursorSize.y * 2);
			}
			details.setLocation(point);
			// Only entering the shell or opening it shows the window; moves just reposition it, so
			// it stays hidden after an exit until the mouse enters again.
			if (line) {
				details.setVisible(true);
			}
			// Converted back to monitor-relative values before the pixel lookup and drawing.
			x = x - monitorBounds.x;
			y = y - monitorBounds.y;

			this.details.setInput(x, y, monitorBounds, screenImage, findRGB(x, y));
		} else {
			this.details.setVisible(false);
		}
	}

	private void mouseMove(Event e) {
		// Event coordinates are relative to the shell, which covers the monitor, so adding the
		// monitor origin gives display coordinates.
		refreshDetails(e.x + monitorBounds.x, e.y + monitorBounds.y, false);
	}

	private void mouseEnter(Event e) {
		refreshDetails(e.x + monitorBounds.x, e.y + monitorBounds.y, true);
	}

	private void mouseExit() {
		details.setVisible(false);
	}

	private void mouseHover() {
		// Takes focus on hover so that Esc key events reach this shell.
		if (!isFocusControl()) {
			setFocus();
		}
	}

	public void open(Point cursorLocation) {
		open();
		// cursorLocation is in display coordinates, which is what refreshDetails expects.
		refreshDetails(cursorLocation.x, cursorLocation.y, true);
	}
}
