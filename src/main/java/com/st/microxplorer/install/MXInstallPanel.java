/*
 * Subclasses IzPack's InstallPanel and adds no behaviour of its own: the constructor passes its
 * five arguments straight to the superclass.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.install.InstallPanel;

/**
 * GUI twin of MXInstallConsolePanel.
 */
public class MXInstallPanel extends InstallPanel {

	/**
	 * Declared because the Swing panel superclass is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public MXInstallPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) {
		super(panel, parent, installData, resources, log);
	}
}
