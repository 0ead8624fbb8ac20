/*
 * Console shortcut panel that runs the IzPack shortcut step only on Windows. On other systems,
 * both run methods return true without doing anything. After a successful interactive run on
 * Windows, it calls MXShortcutPanel.removeExtraIcons with the uninstall data it kept at
 * construction. The installation record is also written only on Windows.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.event.InstallerListeners;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.shortcut.ShortcutConsolePanel;
import com.izforge.izpack.util.Console;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.PlatformModelMatcher;
import com.izforge.izpack.util.TargetFactory;
import com.izforge.izpack.util.config.base.Reg;

import java.util.Properties;

public class MXShortcutConsolePanel extends ShortcutConsolePanel {


	/**
	 * Kept so the uninstall data is still at hand for removeExtraIcons after the base run
	 * finishes.
	 */
	UninstallData uninstData;
	
	  public MXShortcutConsolePanel(InstallData installData, Resources resources,
	  	      	UninstallData uninstallData, Housekeeper housekeeper, TargetFactory factory,
	  	      	InstallerListeners listeners, PlatformModelMatcher matcher, Prompt prompt,
	  	      	PanelView<ConsolePanel> panel)
	  	    { 
		  super(installData, resources, uninstallData, housekeeper, factory, listeners, matcher,prompt,panel);
		  uninstData = uninstallData;
	}
	  

	  @Override
	  public boolean run(InstallData installData, Console console)
	  {
	    // Off Windows, the step is skipped, and returning true lets the installer move on to the
	    // next panel.
	    if (!Reg.isWindows())
	    {
	      return true;
	    }
	    
	    boolean result = super.run(installData, console);
	    
	    if (result)
	    {
	    	 // This runs only after the base panel succeeded, so the cleanup works on the shortcut
	    	 // setup that has just finished.
	    	 MXShortcutPanel.removeExtraIcons(uninstData);
	    }
	    
	    return result;
	  }
	  
	  
	  /**
	   * An install from an options file skips the step off Windows in the same way.
	   */
	  @Override
	  public boolean run(InstallData installData, Properties properties)
	  {
	    return !Reg.isWindows() || super.run(installData, properties);
	  }

	  @Override
	  public void createInstallationRecord(IXMLElement panelRoot){
		  // Off Windows, nothing is added to the record, so the panel root stays empty.
		  if (!Reg.isWindows()){
			  return;
		  }
		  super.createInstallationRecord(panelRoot);
	  }

}
