/*
 * Draws a 4x magnified patch of a screenshot around the cursor, with blue crosshair lines through
 * the center. setBounds must run before redraw, because it sets the size, the source patch size
 * and the line ends that redraw uses. Drawing goes straight through a GC held for the canvas's
 * lifetime, not through a paint listener.
 */
package com.jf.serialscreen.rcp.view.pipette;

import com.jf.serialscreen.rcp.util.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

class PipetteCanvas extends Canvas {
	private Point size;
	private int _1x1 = 0;
	private int _1y1 = 0;
	private int _1x2 = 0;
	private int _1y2 = 0;

	private int _2x1 = 0;
	private int _2y1 = 0;
	private int _2x2 = 0;
	private int _2y2 = 0;
	private GC gc = new GC(this);
	private int scaleRatioX = 0;
	private int scaleRatioY = 0;
	private Point scaleRatio;
	public PipetteCanvas(Details details) {
		super(details, SWT.DOUBLE_BUFFERED);
		// 定义线条颜色：浅蓝色
		gc.setForeground(SWTResourceManager.getColor(76, 198, 255));
		// 定义线条粗细
		gc.setLineWidth(4);
		gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
	}

	/**
	 * 刷新
	 * 
	 * @param bounds
	 * @param image
	 */
	@SuppressWarnings("deprecation")
	public void redraw(int x, int y, Rectangle bounds, Image image) {
		// x横轴，Y竖轴
		// 坐标相对鼠标中心点的偏移
		int _x = x - scaleRatioX;
		int _y = y - scaleRatioY;

		// Near an edge the patch is clipped. For example, x=5 gives _x=-13 and _w=24, so only 24
		// source columns are scaled to 96 px.
		int _w = _x > 0 ?(_x + scaleRatio.x > bounds.width ? bounds.width - _x : scaleRatio.x ): (scaleRatio.x + _x);
		int _h = _y > 0 ? (_y + scaleRatio.y > bounds.height ? bounds.height - _y : scaleRatio.y) :(scaleRatio.y + _y);
		int cx = 0;
		int cy = 0;
		int _scaleWidth = _w * Details.SCALE;
		int _scaleHeight = _h * Details.SCALE;
		// With _scaleWidth 96, cx becomes 148-96=52, which pushes a left-edge patch to the right;
		// the next lines reset it to 0 at the right or bottom edge.
		cx = Math.max(0, size.x - _scaleWidth);
		cy = Math.max(0, size.y - _scaleHeight);
		cx = (x + scaleRatio.x) > bounds.width ? 0 : cx;
		cy = (y + scaleRatio.y) > bounds.height ? 0 : cy;
		// 清除不足的区域
		if (size.x > _scaleWidth) {
			// Fills the strip the image does not cover with the white background: on the left when
			// the image was shifted right, otherwise to its right.
			gc.fillRectangle(cx != 0 ? 0 : (_scaleWidth - cx), 0, size.x - _scaleWidth, size.y);
		}
		if (size.y > _scaleHeight) {
			gc.fillRectangle(0, cy != 0 ? 0 : (_scaleHeight - cy), size.x, size.y - _scaleHeight);
		}

		_scaleWidth = Math.min(size.x, _scaleWidth);
		_scaleHeight = Math.min(size.y, _scaleHeight);

		// 重新画图标
		// 不能简单地从左上角开始绘图,x,y是中心
		gc.drawImage(image, Math.max(0, _x), Math.max(0, _y), _w, _h, cx, cy, _scaleWidth, _scaleHeight);

		// 绘线
		gc.drawLine(_1x1, _1y1, _1x2, _1y2);
		gc.drawLine(_2x1, _2y1, _2x2, _2y2);
	}

	public void dispose() {
		gc.dispose();
		gc = null;
		super.dispose();
	}

	public void setBounds(Rectangle rect) {
		this.size = new Point(rect.width, rect.height);
		// With the 148x108 bounds from Details, the patch is 37x27 source pixels, centred by
		// offsets of 18 and 13.
		this.scaleRatio = new Point(size.x / Details.SCALE, size.y / Details.SCALE);
		this.scaleRatioX = scaleRatio.x / 2;
		this.scaleRatioY = scaleRatio.y / 2;
		this._2y1 = 0;
		this._1x1 = 0;
		// For 148x108 bounds this gives a horizontal line from (0,54) to (148,54) and a vertical
		// line from (74,0) to (74,108).
		this._1y1 = this._1y2 = (this._2y2 = size.y) / 2;
		this._2x1 = this._2x2 = (this._1x2 = size.x) / 2;
		super.setBounds(rect);
	}

}
