/*
 * Console licence panel that shows the licence text from the installer resources and leaves the
 * prompting to the IzPack base class.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.licence.AbstractLicenceConsolePanel;

public class MXLicenseConsolePanel extends AbstractLicenceConsolePanel
{


    public MXLicenseConsolePanel(Resources resources, PanelView<ConsolePanel> panel)
    {
        // The base constructor takes the view first and the resources second, the reverse of this
        // constructor's parameters.
        super(panel, resources);        
    }

    @Override
    protected String getText()
    {
        return getText("LicencePanel.licence");
    }

}
