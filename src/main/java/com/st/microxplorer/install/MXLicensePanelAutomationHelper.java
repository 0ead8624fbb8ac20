package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

/**
 * Both methods are empty, so this panel writes nothing to install.auto and replays nothing.
 */
public class MXLicensePanelAutomationHelper implements  PanelAutomation {
  @Override
  public void createInstallationRecord(InstallData installData, IXMLElement panelRoot) {
    //this panel is not recorded in install.auto
  }
  
  @Override
  public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException {
    //this panel is not recorded in install.auto so we have nothing to replay
  }
}
