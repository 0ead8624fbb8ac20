package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.event.InstallerListeners;
import com.izforge.izpack.panels.shortcut.ShortcutPanelAutomationHelper;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.PlatformModelMatcher;
import com.izforge.izpack.util.TargetFactory;
import com.izforge.izpack.util.config.base.Reg;

/**
 * Automated twin of MXShortcutPanel; it keeps the uninstall data for MXFinishPanelAutomation.
 */
public class MXShortcutPanelAutomationHelper extends ShortcutPanelAutomationHelper {

	/**
	 * Static so that MXFinishPanelAutomation.runAutomated can register the Unix files with it.
	 */
	public static UninstallData uninstData;

	public MXShortcutPanelAutomationHelper(AutomatedInstallData installData, Resources resources,
			UninstallData uninstallData, Housekeeper housekeeper, TargetFactory factory,
			InstallerListeners listeners, PlatformModelMatcher matcher) throws Exception {
		super(installData, resources, uninstallData, housekeeper, factory, listeners, matcher);
		// Each new helper overwrites the static field, so MXFinishPanelAutomation sees the data of
		// the last one built.
		uninstData = uninstallData;
	}

	/**
	 * As its twins: nothing off Windows, where the record holds no shortcut data; on Windows the
	 * extra icons go once the shortcuts are made.
	 */
	@Override
	public void runAutomated(InstallData installData, IXMLElement panelRoot) {
		if (!Reg.isWindows()) {
			return;
		}
		super.runAutomated(installData, panelRoot);
		// Runs after the parent, once the shortcut files exist and are listed. If the parent
		// throws, no icons are removed.
		MXShortcutPanel.removeExtraIcons(uninstData);
	}
}
