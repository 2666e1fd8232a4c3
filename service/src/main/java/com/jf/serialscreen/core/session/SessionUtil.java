/*
 * Keeps open sessions in one process-wide concurrent map by sid, plus a current sid per thread;
 * getSession() looks that sid up and answers null when it is unset or not registered.
 */
package com.jf.serialscreen.core.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Open sessions by sid; the calling thread's current sid is set with setSessionId.
 */
public class SessionUtil {

	private static final Map<String, WebSession> SESSIONS = new ConcurrentHashMap<>();
	private static final ThreadLocal<String> SID = new ThreadLocal<>();

	public static void setSessionId(String sid) {
		SID.set(sid);
	}

	public static WebSession getSession() {
		return getSession(SID.get());
	}

	public static WebSession getSession(String sid) {
		return sid == null ? null : SESSIONS.get(sid);
	}

	public static void addSession(WebSession session) {
		// A session whose sid is already present replaces the old one.
		SESSIONS.put(session.getSid(), session);
	}

	public static void removeSession(String sid) {
		if (sid != null) SESSIONS.remove(sid);
	}
}
