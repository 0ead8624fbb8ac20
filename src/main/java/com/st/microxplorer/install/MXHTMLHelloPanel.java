/*
 * Subclasses IzPack's HTMLHelloPanel and adds no behaviour of its own: the constructor passes its
 * five arguments straight to the superclass.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.htmlhello.HTMLHelloPanel;

/**
 * GUI twin of MXHTMLHelloConsolePanel.
 */
public class MXHTMLHelloPanel extends HTMLHelloPanel {

	/**
	 * Declared because the Swing panel superclass is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public MXHTMLHelloPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) {
		super(panel, parent, installData, resources, log);
	}
}
