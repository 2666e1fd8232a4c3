/*
 * Logs in over HTTP against a running service. A proxy registered as the IProjectFunction records
 * the path of each openProject call and answers false to checkOpen, so every valid file opens. The
 * context then starts, and JFApplicationListener supplies its port. A valid .ea file must succeed
 * with a sid and one recorded open; a truncated JSON file must give -1 and add no open.
 */
package com.jf.serialscreen.service;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.IProjectFunction;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.listener.JFApplicationListener;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class LoginTest {

	static ConfigurableApplicationContext context;
	static final List<Object> opened = new ArrayList<>();

	@BeforeAll
	static void start() {
		// Registered before the context starts; the facade is static, so the registration stays
		// for the whole JVM.
		ProjectFacade.addFunction((IProjectFunction) Proxy.newProxyInstance(LoginTest.class.getClassLoader(),
			new Class<?>[] { IProjectFunction.class }, (p, m, a) -> {
				if (m.getName().equals("openProject")) opened.add(a[1]);
				// Void methods ignore the null; boolean methods such as checkOpen and
				// isProjectFull get false.
				return m.getReturnType() == boolean.class ? false : null;
			}));
		context = new SpringApplicationBuilder(ServiceApplication.class).run();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	static OperateStatus login(Path file) throws Exception {
		// Form-encoded so that the path binds as the @RequestParam.
		String body = "path=" + URLEncoder.encode(file.toString(), StandardCharsets.UTF_8);
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + JFApplicationListener.getPort() + "/sscreen/project/login"))
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body(), OperateStatus.class);
	}

	@Test
	void logsIn(@TempDir Path tmp) throws Exception {
		Path good = Files.writeString(tmp.resolve("good.ea"), "{\"id\":\"1\",\"name\":\"good\",\"path\":\"x\"}");
		OperateStatus status = login(good);
		assertEquals(0, status.getStatus());
		assertNotNull(status.getData());
		// a[1] is the path argument of openProject(sessionId, path).
		assertEquals(List.of(good.toString()), opened);

		// The cut-off JSON makes read throw InvalidProject, which the handler returns as -1.
		OperateStatus broken = login(Files.writeString(tmp.resolve("bad.ea"), "{\"name\":"));
		assertEquals(-1, broken.getStatus());
		assertEquals(1, opened.size());
	}
}
