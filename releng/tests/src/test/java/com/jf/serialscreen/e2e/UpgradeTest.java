/*
 * Upgrades copies of the first build's product to the second build, with release data served by a
 * stub upgrade server, and checks which rcp bundle jar the running process holds open. serve picks
 * the newest offline zip, reads both build qualifiers and starts the server. The tests run in
 * Order and share app and home: the online copy started in Order 1 is upgraded in Order 2 and
 * reused in Order 3, and Order 4 replaces it with an offline copy.
 */
package com.jf.serialscreen.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The first build's product (app.dir) upgraded online and offline to the second build in releng/repository/target (scripts/test). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpgradeTest {

	static final Path BUILD = App.TOP.resolve("releng/repository/target");
	static final String SERVER = "http://127.0.0.1:8765";
	static Process server;
	static Path zip;
	static String oldQ, newQ;
	static App app;
	static App.Page home;

	@BeforeAll
	static void serve() throws Exception {
		try (var files = Files.list(BUILD)) {
			// The names sort so that the last offline zip is the newest; reduce keeps the final
			// element.
			zip = files.filter(f -> f.getFileName().toString().startsWith("serialscreen-offline-")).sorted().reduce((a, b) -> b).orElseThrow();
		}
		// The qualifier is the digits before .zip: serialscreen-offline-1234.zip gives 1234.
		newQ = zip.toString().replaceAll(".*-(\\d+)\\.zip", "$1");
		// The installed qualifier comes from the rcp line in bundles.info:
		// com.jf.serialscreen.rcp,1.0.0.1234,... gives 1234.
		oldQ = App.read(Path.of(System.getProperty("app.dir"), "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"))
				.replaceAll("(?s).*com\\.jf\\.serialscreen\\.rcp,1\\.0\\.0\\.(\\d+),.*", "$1");
		assertTrue(Long.parseLong(newQ) > Long.parseLong(oldQ), "needs a second build with a higher qualifier than " + oldQ + " (scripts/test)");
		Path releases = Files.writeString(App.TOP.resolve("releng/tests/target/releases.txt"),
				"1.0.0 100 1 /none\n1.0.1 101 1 " + BUILD.resolve("repository") + " Second build\n2.0.0 200 2 /none\n");
		server = new ProcessBuilder("java", App.TOP.resolve("stubs/upgrade-server/UpgradeServer.java").toString(), releases.toString(), "8765").inheritIO().start();
		// The server counts as ready once asking for releases above 101 in main version 1 gets the
		// empty answer.
		assertTrue(App.waitFor(() -> ProductTest.read(SERVER + "/checkIDEUpdate?mainVersionCode=1&versionCode=101").equals("{\"status\":0,\"data\":null}")));
	}

	@AfterAll
	static void stop() throws Exception {
		if (app != null) {
			app.stop();
		}
		if (server != null) {
			server.destroy();
		}
	}

	static void start(String name, boolean online) throws Exception {
		app = new App(name);
		if (online) {
			// Appends the server to config.ini, where UpgradeHttpInterface reads it as the
			// upgrade.server system property.
			Files.writeString(app.dir.resolve("configuration/config.ini"), "\nupgrade.server=" + SERVER + "\n", StandardOpenOption.APPEND);
		}
		app.start();
		home = App.page("home/index.html");
	}

	/** The rcp bundle jar the app's process holds open. */
	static void runs(String qualifier) throws Exception {
		// Lists every process's open file handles and keeps the distinct rcp jar paths under this
		// copy's plugins folder; exactly one path, with the given qualifier, must remain.
		assertEquals(app.dir + "/plugins/com.jf.serialscreen.rcp_1.0.0." + qualifier + ".jar",
				App.sh("ls -l /proc/[0-9]*/fd 2>/dev/null | grep -o '" + app.dir + "/plugins/com.jf.serialscreen.rcp_[0-9.]*jar' | sort -u").trim());
	}

	static void shown(String id) throws Exception {
		// Polls in the page up to 100 times, 500 ms apart, until the element is no longer hidden.
		assertEquals("false", home.eval("(async()=>{for(let i=0;i<100&&$('" + id + "').hidden;i++)await new Promise(r=>setTimeout(r,500));return $('" + id + "').hidden})()"));
	}

	/**
	 * Clicks a restart button, waits for the old home page to go, and finds the new one.
	 */
	static void restart(String button) throws Exception {
		String old = home.url;
		home.click(button, null);
		app.restarted(old);
		home = App.page("home/index.html");
	}

	/**
	 * Opens the offline dialog, picks the file through the native dialog and returns the element's
	 * text once it is shown.
	 */
	static String choose(Path file, String resultId) throws Exception {
		home.eval("openDlg('OfflineUpgrade')");
		String before = App.windows();
		home.click("offChoose", null);
		App.typeIntoNewWindow(before, file.toString());
		return home.text(resultId);
	}

	static String pref() throws Exception {
		// The rcp preferences in the copy's workspace, or "" before any are written.
		return App.read(app.data.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/rcp.prefs"));
	}

	@Test
	@Order(1)
	void checkUpdatesOffersTheNewestReleaseOfTheMainVersion() throws Exception {
		start("online", true);
		home.eval("openDlg('CheckUpdates')");
		assertEquals("Current version: 1.0.0", home.text("updCur"));
		// The newest release in main version 1 is offered; 2.0.0 belongs to main version 2.
		assertEquals("New version: 1.0.1 Second build", home.text("updVersion"));
		assertEquals(SERVER + "/repo/101/", home.text("updUrl"));
	}

	@Test
	@Order(2)
	void onlineUpgradeRunsTheNewBundlesAndItsCodeOnce() throws Exception {
		runs(oldQ);
		home.click("upgradeBtn", null);
		shown("updRestart");
		// The flag is true after the install and before the restart, and false once the new code
		// has run at start.
		assertTrue(pref().contains("isPluginIsSuccess=true"));
		restart("updRestart");
		runs(newQ);
		assertTrue(pref().contains("isPluginIsSuccess=false"), "executeCode ran at this start");
	}

	@Test
	@Order(3)
	void packagesNotNewerOrWithoutVersionInfoAreRefused() throws Exception {
		// The newest zip was just installed online, so it is not newer; the plain repository zip
		// carries no version info.
		assertEquals("The package is not newer than the installed version.", choose(zip, "offMsg"));
		assertEquals("Invalid installation package.", choose(BUILD.resolve("com.jf.serialscreen.repository-1.0.0-SNAPSHOT.zip"), "offMsg"));
	}

	@Test
	@Order(4)
	void offlineInstallRunsTheNewBundles() throws Exception {
		app.stop();
		start("offline", false);
		home.eval("openDlg('CheckUpdates')");
		assertEquals("Current version: 1.0.0", home.text("updCur"));
		// Without the server setting, the check reports up to date.
		assertEquals("Up to date", home.text("updVersion"));
		runs(oldQ);
		// The offline info shows the package version and the p2 repository folder under the user's
		// home.
		assertEquals("Version: 1.0.0 " + System.getProperty("user.home") + "/.easyaccomplish/p2/repository", choose(zip, "offInfo"));
		home.click("offInstall", null);
		shown("offRestart");
		restart("offRestart");
		runs(newQ);
	}
}
