/*
 * Console install panel that passes the unpacker and panel view straight to the IzPack console
 * install panel and adds no behaviour of its own.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.panels.install.InstallConsolePanel;

public class MXInstallConsolePanel extends InstallConsolePanel {
  public MXInstallConsolePanel(IUnpacker unpacker,  PanelView<ConsolePanel> panel) {
      super(unpacker, panel);        
  }
}
