/*
 * Stores the port from the web server's initialized event in a static field, so code without the
 * Spring context, such as LoginTest, can build URLs; the port is 0 before the event.
 */
package com.jf.serialscreen.service.listener;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Keeps the port the web server got.
 */
public class JFApplicationListener implements ApplicationListener<WebServerInitializedEvent> {

	private static volatile int port;

	@Override
	public void onApplicationEvent(WebServerInitializedEvent event) {
		port = event.getWebServer().getPort();
	}

	public static int getPort() {
		return port;
	}
}
