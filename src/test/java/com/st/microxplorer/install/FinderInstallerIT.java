/*
 * Each test first installs the finder jar in console mode into a fresh temporary folder and then
 * runs its uninstaller through Installers.uninstall, which reports the uninstaller's last-phase
 * status. The tests that show a dialog answer it with keystrokes sent from a second thread on the
 * shared Xvfb display.
 */
package com.st.microxplorer.install;

import static com.st.microxplorer.install.Installers.FINDER;
import static com.st.microxplorer.install.Installers.JAVA;
import static com.st.microxplorer.install.Installers.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.install.Installers.Result;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The finder's installer and uninstaller, run as a user runs them.
 */
public class FinderInstallerIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File install() throws Exception {
		File target = new File(tmp.getRoot(), "STMicroelectronics/STM32Cube/STMCUFinder");
		// The answers go to standard input in prompt order, and the target path is the second of
		// them; the output serves as the assertion message, so a failed install shows its log.
		Result r = run("1\n" + target + "\n1\nN\n", null, JAVA, "-jar", FINDER.getPath(), "-console");
		assertEquals(r.output, 0, r.status);
		return target;
	}

	@Test
	public void consoleInstallThenUninstall() throws Exception {
		File target = install();
		// The installed launcher runs headless and must print exactly its name and version, and no
		// Windows executable may be installed on this platform.
		assertEquals("STMCUFinder 6.1.0-RC2\n", run("", null, new File(target, "STMCUFinder").getPath()).output);
		assertFalse(new File(target, "STMCUFinder.exe").exists());

		// Status 0 from the uninstaller's third phase; it must also remove the emptied top folder
		// of the install path.
		assertEquals(0, Installers.uninstall(target, null));
		assertFalse(target.exists());
		assertFalse(new File(tmp.getRoot(), "STMicroelectronics").exists());
	}

	/** Answers the dialog of that title with those keys, from a thread of its own. */
	private static Thread answer(String title, String... keys) {
		// Started before the uninstaller so it is already waiting for the window; the checked
		// exceptions of press are wrapped because a Runnable cannot throw them.
		Thread answer = new Thread(() -> {
			try {
				Installers.press(title, keys);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		answer.start();
		return answer;
	}

	@Test
	public void consoleUninstallWithADisplay_deletesTheSettingsFolderOnYes() throws Exception {
		File target = install();
		// A settings folder under a fresh home; JAVA_TOOL_OPTIONS points the uninstaller's JVM at
		// that home so the uninstaller finds the folder there.
		File settings = new File(tmp.newFolder("home"), ".stmcufinder");
		assertTrue(settings.mkdir());
		Thread answer = answer("STMCUFinder Uninstaller", "alt+y");
		assertEquals(0, Installers.uninstall(target, Installers.display(), "JAVA_TOOL_OPTIONS=-Duser.home=" + settings.getParent()));
		// Joined so the key press is done before the folders are checked.
		answer.join();
		assertFalse(settings.exists());
		assertFalse(target.exists());
	}

	@Test
	public void uninstallRefusedWhileTheUpdaterIsOpen() throws Exception {
		File target = install();
		// The updater jar stays open for the whole uninstall, which the uninstaller refuses with
		// status 1 and an error dialog that Return closes; the launcher must stay installed.
		try (FileInputStream held = new FileInputStream(new File(target, "plugins/updater/lib/updater.jar"))) {
			Thread answer = answer("Uninstallation error", "Return");
			assertEquals(1, Installers.uninstall(target, Installers.display()));
			answer.join();
		}
		assertTrue(new File(target, "STMCUFinder").exists());
	}
}
