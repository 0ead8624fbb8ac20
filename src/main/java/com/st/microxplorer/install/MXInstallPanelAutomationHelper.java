/*
 * Automated-install helper that passes the unpacker to the IzPack base helper and adds no
 * behaviour.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.panels.install.InstallPanelAutomationHelper;

public class MXInstallPanelAutomationHelper  extends InstallPanelAutomationHelper {
  public MXInstallPanelAutomationHelper (IUnpacker unpacker){ 
    super(unpacker);
  }
}
