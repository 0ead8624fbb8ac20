/*
 * Unattended counterpart of MXFinishPanel: it writes no installation record and runs only the Unix
 * uninstall-data step. The path comes from the install data and the list from
 * MXShortcutPanelAutomationHelper.uninstData.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

public class MXFinishPanelAutomation implements PanelAutomation {

	public void createInstallationRecord(InstallData installData, IXMLElement panelRoot) {
	}

	public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException {
		MXFinishPanel.createUnixData(installData.getInstallPath(),MXShortcutPanelAutomationHelper.uninstData);
	}
}
