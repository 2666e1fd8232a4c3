/*
 * Drives the built product end to end through one shared app and its home page, with the tests run
 * in Order and each building on what the earlier ones left: projects p1 to p11, p1 renamed to
 * first, and the switch to Chinese. Pages are reached through their DevTools URLs, native windows
 * and dialogs through xdotool at window positions read at the moment of use, and files and HTTP
 * endpoints are polled with waitFor. The order matters because later tests find pages by
 * projectName. From Order 80 the app runs in Chinese, Order 90 ends the process, and Order 100
 * launches a fresh one.
 */
package com.jf.serialscreen.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of the app, run in one product started once (and restarted by its language switch). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductTest {

	/**
	 * Shared by all tests; app's process is replaced by the language restart and again at Order
	 * 100, and home is found anew after the restart.
	 */
	static App app;
	static Path projects;
	static App.Page home;

	@BeforeAll
	static void start() throws Exception {
		app = new App("app");
		// New projects go under the copy's own folder, which the App constructor recreates, so
		// each run starts with no projects.
		projects = app.dir.resolve("projects");
		Files.createDirectories(projects);
		app.start();
		// Waits up to a minute for the home page and opens a DevTools connection to it.
		home = App.page("home/index.html");
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	static int[] window() throws Exception {
		// Finds the visible window whose name holds 1.0.0 (the bracketed dots match literal dots).
		// A line such as "Position: 100,200 (screen: 0)" splits, at its second word, into {100,
		// 200}.
		String[] geometry = App.sh("xdotool search --onlyvisible --name '1[.]0[.]0' getwindowgeometry %@ | grep Position | head -1").trim().split(" ")[1].split(",");
		return new int[] { Integer.parseInt(geometry[0]), Integer.parseInt(geometry[1]) };
	}

	/**
	 * x and y are offsets inside the window, so the click lands on the same spot wherever the
	 * window sits; with the window at 100,200, the offset 19,15 clicks the screen at 119,215.
	 */
	static void clickWindow(int x, int y) throws Exception {
		int[] at = window();
		App.sh("xdotool mousemove " + (at[0] + x) + " " + (at[1] + y) + " click 1");
	}

	static App.Page create(String name) throws Exception {
		home.click("newBtn", null);
		// The click returns before the dialog shows, so this polls; js gives "" while eval fails,
		// and polling goes on until hidden reads false.
		assertTrue(App.waitFor(() -> js(home, "$('dlg-Add').hidden").equals("false")), "the Add dialog");
		home.set("addName", name);
		home.set("addPath", projects.toString());
		// On success, addMsg shows the new file's path, <folder>/<name>/<name>.ea, so this checks
		// both the message and the file layout.
		assertEquals(projects.resolve(name + "/" + name + ".ea").toString(), home.click("addOk", "addMsg"));
		// The project opens as its own page whose URL carries projectName=<name>&; the trailing &
		// keeps p1 from matching p10 or p11.
		return App.page("projectName=" + name + "&");
	}

	@Test
	@Order(10)
	void startsWithHomePageAndStopsASecondInstance() throws Exception {
		assertTrue(home.url.contains("lang=en&version=1.0.0&buildTime="), home.url);
		assertEquals("No recent projects", home.text("recents"));
		// A second launch of the same product must exit by itself within 90 seconds while the
		// first keeps its home page.
		Process second = app.launch();
		assertTrue(second.waitFor(90, TimeUnit.SECONDS), "a second start exits");
		assertTrue(App.urls().stream().anyMatch(u -> u.contains("home/index.html")), "the first one runs on");
	}

	@Test
	@Order(20)
	void newProjectMakesItsFileAndOpensATab() throws Exception {
		App.Page p1 = create("p1");
		// The new .ea file stores the project as JSON that includes its name.
		assertTrue(App.read(projects.resolve("p1/p1.ea")).contains("\"name\":\"p1\""));
		// eval returns JSON text, hence the quotes around p1.
		assertEquals("\"p1\"", p1.eval("document.getElementById('projectName').innerText"));
		// The reopened dialog keeps the folder field, so the same name and folder hit the
		// duplicate check; a folder that does not exist then hits the folder check.
		home.eval("openDlg('Add')");
		home.set("addName", "p1");
		assertEquals("The project already exists", home.click("addOk", "addMsg"));
		home.set("addPath", projects.resolve("missing").toString());
		assertEquals("The project folder does not exist", home.click("addOk", "addMsg"));
		home.eval("closeDlg()");
	}

	@Test
	@Order(30)
	void pageCallsCheckTextAndExpressions() throws Exception {
		App.Page p1 = App.page("projectName=p1&");
		// Page calls go through window.CallJava, and callJava returns the parsed OperateStatus
		// (status 0 on success, -1 on failure below). UnescapeJava reports in data whether the
		// text unescapes: \n passes and \q does not.
		assertTrue(p1.callJava("UnescapeJava", "a\\nb").getBooleanValue("data"));
		assertFalse(p1.callJava("UnescapeJava", "a\\qb").getBooleanValue("data"));
		assertEquals(0, p1.callJava("CheckOperateExpression", 0, new String[] { "1", "2" }, new int[] { 0 }).getIntValue("status"));
		// An unbalanced ( among the operand texts comes back with msg "Syntax error".
		assertEquals("Syntax error", p1.callJava("CheckOperateExpression", 0, new String[] { "1", "(" }, new int[] { 0 }).getString("msg"));
		assertEquals(0, p1.callJava("CheckBoolExpression", 1, new String[] { "1", "2" }, new int[] { 2 }).getIntValue("status"));
		assertEquals(-1, p1.callJava("CheckBoolExpression", 0, new String[] { "1", "2" }, new int[] { 0 }).getIntValue("status"));
		assertEquals(0, p1.callJava("UnescapeJavaScriptFunction", "function f(a){return a+1;}").getIntValue("status"));
		assertEquals(-1, p1.callJava("UnescapeJavaScriptFunction", "function f(a){return a+;}").getIntValue("status"));
		// The key and value travel as one String array; the cast to Object makes varargs send it
		// as a single parameter instead of spreading it.
		assertEquals("v1", p1.callJava("SetLocalStorage", (Object) new String[] { "k1", "v1" }).getString("data"));
		assertEquals("v1", p1.callJava("GetLocalStorage", (Object) new String[] { "k1" }).getJSONObject("data").getString("k1"));
		// A file: URL is refused, and data reads false.
		assertFalse(p1.callJava("OpenBrowser", "file:///etc/passwd").getBooleanValue("data"));
	}

	@Test
	@Order(40)
	void copyCacheAndStyleBrushReachTheOtherProject() throws Exception {
		App.Page p1 = App.page("projectName=p1&");
		// p2 opens while p1's page stays open, so the two projects share the process-wide caches.
		App.Page p2 = create("p2");
		// send gets no answer back, so the copy is checked by reading the same key from the other
		// project.
		p1.send("SetCopyCache", "widget", "{\"w\":1}");
		assertEquals("{\"w\":1}", p2.callJava("GetCopyCache", "widget").getString("data"));
		p1.set("brushInput", "{\"color\":\"red\"}");
		p1.click("brushSet", null);
		// Setting the brush in p1 shows its JSON in p2's styleBrush element; text polls until that
		// element is not blank.
		assertEquals("{\"color\":\"red\"}", p2.text("styleBrush"));
	}

	@Test
	@Order(50)
	void renameSavesTheFileAndCloseAsksADirtyProjectToSave() throws Exception {
		App.Page p1 = App.page("projectName=p1&");
		p1.eval("openDlg('Rename')");
		p1.set("renameName", "first");
		p1.click("renameOk", null);
		// The rename is written into the same p1.ea file; the folder and the file name stay p1.
		assertTrue(App.waitFor(() -> read(projects.resolve("p1/p1.ea")).contains("\"name\":\"first\"")));
		// editMark marks the project dirty, so closing it goes through the save path.
		p1.click("editMark", null);
		p1.click("closeBtn", null);
		String info = p1.url.replaceFirst("html/sui-design/content/index.html\\?port=\\d+&", "project/info?").replaceFirst("&projectName.*", "");
		// read fetches that URL over HTTP; status -1 there means the tab closed and its session
		// ended.
		assertTrue(App.waitFor(() -> read(info).contains("\"status\":-1")), "the tab closes and its session ends");
	}

	@Test
	@Order(60)
	void recentAndFileOpenProjects() throws Exception {
		// load() refreshes the recent list, which should now list p2.
		home.eval("load()");
		assertTrue(App.waitFor(() -> js(home, "$('recents').innerText").contains("p2")));
		// Opens p1 from the recents by its file path; its page carries the new name, first.
		home.eval("document.querySelector('[data-path$=\"p1.ea\"] a').click()");
		App.page("projectName=first&");
		Path p4 = projects.resolve("p4/p4.ea");
		Files.createDirectories(p4.getParent());
		// A hand-written project file whose stored folder is the folder it lies in.
		Files.writeString(p4, "{\"id\":\"id-p4\",\"name\":\"p4\",\"path\":\"" + projects + "\"}");
		home.eval("openDlg('Download')");
		// The tab count before the bad path, compared afterwards to show that no page opened.
		int tabs = App.urls().size();
		home.set("dlPath", projects.resolve("nope.ea").toString());
		assertEquals("Error: Invalid project file", home.click("dlBtn", "dlMsg"));
		assertEquals("false", home.eval("$('dlg-Download').hidden"), "a path that is no project keeps the dialog open");
		assertEquals(tabs, App.urls().size(), "and opens no tab");
		home.set("dlPath", p4.toString());
		assertEquals("OK", home.click("dlBtn", "dlMsg"));
		App.page("projectName=p4&");
		assertEquals("true", home.eval("$('dlg-Download').hidden"), "the dialog closes and the bar is free for the menu");
		Path p3 = projects.resolve("p3/p3.ea");
		Files.createDirectories(p3.getParent());
		// p3's file names /elsewhere as its folder, which opening it must replace with where it
		// really lies.
		Files.writeString(p3, "{\"id\":\"id-p3\",\"name\":\"p3\",\"path\":\"/elsewhere\"}");
		// Two clicks at fixed window offsets open the native file dialog; the window list taken
		// between them lets typeIntoNewWindow tell the new dialog apart.
		clickWindow(19, 15);
		Thread.sleep(1000);
		String before = App.windows();
		clickWindow(45, 73);
		App.typeIntoNewWindow(before, p3.toString());
		App.page("projectName=p3&");
		assertTrue(App.waitFor(() -> read(p3).contains("\"path\":\"" + projects + "\"")), "the stored folder is mended");
	}

	@Test
	@Order(65)
	void aBlockedBarOnlyFlashesThePageDialog() throws Exception {
		App.Page p3 = App.page("projectName=p3&");
		// With a page dialog open, a MutationObserver keeps window.flashed true once any element
		// carries the flash class, so even a brief flash is caught.
		p3.eval("openDlg('Rename');new MutationObserver(()=>window.flashed=window.flashed||!!document.querySelector('.flash'))"
				+ ".observe(document.body,{attributes:true,subtree:true})");
		Thread.sleep(500);
		// Clicks the app's bar at a fixed offset while the page dialog is open.
		clickWindow(60, 15);
		assertTrue(App.waitFor(() -> js(p3, "window.flashed").equals("true")), "DisplayDialogShadow");
		p3.eval("closeDlg()");
	}

	@Test
	@Order(70)
	void selectImageCopiesItIntoTheProjectAndThePipettePicksAColour() throws Exception {
		App.Page p2 = App.page("projectName=p2&");
		Path image = app.dir.resolve("red.png");
		// A 4 x 4 RGB image whose top-left pixel is red, written outside the projects folder.
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		red.setRGB(0, 0, 0xff0000);
		ImageIO.write(red, "png", image.toFile());
		String before = App.windows();
		p2.click("selectImage", null);
		App.typeIntoNewWindow(before, image.toString());
		// The chosen image is reported by name and copied into the project's ui/images folder.
		assertTrue(p2.text("imageOut").contains("\"name\":\"red.png\""));
		assertTrue(Files.exists(projects.resolve("p2/ui/images/red.png")));
		p2.click("getColor", null);
		Thread.sleep(2000);
		// After a pause for the pipette, this clicks a fixed screen point, and the colour read
		// there must be #000000.
		App.sh("xdotool mousemove 5 790 click 1");
		assertEquals("#000000", p2.text("colorOut"));
	}

	@Test
	@Order(75)
	void aTabMovesIntoItsOwnWindowAndClosesThere() throws Exception {
		App.Page p2 = App.page("projectName=p2&");
		int[] at = window();
		// A double click on the window bar at offset 160 moves p2 into its own shell, which PANEL
		// then finds.
		App.sh("xdotool mousemove " + (at[0] + 160) + " " + (at[1] + 15) + " click --repeat 2 --delay 80 1");
		assertTrue(App.waitFor(() -> !shell(PANEL).isBlank()), "the project window");
		// p2's page still answers calls from its new window.
		assertEquals(0, p2.callJava("GetCopyCache", "widget").getIntValue("status"));
		String[] panel = App.sh(PANEL + " getwindowgeometry --shell %@ | head -4").split("\n");
		// getwindowgeometry --shell prints lines such as X=..., Y=..., WIDTH=...; substring(2)
		// drops "X=" or "Y=", and substring(6) drops "WIDTH=".
		int x = Integer.parseInt(panel[1].substring(2)), y = Integer.parseInt(panel[2].substring(2)), w = Integer.parseInt(panel[3].substring(6));
		// Clicks 21 pixels left of the panel's right edge and 15 down, which must close the panel,
		// as the next assertion checks.
		App.sh("xdotool mousemove " + (x + w - 21) + " " + (y + 15) + " click 1");
		assertTrue(App.waitFor(() -> shell(PANEL).isBlank()), "the project window closes");
	}

	@Test
	@Order(77)
	void withTheMostProjectsOpenNewProjectOnlyAlerts() throws Exception {
		// Opens seven more projects, p5 to p11, after which New Project must refuse, as asserted
		// below.
		for (int i = 5; i <= 11; i++) {
			create("p" + i);
		}
		home.click("newBtn", null);
		assertEquals("As many projects are open as can be: close one first.", home.text("alert"));
		// The alert replaces the Add dialog, so no project folder is made.
		assertEquals("true", home.eval("$('dlg-Add').hidden"), "no dialog, so no folder is made");
	}

	@Test
	@Order(80)
	void languageSwitchRestartsInChineseWithTheRecents() throws Exception {
		String old = home.url;
		home.send("SetLang", "zh");
		// SetLang gives no answer; the change shows in the copy's config.ini.
		assertTrue(App.waitFor(() -> read(app.dir.resolve("configuration/config.ini")).contains("osgi.nl=zh")));
		// restarted waits for the old home URL to vanish, then starts once more if Chromium
		// aborted.
		app.restarted(old);
		home = App.page("lang=zh&");
		// The recents survive the restart, with p1 listed as first.
		assertTrue(home.text("recents").contains("first"));
		// The quotes of the JSON text are dropped before the comparison with the zh heading.
		assertEquals("\u6700\u8fd1\u9879\u76ee", home.eval("document.querySelector('h2').innerText").replace("\"", ""));
	}

	@Test
	@Order(90)
	void exitAsksTheDirtyProjectToSaveAndCloses() throws Exception {
		home.eval("document.querySelector('[data-path$=\"p5.ea\"] a').click()");
		App.Page p5 = App.page("projectName=p5&");
		p5.click("editMark", null);
		int[] at = window();
		// A click at a fixed window offset exits the app; even with p5 dirty, it must end with
		// exit code 0 within a minute.
		App.sh("xdotool mousemove " + (at[0] + 1179) + " " + (at[1] + 15) + " click 1");
		assertTrue(app.process.waitFor(60, TimeUnit.SECONDS), "the app exits");
		assertEquals(0, app.process.exitValue());
	}

	@Test
	@Order(100)
	void withoutItsSettingTheDevToolsPortStaysClosed() throws Exception {
		// Launches again with JAVA_OPTS empty, so the debugging port setting is absent.
		app.javaOpts = "";
		app.process = app.launch();
		// The renderer process, not the DevTools list, shows that the app started, since that list
		// stays empty here.
		app.startAgainIfAborted(ProductTest::rendering);
		assertTrue(App.waitFor(ProductTest::rendering), "a page renders");
		// urls gives an empty list when nothing listens on 9222.
		assertEquals(List.of(), App.urls());
	}

	static boolean rendering() {
		// pgrep -f matches the renderer subprocess's command line; the bracketed r keeps the
		// pattern from matching the shell that runs pgrep.
		return !shell("pgrep -f 'type=rendere[r]'").isBlank();
	}

	/**
	 * Reads a Path as file text and fetches anything else as a URL over HTTP; any failure gives
	 * "", so waitFor keeps polling.
	 */
	static String read(Object from) {
		try {
			return from instanceof Path file ? App.read(file) : App.HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(from.toString())).build(),
					java.net.http.HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Finds visible windows named exactly p2, allowing trailing spaces.
	 */
	static final String PANEL = "xdotool search --onlyvisible --name '^p2 *$'";

	/** The expression's value as JSON text in the page, or "" while it can't be had. */
	static String js(App.Page page, String expression) {
		try {
			return page.eval(expression);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Runs a shell command, giving "" if it fails.
	 */
	static String shell(String command) {
		try {
			return App.sh(command);
		} catch (Exception e) {
			return "";
		}
	}
}
