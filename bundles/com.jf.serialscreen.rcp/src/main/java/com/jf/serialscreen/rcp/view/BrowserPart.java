/*
 * Opens the home page in a browser inside the main panel and then maximizes the window.
 */
package com.jf.serialscreen.rcp.view;

import com.jf.serialscreen.rcp.browser.JFBrowser;
import com.jf.serialscreen.rcp.util.JFBrowserFactory;
import com.jf.serialscreen.rcp.util.UrlUtil;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.window.core.E4WindowPanel;
import com.jf.window.core.MainPanel;
import com.jf.window.core.MainTitleBar;

import java.text.MessageFormat;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.swt.widgets.Control;

public class BrowserPart extends E4WindowPanel{

	@Inject
	public BrowserPart() {
	}
	
	
	public Control createHomePage(MainPanel panel) {
		String url = System.getProperty("home", "http://localhost:{0}/sscreen/html/sui-design/home/index.html");
		
		// The port is appended as the literal {0}, so the later MessageFormat call fills it
		// together with any {0} in the base URL; with port 8080, both become 8080.
		url=UrlUtil.create(url).append("port", "{0}").language().version().buildTime().time().toUrl();
		
		// The port is passed as a string because MessageFormat would format a raw number with
		// grouping, such as 8,080.
		url = MessageFormat.format(url, String.valueOf(JFApplicationListener.getPort()));
		MainTitleBar mainTitleBar=getAdapter(MainTitleBar.class);
		JFBrowser homePage = JFBrowserFactory.create(mainTitleBar, panel, url,true);
		mainTitleBar.callMaximized();
		return homePage;
	}
	
	@PreDestroy
	public void destroy() {
	}

}
