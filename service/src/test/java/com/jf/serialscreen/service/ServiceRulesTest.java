/*
 * Checks service helpers without Spring: project creation on disk, FileUtil's path, copy and size
 * helpers, zip extraction, and JavaScriptUtil's Rhino checks, each inside a fresh JUnit temp
 * folder.
 */
package com.jf.serialscreen.service;

import static org.junit.jupiter.api.Assertions.*;

import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.service.compile.JavaScriptUtil;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.service.ProjectService;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRulesTest {

	@TempDir
	Path tmp;

	@Test
	void createsProjectOnDisk() throws Exception {
		ProjectInfo info = new ProjectInfo();
		info.setName("p1");
		info.setPath(tmp.toString());
		String file = new ProjectService().create(info);
		assertEquals(tmp.resolve("p1").resolve("p1.ea").toString(), file);
		ProjectInfo stored = FileUtil.getData(ProjectInfo.class, file);
		assertEquals("p1", stored.getName());
		// The stored path is the parent folder passed in, not the project folder.
		assertEquals(tmp.toString(), stored.getPath());
		assertNotNull(stored.getId());
	}

	@Test
	void fileHelpers() throws Exception {
		WebSession session = new WebSession("s", tmp.resolve("p").resolve("p.ea").toString());
		String images = FileUtil.toFullPath(session, "ui" + File.separator + "images");
		// Resolved against the folder of p.ea, giving tmp/p/ui/images.
		assertEquals(tmp.resolve("p/ui/images").toString(), images);
		File copy = FileUtil.copyFileToDirectory(Files.writeString(tmp.resolve("a.png"), "x").toFile(), images);
		assertEquals("x", Files.readString(copy.toPath()));
		// A missing source makes the copy fail, which gives null.
		assertNull(FileUtil.copyFileToDirectory(tmp.resolve("missing").toFile(), images));
		// 1 << 20 is 1,048,576, exactly 1 M, so it is not over; one byte more is.
		assertFalse(FileUtil.overLarge(1 << 20, 1, "M"));
		assertTrue(FileUtil.overLarge((1 << 20) + 1, 1, "M"));
	}

	@Test
	void unzips() throws Exception {
		Path zip = tmp.resolve("r.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("plugins/"));
			out.putNextEntry(new ZipEntry("plugins/versionInfo.json"));
			((OutputStream) out).write("{}".getBytes());
		}
		// A null charset reads entry names as UTF-8.
		ZipUtil.unzip(zip.toString(), tmp.resolve("out").toString(), null);
		assertEquals("{}", Files.readString(tmp.resolve("out/plugins/versionInfo.json")));
	}

	@Test
	void checksJavaScript() {
		// Builds "(1) + (x)"; it is only compiled, so the undefined x does not fail.
		JavaScriptUtil.checkOperateExpression(0, List.of("1", "x"), List.of(0));
		assertThrows(Exception.class, () -> JavaScriptUtil.checkOperateExpression(0, List.of("1", "*"), List.of(0)));
		// Type 1 with matcher 4 is <, so "(1) < (2)" evaluates to true, a Boolean.
		assertTrue(JavaScriptUtil.checkBoolExpression(1, List.of("1", "2"), List.of(4)));
		// "(1) + (2)" evaluates to 3, not a Boolean, so the result is false.
		assertFalse(JavaScriptUtil.checkBoolExpression(0, List.of("1", "2"), List.of(0)));
		// The extra ) breaks the syntax, so evaluation throws.
		assertThrows(Exception.class, () -> JavaScriptUtil.checkBoolExpression(1, List.of("1", "2)"), List.of(4)));
		// Because the text is wrapped in a function expression, both a declaration and a bare body
		// with return compile.
		JavaScriptUtil.checkFunction("function f(a) { return a + 1; }");
		JavaScriptUtil.checkFunction("return 1;");
		assertThrows(Exception.class, () -> JavaScriptUtil.checkFunction("function f( {"));
	}
}
