package com.jf.serialscreen.rcp.browser.handler;

import java.awt.Frame;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandlerAdapter;

/**
 * The pages get no Chromium navigation menu.
 */
public class ContextMenuHandler extends CefContextMenuHandlerAdapter {

	/** The frame JFBrowser hands in is not needed by this plainest form. */
	public ContextMenuHandler(Frame frame) {
	}

	@Override
	public void onBeforeContextMenu(CefBrowser browser, CefFrame cefFrame, CefContextMenuParams params, CefMenuModel model) {
		model.clear();
	}
}
