/*
 * Console form of the welcome info panel that stops the install when the running Java is too old.
 * run stores the install data, checks java.version and prints a per-OS message on failure. Only
 * when the check passes does it hand over to the HTML info panel, whose text comes from getText
 * with ${APP_VER} filled in.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.htmlinfo.HTMLInfoConsolePanel;
import com.izforge.izpack.util.Console;

public class MXHTMLHelloConsolePanel extends HTMLInfoConsolePanel {

	Resources resources;
	InstallData instData = null;

	public MXHTMLHelloConsolePanel(Resources resources, PanelView<ConsolePanel> panel) {
		super(panel, resources, "MXHTMLHelloConsolePanel");
		this.resources = resources;
	}

    @Override
    public boolean run(InstallData installData, Console console)
    {
        // Stored before super.run, so getText can substitute the version while the inherited panel
        // renders.
        instData = installData; 
        boolean ret = checkJavaVersion();
    	if(ret==false) {
            if(System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
    	    	console.println("Please install Java JDK 1.7.0_45 or a more recent version");
            }
            else {
    	    	console.println("Please install Java JRE 1.7.0_45 or a more recent version");
            }
    	}
        if(ret) {
        	ret = super.run(installData, console);
        }
    	return ret;
    }
    
	@Override
    protected String getText()
    {
    	String defaultValue = "Error : could not load the info text !";
        String text = resources.getString("InfoPanel.info", defaultValue);
        if(instData!=null) {
            text = text.replace("${APP_VER}", instData.getVariable("APP_VER"));
        }
        return text;
    }
	
	private boolean checkJavaVersion()
	{
		// Splits on dots, underscores and dashes. "1.7.0_45" gives ["1","7","0","45"]: major 1,
		// minor 7, update 45, so it passes. "1.6.0_30" fails on minor 6, and "11.0.2" passes on
		// major 11.
		String [] version = System.getProperty("java.version").split("[._-]");
		int v;
		try {
			v = Integer.parseInt(version[0]);
			if(v < 1)
				return false;
			else if(v > 1)
				return true;
			else {
				v = Integer.parseInt(version[1]);
				if(v < 7)
					return false;
				else if(v == 7) {
					if(version.length > 2) {
						// With more than two parts, the fourth part is compared with 45. Any parse
						// or index exception falls to the catch and counts as a failed check.
						v = Integer.parseInt(version[3]);
						if(v >= 45)
							return true;
						else
							return false;
					}
					else
						return true;
				}
				else
					return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
