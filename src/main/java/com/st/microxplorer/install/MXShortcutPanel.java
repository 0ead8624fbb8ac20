package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.event.InstallerListeners;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.shortcut.ShortcutPanel;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.PlatformModelMatcher;
import com.izforge.izpack.util.TargetFactory;
import com.izforge.izpack.util.config.base.Reg;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Shortcut panel that only runs on Windows, where it removes the shortcuts written twice.
 */
public class MXShortcutPanel extends ShortcutPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept for removeExtraIcons, which isValidated calls.
	 */
	private UninstallData uninstData;

	public MXShortcutPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
			UninstallData uninstallData, Housekeeper housekeeper, TargetFactory factory,
			InstallerListeners listeners, PlatformModelMatcher matcher) {
		super(panel, parent, installData, resources, uninstallData, housekeeper, factory, listeners, matcher);
		uninstData = uninstallData;
	}

	/**
	 * Off Windows the panel is skipped.
	 */
	@Override
	public void panelActivate() {
		if (!Reg.isWindows()) {
			parent.skipPanel();
			return;
		}
		super.panelActivate();
	}

	/**
	 * Extra icons are removed once the parent has created the shortcuts.
	 */
	@Override
	public boolean isValidated() {
		// Off Windows the panel was skipped, so it always validates and touches no files.
		if (!Reg.isWindows()) {
			return true;
		}
		// Icons are pruned only when the parent accepts the panel; a failed validation leaves
		// every file in place.
		boolean result = super.isValidated();
		if (result) {
			removeExtraIcons(uninstData);
		}
		return result;
	}

	/**
	 * Skipped off Windows so the record holds no shortcut panel that was never used.
	 */
	@Override
	public void createInstallationRecord(IXMLElement panelRoot) {
		if (!Reg.isWindows()) {
			return;
		}
		super.createInstallationRecord(panelRoot);
	}

	/**
	 * The same link can be written for the current user and for all users. Of the shortcut files
	 * (".lnk") registered under one file name, the first stays; the others are deleted from disk
	 * and dropped from the uninstall lists.
	 */
	public static void removeExtraIcons(UninstallData uninstallData) {
		// File names are compared case-sensitively, so App.lnk and app.lnk both stay, even though
		// the extension test ignores case.
		Set<String> names = new HashSet<String>();
		Iterator<String> files = uninstallData.getUninstalableFilesList().iterator();
		while (files.hasNext()) {
			String path = files.next();
			File file = new File(path);
			// names.add is false only for a name already seen, so the first link of each name is
			// kept and later ones fall through to removal.
			if (!path.toLowerCase().endsWith(".lnk") || names.add(file.getName())) {
				continue;
			}
			// The result of delete is ignored; the path leaves both lists even if the file stays
			// on disk.
			file.delete();
			// Removing through the iterator keeps the loop valid while the list shrinks.
			files.remove();
			// List.remove drops only the first equal path string from the installed list.
			uninstallData.getInstalledFilesList().remove(path);
		}
	}
}
