/*
 * Runs the main installer jar end to end in child processes: console, options-file,
 * automated-script and GUI installs, a reinstall over an earlier install, a faked macOS install,
 * the relaunch from a temporary copy and the refusal of a non-root user. Each test installs under
 * its own subfolder of the TemporaryFolder, and most end with assertInstalled. The GUI tests share
 * the single Xvfb display from Installers.display and steer windows with xdotool clicks and keys.
 */
package com.st.microxplorer.install;

import static com.st.microxplorer.install.Installers.JAVA;
import static com.st.microxplorer.install.Installers.MAIN;
import static com.st.microxplorer.install.Installers.consoleInstall;
import static com.st.microxplorer.install.Installers.display;
import static com.st.microxplorer.install.Installers.run;
import static com.st.microxplorer.install.Installers.xdotool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.install.Installers.Result;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main installer and its uninstaller, run as a user runs them.
 */
public class MainInstallerIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A nested vendor/product path under the given root, so each test keeps its own install tree
	 * and can check that the empty parents are removed.
	 */
	private File target(String root) {
		return new File(tmp.getRoot(), root + "/STMicroelectronics/STM32Cube/STM32CubeMX");
	}

	private static void assertInstalled(File target) throws Exception {
		// The installed launcher runs headless and must print exactly its name and version.
		assertEquals("STM32CubeMX 6.1.0-RC2\n", run("", null, new File(target, "STM32CubeMX").getPath()).output);
		File desktop = new File(target, "Uninstaller/startuninstall.desktop");
		assertTrue(desktop.isFile());
		String entry = new String(Files.readAllBytes(desktop.toPath()), StandardCharsets.UTF_8);
		// The Icon= line of the uninstall desktop entry must name an existing file; \R ends the
		// value at any line break.
		assertTrue(entry, new File(entry.split("Icon=")[1].split("\\R")[0]).isFile());
		// The Linux helper launcher, the Windows executable and the macOS icon must all be absent
		// from a Linux install.
		assertFalse(new File(target, "Uninstaller/javaLauncher.linux").exists());
		assertFalse(new File(target, "STM32CubeMX.exe").exists());
		assertFalse(new File(target, "stm32cubemx.icns").exists());
	}

	/**
	 * Writes an options file whose only entry is INSTALL_PATH and runs the installer on it; the
	 * JVM options go before -jar so they apply to the installer itself.
	 */
	private Result installFromOptions(String path, String... jvmOptions) throws Exception {
		File options = tmp.newFile();
		Files.write(options.toPath(), ("INSTALL_PATH=" + path + "\n").getBytes(StandardCharsets.UTF_8));
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA));
		command.addAll(Arrays.asList(jvmOptions));
		command.addAll(Arrays.asList("-jar", MAIN.getPath(), "-options", options.getPath()));
		return run("", null, command.toArray(new String[0]));
	}

	@Test
	public void consoleInstall_makesTheUnixExecutableAndUninstallEntry() throws Exception {
		File target = target("console");
		Result r = consoleInstall(target, null);
		assertEquals(r.output, 0, r.status);
		assertInstalled(target);
	}

	@Test
	public void optionsFile_templateThenInstall_emptyPathRefused() throws Exception {
		File template = new File(tmp.getRoot(), "template.properties");
		run("", null, JAVA, "-jar", MAIN.getPath(), "-options-template", template.getPath());
		// The generated template holds a single empty INSTALL_PATH entry.
		assertEquals("INSTALL_PATH=", new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8).trim());

		// An empty path must end the install with status 1 and the mandatory-path message.
		Result empty = installFromOptions("");
		assertEquals(1, empty.status);
		assertTrue(empty.output, empty.output.contains("Missing mandatory target path!"));

		File target = target("options");
		Result r = installFromOptions(target.getPath());
		assertEquals(r.output, 0, r.status);
		assertInstalled(target);
	}

	@Test
	public void automatedInstall_fromTheScriptThatAFirstInstallWrote() throws Exception {
		File first = target("first");
		File script = new File(tmp.getRoot(), "auto-install.xml");
		// Answering Y in consoleInstall makes the first install write an automatic install script
		// at this path.
		assertEquals(0, consoleInstall(first, script.getPath()).status);
		File second = target("second");
		String xml = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<installpath>" + first + "</installpath>"));
		// The script is retargeted by replacing the first install path with the second.
		Files.write(script.toPath(), xml.replace(first.getPath(), second.getPath()).getBytes(StandardCharsets.UTF_8));

		// Given the script as its only argument, the installer runs without prompts.
		Result r = run("", null, JAVA, "-jar", MAIN.getPath(), script.getPath());
		assertEquals(r.output, 0, r.status);
		assertInstalled(second);
	}

	@Test
	public void reinstall_keepsExtraTemplates_refusesABusyOrForeignFolder() throws Exception {
		File target = target("again");
		assertEquals(0, consoleInstall(target, null).status);
		File template = new File(target, "db/extra_templates/mine.ftl");
		template.getParentFile().mkdirs();
		assertTrue(template.createNewFile());
		File old = new File(target, "old.txt");
		assertTrue(old.createNewFile());

		// An open file in the earlier install makes the options-file reinstall stop with status 1
		// and the running-application message, leaving old.txt in place.
		try (FileInputStream held = new FileInputStream(new File(target, "plugins/filemanager.jar"))) {
			Result busy = installFromOptions(target.getPath());
			assertEquals(1, busy.status);
			assertTrue(busy.output, busy.output.contains("STM32CubeMX is running"));
		}
		assertTrue(old.exists());

		// Once the file is released the reinstall succeeds: the user template under
		// db/extra_templates survives while the stray old.txt is removed.
		Result r = installFromOptions(target.getPath());
		assertEquals(r.output, 0, r.status);
		assertTrue(template.exists());
		assertFalse(old.exists());
		assertInstalled(target);

		// A folder holding an unrelated file is refused, and its content is kept.
		File foreign = tmp.newFolder("foreign");
		assertTrue(new File(foreign, "data.txt").createNewFile());
		Result refused = installFromOptions(foreign.getPath());
		assertEquals(1, refused.status);
		assertTrue(refused.output, refused.output.contains("is not a previous STM32CubeMX installation"));
		assertTrue(new File(foreign, "data.txt").exists());
	}

	@Test
	public void consoleUninstall_removesTheInstallAndTheEmptyVendorFolder() throws Exception {
		File target = target("gone");
		assertEquals(0, consoleInstall(target, null).status);
		assertEquals(0, Installers.uninstall(target, null));
		assertFalse(target.exists());
		// Uninstalling also removes the emptied vendor folder above the product folder.
		assertFalse(new File(tmp.getRoot(), "gone/STMicroelectronics").exists());
	}

	@Test
	public void macOs_bundleWithInfoPlistAndLink() throws Exception {
		File bundle = new File(tmp.getRoot(), "STM32CubeMX.app");
		// Setting os.name before the installer starts makes it do a macOS install on this machine,
		// into an .app bundle.
		Result r = installFromOptions(bundle.getPath(), "-Dos.name=Mac OS X");
		assertEquals(r.output, 0, r.status);
		String plist = new String(Files.readAllBytes(new File(bundle, "Contents/Info.plist").toPath()), StandardCharsets.UTF_8);
		// Info.plist must carry the version under CFBundleVersion, and the MacOs entry must be a
		// symbolic link to the launcher in Resources.
		assertTrue(plist, plist.contains("<key>CFBundleVersion</key>\n<string>6.1.0</string>"));
		assertEquals(new File(bundle, "Contents/Resources/STM32CubeMX").toPath(),
				Files.readSymbolicLink(new File(bundle, "Contents/MacOs/STM32CubeMX").toPath()));
	}

	/**
	 * Clicks at a point relative to the window, then waits two seconds for the next panel to show.
	 */
	private static void click(String window, int x, int y) throws Exception {
		xdotool("mousemove", "--window", window, String.valueOf(x), String.valueOf(y), "click", "1");
		Thread.sleep(2000);
	}

	@Test
	public void guiInstall_throughEveryPanel() throws Exception {
		File target = target("gui");
		// The installer's output goes to a throwaway temporary file; the first visible window with
		// that title is the one clicked.
		Process installer = Installers.start(display(), tmp.newFile(), JAVA, "-jar", MAIN.getPath());
		String window = xdotool("search", "--sync", "--onlyvisible", "--name", "IzPack - Installation").split("\n")[0];
		Thread.sleep(2000);
		click(window, 494, 453); // hello: next
		click(window, 20, 382); // licence: accept
		click(window, 494, 453);
		click(window, 258, 220); // target: the path field
		xdotool("key", "ctrl+a");
		xdotool("type", target.getPath());
		click(window, 494, 453);
		// Confirms the dialog that announces the target folder will be created; the four-second
		// wait covers the copying.
		xdotool("key", "Return"); // "the target directory will be created"
		Thread.sleep(4000);
		click(window, 494, 453); // install: next, the shortcut panel skips itself
		click(window, 579, 453); // finish: done
		// Clicking done must close the installer with status 0.
		assertTrue(installer.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, installer.exitValue());
		assertInstalled(target);
	}

	@Test
	public void relaunch_fromATempCopyWhenTheNameHasAParenthesis() throws Exception {
		// A copy whose name holds a parenthesis, which the test expects the installer to relaunch
		// from a copy under the temporary folder.
		File copy = new File(tmp.getRoot(), "STM32CubeMX-installer(1).jar");
		Files.copy(MAIN.toPath(), copy.toPath());
		Process installer = Installers.start(display(), tmp.newFile(), JAVA, "-jar", copy.getPath());
		// Matches the command line of the relaunched child JVM running that temporary copy.
		String child = "bin/java -jar " + new File(System.getProperty("java.io.tmpdir"), "STM32Cube");
		try {
			// Polls every 200 ms, up to 150 times (30 seconds), until the child shows up.
			for (int i = 0; i < 150 && run("", null, "pgrep", "-f", child).status != 0; i++) {
				Thread.sleep(200);
			}
			assertEquals(0, run("", null, "pkill", "-TERM", "-f", child).status);
			assertTrue(installer.waitFor(60, TimeUnit.SECONDS));
			// 143 is 128 plus the 15 of SIGTERM; the first installer must end with the status of
			// the killed child.
			assertEquals(143, installer.exitValue());
		} finally {
			// Runs even when an assertion fails, so no installer outlives the test.
			installer.destroyForcibly();
		}
	}

	@Test
	public void nonAdministrator_isRefusedWithStatus1() throws Exception {
		// Needs root to drop to another user, so the test is skipped otherwise.
		Assume.assumeTrue("needs root to switch users", "0".equals(run("", null, "id", "-u").output.trim()));
		File home = tmp.newFolder("home");
		File copy = new File(home, "installer.jar");
		Files.copy(MAIN.toPath(), copy.toPath());
		// The unprivileged user must be able to list and enter the temporary root and its home and
		// read the jar copy there; the home must also be writable.
		for (File dir : new File[] { tmp.getRoot(), home }) {
			dir.setReadable(true, false);
			dir.setExecutable(true, false);
		}
		home.setWritable(true, false);
		// setpriv runs the installer as user and group 65534 with no supplementary groups, and env
		// gives it the writable home.
		Process installer = Installers.start(display(), tmp.newFile(), "setpriv", "--reuid=65534", "--regid=65534",
				"--clear-groups", "env", "HOME=" + home, JAVA, "-jar", copy.getPath());
		// The refusal arrives as a dialog under that title; Return closes it, and the installer
		// must then exit with status 1.
		Installers.press("Uninstallation error", "Return");
		assertTrue(installer.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, installer.exitValue());
	}
}
