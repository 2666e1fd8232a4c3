package com.jf.serialscreen.e2e;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * The built product, copied and started like a user starts it (scripts/start under DISPLAY), and
 * its pages, driven over the DevTools port 9222 (opened by the setting in javaOpts) with Java's own WebSocket.
 */
final class App {

	static final Path TOP = Path.of(System.getProperty("top.dir")).normalize();
	static final HttpClient HTTP = HttpClient.newHttpClient();

	final Path dir;
	final Path data;
	Process process;
	String javaOpts = "-Dremote.debugging.port=9222";

	/** A fresh copy of the product in target/name, so config.ini and p2 changes stay there. */
	App(String name) throws Exception {
		dir = TOP.resolve("releng/tests/target/" + name);
		data = dir.resolve("ws");
		sh("rm -rf " + dir + " && cp -a " + System.getProperty("app.dir") + " " + dir);
	}

	void start() throws Exception {
		process = launch();
		startAgainIfAborted();
	}

	/** Chromium under Xvfb now and then aborts while it starts or restarts (SIGTRAP, no message): such a start is made once more. */
	void startAgainIfAborted() throws Exception {
		startAgainIfAborted(() -> !urls().isEmpty());
	}

	void startAgainIfAborted(java.util.function.BooleanSupplier started) throws Exception {
		if (waitFor(() -> started.getAsBoolean() || !process.isAlive()) && !process.isAlive()) {
			process = launch();
		}
	}

	/** Once the page at old has gone with the app that asked for a restart, the new start is awaited like the first. */
	void restarted(String old) throws Exception {
		assertTrue(waitFor(() -> urls().stream().noneMatch(u -> u.startsWith(old))), "the app restarts");
		startAgainIfAborted();
	}

	Process launch() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(TOP.resolve("scripts/start").toString(), "-data", data.toString());
		builder.environment().put("APP_DIR", dir.toString());
		builder.environment().put("JAVA_OPTS", javaOpts);
		builder.environment().put("XDG_CONFIG_HOME", dir.resolve("xdg").toString());
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("app.log").toFile()));
		return builder.start();
	}

	void stop() throws Exception {
		if (process != null) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly().waitFor();
		}
	}

	static String sh(String command) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(60, TimeUnit.SECONDS);
		return out;
	}

	/** The page whose URL holds part, waited for up to a minute. */
	static Page page(String part) throws Exception {
		for (int i = 0; i < 120; i++) {
			for (String url : urls()) {
				if (url.contains(part)) {
					return new Page(url);
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no page " + part + " in " + urls());
	}

	static List<String> urls() {
		List<String> urls = new ArrayList<>();
		try {
			JSONArray list = JSON.parseArray(HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9222/json/list")).build(),
					HttpResponse.BodyHandlers.ofString()).body());
			for (int i = 0; i < list.size(); i++) {
				if ("page".equals(list.getJSONObject(i).getString("type"))) {
					urls.add(list.getJSONObject(i).getString("url") + " " + list.getJSONObject(i).getString("webSocketDebuggerUrl"));
				}
			}
		} catch (Exception e) {
			// not listening (yet or any more)
		}
		return urls;
	}

	/** A path typed into the file dialog that appeared since before (no window manager runs); Delete drops its completion. */
	static void typeIntoNewWindow(String before, String text) throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(500);
			for (String id : sh("xdotool search --onlyvisible --name ''").split("\n")) {
				if (!id.isBlank() && !before.contains(id)) {
					sh("xdotool windowfocus " + id + " && sleep 0.5 && xdotool key ctrl+l && xdotool type --delay 20 '" + text
							+ "' && sleep 0.5 && xdotool key Delete Return");
					return;
				}
			}
		}
		throw new AssertionError("no dialog");
	}

	static String windows() throws Exception {
		return sh("xdotool search --onlyvisible --name ''");
	}

	static final class Page implements WebSocket.Listener {
		final String url;
		private final WebSocket socket;
		private final StringBuilder text = new StringBuilder();
		private CompletableFuture<String> answer;

		Page(String entry) throws Exception {
			url = entry.substring(0, entry.indexOf(' '));
			socket = HTTP.newWebSocketBuilder().buildAsync(URI.create(entry.substring(entry.indexOf(' ') + 1)), this).get();
			eval("(async()=>{while(document.readyState!='complete'||!window.Java2Js)await new Promise(r=>setTimeout(r,100))})()");
		}

		/** Evaluates the expression, awaiting a promise; gives its value as JSON text. */
		synchronized String eval(String expression) throws Exception {
			answer = new CompletableFuture<>();
			JSONObject params = new JSONObject();
			params.put("expression", expression);
			params.put("awaitPromise", true);
			params.put("returnByValue", true);
			JSONObject message = new JSONObject();
			message.put("id", 1);
			message.put("method", "Runtime.evaluate");
			message.put("params", params);
			socket.sendText(message.toJSONString(), true);
			JSONObject result = JSON.parseObject(answer.get(60, TimeUnit.SECONDS)).getJSONObject("result");
			if (result.containsKey("exceptionDetails")) {
				throw new AssertionError(result.getJSONObject("exceptionDetails").toJSONString());
			}
			return JSON.toJSONString(result.getJSONObject("result").get("value"));
		}

		/** A page call through the CEF router, as the page makes it; its OperateStatus answer. */
		JSONObject callJava(String method, Object... params) throws Exception {
			return JSON.parseObject(JSON.parseObject(eval("new Promise((res,rej)=>" + request(method, params) + ")"), String.class));
		}

		/** A page call that Java answers with nothing. */
		void send(String method, Object... params) throws Exception {
			eval("((res,rej)=>" + request(method, params) + ")(()=>0,()=>0)");
		}

		private static String request(String method, Object... params) {
			return "window.CallJava({request:" + JSON.toJSONString(JSON.toJSONString(new JSONObject(java.util.Map.of("method", method, "params", params))))
					+ ",onSuccess:res,onFailure:(c,m)=>rej(m)})";
		}

		/** Clicks an element; with resultId, gives that element's new text once it is there. */
		String click(String id, String resultId) throws Exception {
			if (resultId != null) {
				eval("document.getElementById('" + resultId + "').innerText=''");
			}
			eval("document.getElementById('" + id + "').click()");
			return resultId == null ? null : text(resultId);
		}

		/** The element's text once it is neither blank nor the busy mark. */
		String text(String id) throws Exception {
			String get = "document.getElementById('" + id + "').innerText";
			return JSON.parseObject(eval("(async()=>{for(let i=0;i<300&&!" + get + ".replace('…','').trim();i++)"
					+ "await new Promise(r=>setTimeout(r,200));return " + get + "})()"), String.class);
		}

		void set(String id, String value) throws Exception {
			eval("document.getElementById('" + id + "').value=" + JSON.toJSONString(value));
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String message = text.toString();
				text.setLength(0);
				if (message.startsWith("{\"id\":1")) {
					answer.complete(message);
				}
			}
			webSocket.request(1);
			return null;
		}

		void close() {
			socket.abort();
		}
	}

	static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
			Thread.sleep(500);
		}
		return condition.getAsBoolean();
	}

	static String read(Path file) throws Exception {
		return Files.exists(file) ? Files.readString(file) : "";
	}
}
