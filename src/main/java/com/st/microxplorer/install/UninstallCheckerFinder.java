/*
 * Uninstall listener that stops when the user lacks admin rights or when the updater jar is in
 * use. On Windows it also finds the uninstall registry entry for this install. After deletion it
 * offers to remove the per-user .stmcufinder folder, trims the deleted-file list, deletes the
 * registry key and removes the install directory. beforeDelete(List) stores the matched key name
 * in the registry handler, and afterDelete(List, ProgressListener) reads it back, so the list hook
 * must run first. run() is scheduled on the Swing thread to retitle the uninstaller frame and keep
 * it in finderFrame, which parents the later cleanup dialog.
 */
package com.st.microxplorer.install;

import com.coi.tools.os.win.MSWinConstants;
import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.api.handler.AbstractUIProgressHandler;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.util.config.base.Reg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class UninstallCheckerFinder implements UninstallerListener, Runnable {
	
	/**
	 * Counts run() passes that found no frame; the first such pass reschedules itself and later
	 * ones stop.
	 */
	private int nbiter=0; 
	private ImageIcon finderIcon = null;
	/**
	 * Null until trySetTitle finds a showing frame; while null, the cleanup dialog has no owner
	 * and cursor changes are skipped.
	 */
	private JFrame finderFrame = null;
	RegistryHandler registryHandler;
	
	/**
	 * Every registry step checks for a null handler and is skipped in that case.
	 */
	public UninstallCheckerFinder(RegistryDefaultHandler handler) {
		registryHandler = handler.getInstance();
	}

	@Override
	public void initialise()
    {
        // Exits before any look and feel is set, so this dialog uses the default look.
        if (!AdminChecker.isAdmin()) {
            JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // set Look & Feel
        String systemLAF = UIManager.getSystemLookAndFeelClassName();
        if (systemLAF.contains("GTKLookAndFeel"))
            systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();

        try
        {
        	UIManager.setLookAndFeel(systemLAF);
        }
        catch(Exception e)
        {
            // fallback: set Nimbus Look & Feel
        	for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels())
        	{
        		// The Nimbus fallback is best effort; if it also fails, the current look stays.
        		if (laf.getName().equals("Nimbus")) {
        			try
        			{
        			UIManager.setLookAndFeel(laf.getClassName());
        			}catch(Exception e1) {}
        		}
        	}
        }

    }

	@Override
	public void beforeDelete(List<File> list) {
		try {
			File updaterPath=null;
			for (File f:list) {
				if (!f.getName().contains("updater.jar"))continue;
				updaterPath =f;
				break;
			}
			if (updaterPath==null)return;
			boolean busy = false;
			Path oldPath =updaterPath.toPath();
			// The copy goes next to the jar with "1" appended to its name; if copying fails, the
			// listener treats it as missing write rights.
			File newFile = new File(updaterPath.getAbsolutePath()+"1");
			// Goes four levels up from the jar, e.g. /opt/app/x/y/z/updater.jar gives /opt/app;
			// the registry match below uses this value.
			String installBase = updaterPath.getParentFile().getParentFile().getParentFile().getParent();
			Path newpath = newFile.toPath();
		    try {
		    	Files.copy(oldPath, newpath, StandardCopyOption.REPLACE_EXISTING);
		    }catch(Exception e) {
				JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
		    }
		    try {
				// Off Windows, the copy is only a rights probe and is removed. The first lsof
				// found among the three paths lists open handles on the jar, and exit 0 means some
				// process holds it. If none of the paths exists, nothing is flagged as busy.
				if (!Reg.isWindows()) {
					newFile.delete();
					String[] lsofPossiblePath = new String[] {"/usr/bin/lsof","/bin/lsof","/usr/sbin/lsof"};
					for (String lsofpath : lsofPossiblePath) {
						if (new File(lsofpath).exists()) {
							Process lsof= Runtime.getRuntime().exec(new String[] {lsofpath, updaterPath.getAbsolutePath()});
							lsof.waitFor();
							System.out.println(lsofpath + " "+updaterPath.getAbsolutePath() + " exit "+ lsof.exitValue());
							if (lsof.exitValue()==0)
								busy = true;
							break;
						}
					}
				}
				else {
					// On Windows a locked file cannot be deleted, so a successful delete means the
					// jar was free and the copy is moved back to restore it. A failed delete marks
					// the jar busy and discards the copy.
					if (updaterPath.delete()) {
						Files.move(newpath, oldPath,StandardCopyOption.REPLACE_EXISTING);
					}
					else
					{
						busy = true;
						newFile.delete();
					}
				}
			}
			catch(Exception e) {busy=true;}
				if (busy) {
					JOptionPane.showMessageDialog(null, "STMCUFinder is running, please close all instances before uninstalling", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
			if(Reg.isWindows() && registryHandler!=null) {
				String uninstallBaseName = "STMCUFinder";
				try {
					registryHandler.setRoot(MSWinConstants.HKEY_LOCAL_MACHINE);
					// Picks the first uninstall subkey whose name has the base prefix and whose
					// UninstallString contains installBase. This separates several installs, and
					// its name is handed to afterDelete via setUninstallName.
					for (String key : registryHandler.getSubkeys("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\")){
						if (key.startsWith(uninstallBaseName))
						{
							String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+key;
							
							RegDataContainer data = registryHandler.getValue(keyName, "UninstallString");
							if(data!=null && data.getStringData().contains(installBase)) {
								registryHandler.setUninstallName(key);
								break;
							}
						}									
					}
					
				}
				catch(Exception e) {}
			}
		}
		catch(Exception e) {}
	}

	@Override
	public boolean isFileListener() {
		// Used as the hook that schedules the window retitling on the event thread; each call
		// queues another run().
		SwingUtilities.invokeLater(this);
		return true;
	}

	@Override
	public void beforeDelete(File file) {

	}

	@Override
	public void beforeDelete(File file, AbstractUIProgressHandler handler) throws Exception {
		
	}

	@Override
	public void afterDelete(File file) {
	}
	
	@Override
	public void afterDelete(File file, AbstractUIProgressHandler handler) throws Exception {
	}

	@Override
	public void afterDelete(final List<File> list, ProgressListener progressListener) {
		try {
		// Runs synchronously on the event thread, so the folder prompt finishes before the list
		// cleanup below.
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// ${user.home}/.stmcufinder
				String dotfinderpath = System.getProperty("user.home")+System.getProperty("file.separator")+".stmcufinder";
				File path = new File(dotfinderpath);
				if (path.exists()) {
					try {
						JOptionPane optionPane = new JOptionPane("Do you want to delete "+dotfinderpath+"\nWarning you will loose all your STMCUFinder proxy and updater configuration",JOptionPane.QUESTION_MESSAGE,  JOptionPane.YES_NO_OPTION);
						
						// The Yes and No buttons are found by their localized text so they can be
						// reinstalled as the options with No preselected; if either is missing,
						// the default options stay.
						Component buttonYes = getComponent(optionPane.getComponents(), UIManager.getString("OptionPane.yesButtonText"));
						Component buttonNo = getComponent(optionPane.getComponents(),UIManager.getString("OptionPane.noButtonText"));
						JDialog dialog = optionPane.createDialog(finderFrame,"STMCUFinder Uninstaller");
						JButton[] options = new JButton[] {(JButton)buttonYes, (JButton)buttonNo};
						if (buttonYes!=null && buttonNo!=null) {
							optionPane.setOptions(options);
							optionPane.setInitialValue(options[1]);
							optionPane.selectInitialValue();
						}
						
						dialog.setVisible(true);
						
						final Object value = optionPane.getValue();
						
						// With custom options the value is the Yes button; with default options it
						// is YES_OPTION, so both count as consent.
						if (value!=null && (value.equals(options[0]) || value.equals(JOptionPane.YES_OPTION))) {
							if (finderFrame!=null) finderFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							deleteDirectory(path);
							if (finderFrame!=null) finderFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

					dialog.setVisible(false);
					dialog.dispose();
					
					}
					catch(Exception e) {JOptionPane.showMessageDialog(null, e.getStackTrace(), "Exception", JOptionPane.ERROR_MESSAGE );}
				}
				if(Reg.isWindows())
				{
					// The Shell32 call is made only when os.arch does not contain "64".
					if (!System.getProperty("os.arch").contains("64")) {
						new Shell32();
		        		Shell32.SHChangeNotify();
					}
				}
				}
				} );
		}catch (Exception e1) {}
		
		String installpath=null;
		int i=0;
		// installpath ends up as the last entry's path with any bundle tail cut off, e.g.
		// /A/X.app/Contents/Resources/lib/a.jar gives /A/X.app/. Entries that still exist are
		// dropped from the list, and i-- keeps the index on the shifted element.
		for (i=0; i <list.size();i++)
		{
			File f = list.get(i);
			installpath = f.getAbsolutePath();
			if (installpath.contains("Contents/Resources"))
			{
				installpath = installpath.replaceFirst("Contents/Resources.*","");
			}
			if (f.exists()) {
				list.remove(i);
				i--;
			}
			else {
				if (f.getAbsolutePath().matches(".*mcu.families.xml")) {
					try {
						// For a deleted mcu.families.xml, the directory five levels up and its
						// parent are queued for deleteOnExit; a directory is only removed then if
						// it is empty.
						File cube = f.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
						cube.getParentFile().deleteOnExit();
						cube.deleteOnExit();
					}
					catch(Exception e) {}
				}
			}	
		}
		
		if(Reg.isWindows() && registryHandler!=null) {
			try {
				registryHandler.setRoot(MSWinConstants.HKEY_LOCAL_MACHINE);
				registryHandler.deleteKey("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+registryHandler.getUninstallName());
			}
			catch(Exception e) {}
		}

		
		// Removes the tree of the last list entry. Its parent goes too, but only if it has the
		// fixed folder name and is empty or holds a single dot-named entry.
		if (installpath!=null) {
			File f = new File(installpath);
			File parent = f.getParentFile();
			deleteDirectory(f);
			File[] childs = parent.listFiles();
			if (parent.getName().equals("STMicroelectronics") && (childs.length==0 || (childs.length==1 && childs[0].getName().startsWith("."))))
				deleteDirectory(parent);

		}

	}
	/**
	 * Falls back from button text to component name to "", so callers never compare against null.
	 */
	private String getName(Component item) {
		String text=null;
		if (item!=null) {
			if (item instanceof JButton) text = ((JButton)item).getText();
			if (text==null) text = item.getName();
		}
		if (text==null) text="";
		return text;
	}
	/**
	 * Searches depth-first and returns the first match, or null if nothing matches or a lookup
	 * throws.
	 */
	private Component getComponent(Component[] items,String name) { 
		try {
		for (Component item: items)
		{
			if (getName(item).equals(name))
					return item;
			if (item instanceof Container) {
				Component ret = getComponent(((Container)item).getComponents(), name);
				if (ret!=null)
					return ret;
			}
		}
		}catch(Exception e) {}
		return null;
	}
	/**
	 * Children are emptied before each directory is deleted, because File.delete removes only
	 * empty directories; failed deletes are ignored.
	 */
	private void deleteDirectory(File path) {
		if (path==null)return;
		if (path.exists())
		{
			for (File f: path.listFiles()) {
				if (f.isDirectory()) {
					this.deleteDirectory(f);
					f.delete();
				}
				else
				{
					f.delete();
				}
			}
			path.delete();
		}
	}
	@Override
	public void beforeDeletion(List list, AbstractUIProgressHandler handler) throws Exception {
	}
	@Override
	public void afterDeletion(List list, AbstractUIProgressHandler handler) throws Exception {
		//Nothing to do
	}
	/**
	 * A JRootPane is swapped for its parent so the owning JFrame is reached. The first frame found
	 * is titled, given the classpath icon when that resource exists, and stored in finderFrame.
	 */
	private boolean trySetTitle(Component[] components) {
		if (components==null)return false;
		for (Component comp: components) {
			if (comp instanceof JRootPane)
				comp = ((JRootPane)comp).getParent();
			
			if (comp instanceof JFrame) {
				finderFrame =(JFrame)comp;
				finderFrame.setTitle("STMCUFinder uninstaller");
				URL url=ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/STMCUFinder.png");
				if (url != null){
					finderIcon = new ImageIcon(url);
					finderFrame.setIconImage(finderIcon.getImage());
				}
				return true;
			}
			if (comp instanceof Container) {
				if (trySetTitle(((Container)comp).getComponents()))
					return true;
			}
				
		}
		return false;
	}
	
	@Override
	public void run() {
        for(Window w : JDialog.getWindows() )
        {
          if(w.isShowing())
          {      
        	if(trySetTitle(w.getComponents()))
        		return;
          }
        }	
        nbiter++;
        // Retries once on a later event cycle in case the uninstaller window was not yet showing.
        if (nbiter<2) SwingUtilities.invokeLater(this);
	}

}
