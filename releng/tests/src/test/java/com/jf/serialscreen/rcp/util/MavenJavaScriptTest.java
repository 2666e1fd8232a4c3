/*
 * Runs MavenJavaScript.main from a copy of its class file. The copy sits in a checkout-like tree
 * under a folder named "a b", with lib/zk-service.jar holding application.properties and an empty
 * releng/repository. The test then checks the versionInfo.json written there from the jar's
 * version and the first argument.
 */
package com.jf.serialscreen.rcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenJavaScriptTest {
	/** The release step run from the classes of a checkout whose folder name holds a space. */
	@Test
	void writesVersionInfoInAFolderWithASpace(@TempDir Path tmp) throws Exception {
		Path top = tmp.resolve("a b");
		Path rcp = top.resolve("bundles/com.jf.serialscreen.rcp");
		Path copy = rcp.resolve("target/classes/com/jf/serialscreen/rcp/util/MavenJavaScript.class");
		Files.createDirectories(copy.getParent());
		try (InputStream in = MavenJavaScript.class.getResourceAsStream("MavenJavaScript.class")) {
			Files.copy(in, copy);
		}
		Files.createDirectories(top.resolve("releng/repository"));
		Files.createDirectories(rcp.resolve("lib"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(rcp.resolve("lib/zk-service.jar")))) {
			jar.putNextEntry(new JarEntry("application.properties"));
			jar.write("versioninfo.version=2.1.0\n".getBytes());
		}
		// A null parent means the class comes from the copied file, not from the test class path,
		// so its own location is the path with the space.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { rcp.resolve("target/classes").toUri().toURL() }, null)) {
			loader.loadClass(MavenJavaScript.class.getName()).getMethod("main", String[].class)
					.invoke(null, (Object) new String[] { "202612180000", "release", rcp.toString() });
		}
		// The qualifier is the first argument, written as a bare number.
		assertEquals("{\"version\":\"2.1.0\",\"qualifier\": 202612180000}",
				Files.readString(top.resolve("releng/repository/versionInfo.json")));
	}
}
