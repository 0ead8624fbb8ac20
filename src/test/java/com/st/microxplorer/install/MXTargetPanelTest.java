/*
 * Calls MXTargetPanel.checkRights on folders built in the temporary root, passing null for its
 * last two arguments, and captures whatever it prints in messages. An empty Uninstaller folder and
 * a db/extra_templates folder are accepted; an Uninstaller holding a jar and a db holding more
 * than extra_templates are refused.
 */
package com.st.microxplorer.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The leftovers that checkRights accepts in a folder that holds no earlier install.
 */
public class MXTargetPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

	private boolean checkRights(File target) {
		// Autoflush is on, so messages.toString() sees every line printed so far.
		return MXTargetPanel.checkRights(new PrintStream(messages, true), target.getPath(), null, null);
	}

	@Test
	public void leftoversOfAnUninstallAreAccepted() throws Exception {
		// The target is folder "a", holding only an empty Uninstaller folder; it is accepted and
		// "a" itself no longer exists afterwards.
		File emptyUninstaller = tmp.newFolder("a", "Uninstaller").getParentFile();
		assertTrue(checkRights(emptyUninstaller));
		assertFalse(emptyUninstaller.exists());

		File templates = tmp.newFolder("b", "db", "extra_templates");
		assertTrue(new File(templates, "mine.ftl").createNewFile());
		// A target holding only db/extra_templates with one user file is accepted, and that file
		// survives.
		assertTrue(checkRights(templates.getParentFile().getParentFile()));
		assertTrue(new File(templates, "mine.ftl").exists());
		// No message is printed for either accepted case.
		assertEquals("", messages.toString());
	}

	@Test
	public void otherContentIsRefusedAndKept() throws Exception {
		File uninstaller = tmp.newFolder("c", "Uninstaller");
		assertTrue(new File(uninstaller, "uninstaller.jar").createNewFile());
		// Once the Uninstaller folder holds a file, the target is refused.
		assertFalse(checkRights(uninstaller.getParentFile()));

		File db = tmp.newFolder("d", "db");
		new File(db, "extra_templates").mkdir();
		new File(db, "mcu").mkdir();
		// A db folder holding anything besides extra_templates is refused, its content is left in
		// place and the refusal message is printed.
		assertFalse(checkRights(db.getParentFile()));
		assertTrue(new File(db, "mcu").exists());
		assertTrue(messages.toString().contains("is not a previous STM32CubeMX installation"));
	}
}
