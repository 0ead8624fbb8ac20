/*
 * Automation hook for the welcome panel whose two methods are empty, so unattended installs write
 * no record for it and run nothing.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

public class MXHTMLHelloPanelAutomationHelper implements PanelAutomation {

	public void createInstallationRecord(InstallData installData, IXMLElement panelRoot) {
		
	}

	public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException {
		
	}

}
