/*
 * Adapts the JCEF message router handler so that subclasses receive each JavaScript query with a
 * Java2JSCallback instead of the raw CefQueryCallback; the framework-facing onQuery wraps the
 * callback and returns whatever the abstract overload returns.
 */
package com.jf.serialscreen.rcp.browser.handler;

import com.jf.serialscreen.rcp.browser.Java2JSCallback;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;

public abstract class JFCefMessageRouterHandler implements CefMessageRouterHandler {

	@Override
	public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request, boolean persistent,
			CefQueryCallback cefQueryCallback) {
		return onQuery(cefBrowser, cefFrame, query_id, request, persistent,
				Java2JSCallback.create(cefQueryCallback));
	}

	public abstract boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request,
			boolean persistent, Java2JSCallback java2JSCallback);

	/**
	 * Cancelled queries and native reference storage are no-ops, and getNativeRef always returns
	 * 0.
	 */
	@Override
	public void onQueryCanceled(CefBrowser cefBrowser, CefFrame cefFrame, long query_id) {

	}

	@Override
	public void setNativeRef(String identifer, long nativeRef) {

	}

	@Override
	public long getNativeRef(String identifer) {
		return 0;
	}
}
