/*
 * Asks for the installation directory in console mode, or reads it as INSTALL_PATH from an options
 * file. Both modes expand installer variables, reject incompatible existing installations and
 * check rights through MXTargetPanel.checkRights with the registry handler. On macOS, both point
 * the result inside the bundle's Contents/Resources folder. The interactive run also checks
 * writability, plain files, non-empty directories and path syntax. It re-prompts by calling itself
 * again after each rejected choice, and it stores the install path only once every check passes.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.installer.console.AbstractConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.target.TargetPanelAutomation;
import com.izforge.izpack.panels.target.TargetPanelHelper;
import com.izforge.izpack.util.Console;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public class MXTargetConsolePanel extends AbstractConsolePanel  implements ConsolePanel
{
 

    /** The installation data. */
    private final InstallData installData;
    
    
    /**
     * Passed to MXTargetPanel.checkRights in both run modes.
     */
    private RegistryDefaultHandler registryDefaultHandler;
    




    public MXTargetConsolePanel(RegistryDefaultHandler handler, InstallData instData, Prompt prompt,
                              PanelView<ConsolePanel> panel)
    {
         
        super(panel );
        installData = instData;
        registryDefaultHandler = handler;
    }

    @Override
    
    //returns "INSTALL_PATH="
    public boolean generateProperties(InstallData installData, PrintWriter printWriter)
    {
        // The options template gets an empty INSTALL_PATH entry that the user fills in before an
        // unattended install.
        printWriter.println("INSTALL_PATH=");
        return true;
    }

    @Override
    public boolean run(InstallData installData, Properties properties)
    {
        boolean result = false;
        // A missing key, or one holding only blanks, fails the run with a message on standard
        // error.
        String path = properties.getProperty("INSTALL_PATH");
        if (path == null || "".equals(path.trim()))
        {
            System.err.println("Missing mandatory target path!");
        }
        else if (TargetPanelHelper.isIncompatibleInstallation(path))
        {
            System.err.println(getIncompatibleInstallationMsg(installData));
        }
        else
        {
            // A failed rights check leaves the install path unset and returns false.
            result = MXTargetPanel.checkRights(System.err, path, installData, registryDefaultHandler);
            if (result)
            {
                // Variables are expanded only after the rights check, which therefore sees the
                // path as written in the options file.
                path = installData.getVariables().replace(path);
                
                // Only the bundle suffix is added here, not ".app", so
                // "/Applications/STM32CubeMX.app" becomes
                // "/Applications/STM32CubeMX.app/Contents/Resources".
                if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*") && !path.endsWith("/Contents/Resources"))
                {
                  path = path + "/Contents/Resources";
                }

                installData.setInstallPath(path);
            }
        }
        return result;
    }
    
    @Override
    public boolean run(InstallData installData, Console console) {
      // The suggested default is recomputed on every re-prompt, since each retry enters this
      // method afresh.
      String defaultPath = TargetPanelHelper.getPath(installData);

      PathInputBase.setInstallData(installData);
      
      String home = System.getProperty("user.home");
      
      
      // A null default becomes empty so the string checks below cannot fail.
      if(null==defaultPath) defaultPath   = "";
      
      // Any default under the home folder, or one that is not writable, is replaced. For example,
      // "/home/u/tools" becomes "/home/u/STM32CubeMX".
      if(defaultPath.contains(home)||!PathInputBase.isWritable(new File(defaultPath))) {
        defaultPath = home+ File.separator +"STM32CubeMX";
      }
      // On macOS, the default is turned into a bundle name and one "STM32Cube/" segment is
      // dropped. For example, "/Applications/STM32Cube/STM32CubeMX" becomes
      // "/Applications/STM32CubeMX.app".
      if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*") && !defaultPath.endsWith(".app"))
      {
        defaultPath = defaultPath+".app";
        defaultPath = defaultPath.replace("STM32Cube/", "");
      }
      
      // Blank or null input falls back to the suggested default.
      String path = console.promptLocation("Select target path [" + defaultPath+ "] ", defaultPath);
      if(null==path|| path.trim().isEmpty()){
        path=defaultPath;
      }
      if (path != null)
      {
          // Variables are expanded before the macOS suffixes and the normalization are applied.
          path = installData.getVariables().replace(path);
          // on macOS the files go inside the .app bundle
          if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*"))
           {
             // A path holding no ".app" gets it, and then the bundle folder is appended. So
             // "/Applications/X" becomes "/Applications/X.app/Contents/Resources".
             if(!(path.contains(".app")))
               path=path+".app";
             if (!path.endsWith("/Contents/Resources"))
               path=path+"/Contents/Resources";
            }
          // The normalized form is used for every check below and is the one stored. The rights
          // check receives the non-normalized path.
          String normalizedPath = PathInputBase.normalizePath(path);

          File pathFile = new File(normalizedPath);
          if (TargetPanelHelper.isIncompatibleInstallation(normalizedPath))
          {
              console.println(getIncompatibleInstallationMsg(installData));
              // Each rejection below recurses into run, so the user is asked again until a choice
              // passes.
              return run(installData, console);
          }else if (!PathInputBase.isWritable(normalizedPath)){
            console.println(installData.getMessages().get("UserPathPanel.notwritable"));
            return run(installData, console);
          }
          else if (normalizedPath.isEmpty())
          {
              return run(installData, console);
          }

          else if (pathFile.isFile())
          {
              console.println(installData.getMessages().get("PathInputPanel.isfile"));
              // return to the panel
              return run(installData, console);
          }
          else if (pathFile.isDirectory() && pathFile.list().length > 0)
          {
              // A non-empty directory needs confirmation. Only "Y" or "y" continues, while Enter,
              // "n" or "N" re-prompt. Because this is an else-if chain, a confirmed directory
              // skips the syntax check that follows.
              String res = console.prompt(installData.getMessages().get("TargetPanel.warn") + " [N]",
                                          new String[]{ "Y", "y", "n", "N", "" }, "N");
              if (res.isEmpty() || res.toLowerCase().equals("n"))
              {
                  // return to the panel
                  return run(installData, console);
              }
          }
          else if (!installData.getPlatform().isValidDirectoryPath(pathFile))
          {
              console.println(installData.getMessages().get("TargetPanel.syntax.error"));
              // return to the panel
              return run(installData, console);
          }

          // Only when rights are granted is the path stored and true returned. Otherwise the user
          // is asked again.
          if (MXTargetPanel.checkRights(console, path, installData, registryDefaultHandler))
          {
              installData.setInstallPath(normalizedPath);
              return true;
          }
          else
          {
              return run(installData, console);
          }
      }
      else{
        return false;
      }
    }

    private String getIncompatibleInstallationMsg(InstallData installData)
    {
        return installData.getMessages().get("TargetPanel.incompatibleInstallation");
    }          

 
    @Override
    public void createInstallationRecord(IXMLElement panelRoot)
    {
      // The record is built from the InstallData given at construction, not from a run argument.
      new TargetPanelAutomation().createInstallationRecord(installData, panelRoot);
    }
}
