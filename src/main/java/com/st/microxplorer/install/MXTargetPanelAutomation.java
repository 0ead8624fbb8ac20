/*
 * Unattended form of the target step: the inherited step sets the install path, the target panel's
 * rights and occupancy check runs on it, then the inherited step runs again.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.panels.target.TargetPanelAutomation;

public class MXTargetPanelAutomation extends TargetPanelAutomation {
    RegistryDefaultHandler registryDefaultHandler;

    public MXTargetPanelAutomation(RegistryDefaultHandler handler) {
        registryDefaultHandler = handler;
    }

    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot) {
        super.runAutomated(installData, panelRoot);
        // System.err makes the check print its messages instead of showing dialogs; its boolean
        // result is ignored here.
        MXTargetPanel.checkRights(System.err, installData.getInstallPath(), installData, registryDefaultHandler);
        super.runAutomated(installData, panelRoot);
    }
}
