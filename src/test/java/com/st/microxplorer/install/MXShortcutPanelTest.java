/*
 * Registers five real files in an UninstallData and runs MXShortcutPanel.removeExtraIcons on them.
 * Only the second App.lnk shares a name with an earlier link, so it is the only file deleted and
 * dropped from both lists. The two readme.txt files also share a name but are kept, since only
 * ".lnk" files are compared.
 */
package com.st.microxplorer.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.installer.data.UninstallData;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MXShortcutPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates an empty file under the given subfolder of the temporary root, making the parents as
	 * needed, and returns its path.
	 */
	private String file(String dir, String name) throws Exception {
		File folder = new File(tmp.getRoot(), dir);
		folder.mkdirs();
		File f = new File(folder, name);
		f.createNewFile();
		return f.getPath();
	}

	@Test
	public void removeExtraIconsKeepsTheFirstLinkOfEachName() throws Exception {
		String userLink = file("user", "App.lnk");
		String single = file("user", "Uninstall.lnk");
		// Registered after userLink with the same file name, so this is the one removed.
		String allUsersLink = file("all", "App.lnk");
		String readme = file("a", "readme.txt");
		String otherReadme = file("b", "readme.txt");
		UninstallData data = new UninstallData();
		for (String path : Arrays.asList(userLink, single, allUsersLink, readme, otherReadme)) {
			data.addFile(path, true);
		}

		MXShortcutPanel.removeExtraIcons(data);

		// The survivors keep their registration order.
		assertEquals(Arrays.asList(userLink, single, readme, otherReadme), data.getUninstalableFilesList());
		assertEquals(data.getUninstalableFilesList(), data.getInstalledFilesList());
		assertFalse(new File(allUsersLink).exists());
		for (String kept : data.getUninstalableFilesList()) {
			assertTrue(new File(kept).exists());
		}
	}
}
