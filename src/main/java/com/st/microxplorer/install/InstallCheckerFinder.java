/*
 * Follows the same installer-listener flow as its sibling, applied to the other application's
 * executable. On start it fixes the Swing look and feel, relaunches from a temporary jar when the
 * installer's file name holds parentheses, and stops without admin rights. While files are
 * unpacked, afterFile remembers the matching .exe and the folder it landed in. Once every pack is
 * written, createFinder combines a per-OS launcher template with that .exe into an executable
 * file. In a .app bundle it also writes Info.plist and a MacOs link. The static installPath here
 * is separate from the one in InstallChecker.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.PackFile;
import com.izforge.izpack.api.event.InstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.handler.AbstractUIProgressHandler;
import com.izforge.izpack.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class InstallCheckerFinder implements InstallerListener {

	/**
	 * Holds the unpacked .exe once afterFile has matched its name; createFinder reads it, and it
	 * is null before then.
	 */
	private File finderWindows;
	/**
	 * Static folder of that .exe, assigned together with finderWindows; any code that reads it
	 * before that point sees null.
	 */
	public static String installPath = null;
	
	
	@Override
	public void initialise() {
        File tempfile = null;
        // Replaces a GTK system look and feel with the cross-platform one and keeps other system
        // looks unchanged.
        String systemLAF = UIManager.getSystemLookAndFeelClassName();
        if (systemLAF.contains("GTKLookAndFeel"))
                systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
        try {
                UIManager.setLookAndFeel(systemLAF);
        } catch (Exception e) {

                // If OS default LAF fails, try to get "Nimbus" LAF
                for (UIManager.LookAndFeelInfo laf : UIManager
                                .getInstalledLookAndFeels()) {

                        // Runs only after the first setLookAndFeel threw. Errors here are dropped,
                        // so Swing keeps whatever look it had.
                        if (laf.getName().equals("Nimbus")) {
                                try {
                                        UIManager.setLookAndFeel(laf.getClassName());
                                } catch (Exception lookAndFeelException) {
                                }
                        }
                }
        }
        try {
                // Location of the code source of this class, turned into a file path.
                File codeFile = new File(InstallCheckerFinder.class
                                .getProtectionDomain().getCodeSource().getLocation()
                                .toURI().getPath());
                // Parentheses anywhere in the jar's name, as in "setup (2).jar", cause the
                // copy-and-relaunch path. A child JVM from this java.home runs the temporary jar.
                if (codeFile.getName().contains("(") || codeFile.getName().contains(")")) {
                        tempfile =File.createTempFile("STM32Cube", ".jar");
                        Files.copy(codeFile.toPath(), 
                        			tempfile.toPath(), 
                        			StandardCopyOption.REPLACE_EXISTING);
                        String[] args = new String[] { System.getProperty("java.home")+"/bin/java" , "-jar" , tempfile.getAbsolutePath() };
                        // Deletes the lock file for this installer name before starting the child,
                        // so the child does not find it.
                        File lock = FileUtil.getLockFile("STMCUFinder");
                        lock.delete();
                        ProcessBuilder processBuilder = new ProcessBuilder(args);
                        processBuilder.directory(new File("."));
                        // Waits for the child installer. After removing the copy, this JVM exits
                        // with the child's status and goes no further.
                        int ret = processBuilder.start().waitFor();
                        tempfile.delete();
                        System.exit(ret);
                }
        } catch (Exception e) {
	        	// Relaunch errors are not reported; the temporary file is removed if it exists,
	        	// and the normal start-up continues.
	        	if(tempfile != null)
	        		tempfile.delete();
        }
        // A user without admin rights gets an error dialog, and the process ends with exit status
        // 1.
        if(!AdminChecker.isAdmin()) {
        	JOptionPane.showMessageDialog(null, 
         			"Unsufficient rights to install, please try as administrator", 
         			"Uninstallation error",JOptionPane.ERROR_MESSAGE);
        	System.exit(1);
        }
	}

	@Override
	public void beforePacks(List<Pack> packs) {
	}
	@Override
	public void beforePack(Pack pack, int packIndex) {
	}

	@Override
	public void afterPack(Pack pack, int packIndex) {
	}

	@Override
	public void afterPacks(List<Pack> packs, ProgressListener listener) {
		// Needs finderWindows and installPath from afterFile; both stay null if STMCUFinder.exe
		// was never unpacked.
		createFinder();
	}
	
    /**
     * Sets deleteOnExit on each Uninstaller entry whose name contains "javaLauncher", so the
     * templates disappear only after they have been read.
     */
    private void deleteJavaLauncher () {
		File unInstallDir = new File(installPath+File.separator+"Uninstaller");
		for(File file : unInstallDir.listFiles()) {
			if(file.getName().contains("javaLauncher")) {
				file.deleteOnExit();
			}
		}
    }
	
    /**
     * Selects the launcher template from os.name ("linux" contained, or a match of "mac.*os.*").
     * On any other system, such as Windows, it only deletes the templates and the icon and leaves
     * the .exe as the program.
     */
    private void	createFinder( ) {
		boolean macos = false;
    	File finder = new File(installPath+File.separator+"STMCUFinder");
    	String javaLauncher;
    	if(System.getProperty("os.name").toLowerCase().contains("linux")) {
        	javaLauncher="javaLauncher.linux";
        	// The .icns icon is only needed for a macOS bundle, so Linux and the fallback branch
        	// remove it.
        	new File(installPath+"/stmcufinder.icns").delete();
    	}
    	else if(System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
    		javaLauncher="javaLauncher.macos";
    		macos=true;
    	}
    	else {
    		deleteJavaLauncher();
        	new File(installPath+"/stmcufinder.icns").delete();
        	return;
    	}
        File launcher = new File(installPath+File.separator+"Uninstaller"+File.separator+javaLauncher);
        try {
			// The new extensionless file holds the template bytes followed by every byte of the
			// .exe; the order matters because the template comes first.
			try (FileOutputStream out = new FileOutputStream(finder)) {
		        Files.copy(launcher.toPath(), out);
		        Files.copy(finderWindows.toPath(), out);
			}
	        // ownerOnly false grants read and execute rights to all users.
	        finder.setReadable(true,false);
	        finder.setExecutable(true,false);
	        // The .exe and the templates are scheduled for removal at JVM exit. If the copy fails,
	        // they are kept and a stack trace is printed.
	        finderWindows.deleteOnExit();
	        deleteJavaLauncher();
	        createMacOsApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Key and value pairs for Info.plist, in output order. "VERSION" inside a value is replaced
     * while writing, so "VERSION" alone becomes just the version text.
     */
    private String [][] plistelem = {
    		{"CFBundleExecutable","STMCUFinder"},
    		{"CFBundleGetInfoString", "STMCUFinder VERSION"},
    		{"CFBundleIdentifier","com.st.stmcufinder"},
    		{"CFBundleName","STMCUFinder"},
    		{"CFBundlePackageType","APPL"},
    		{"CFBundleShortVersionString","VERSION"},
    		{"CFBundleSignature","????"},
    		{"CFBundleVersion","VERSION"},
    		{"CFBundleIconFile","stmcufinder"}
    };
    private void createMacOsApp(){
    	// Skips everything unless the install folder ends with ".app/Contents/Resources". In that
    	// case its parent, the Contents folder, becomes root.
    	if(!installPath.endsWith(".app/Contents/Resources"))
    		return;
    	try {
    		File root = new File(installPath).getParentFile();
			PrintStream infoPlist = new PrintStream(root.getAbsolutePath()+File.separator+"Info.plist");
			infoPlist.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			infoPlist.println("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
			infoPlist.println("<plist version=\"1.0\">");
			infoPlist.println("<dict>");
			for(String [] key : plistelem) {
			    infoPlist.println("<key>"+key[0]+"</key>");
			    // The version text comes from Version.getVersion on the freshly written launcher,
			    // which is queried again for each entry.
			    infoPlist.println("<string>"+key[1].replace("VERSION", 
			    		Version.getVersion(installPath+"/STMCUFinder"))+"</string>");			
			}
			infoPlist.println("</dict>");
			infoPlist.println("</plist>");
			infoPlist.close();
			try {
				// mkdir creates the MacOs folder under Contents, and the link inside it points to
				// the launcher in Resources.
				new File(root.getAbsolutePath()+File.separator+"MacOs").mkdir();
			    Files.createSymbolicLink(new File(root.getAbsolutePath()+File.separator+"MacOs"+File.separator+"STMCUFinder").toPath(),
			    		new File(installPath+File.separator+"STMCUFinder").toPath());
			}
			catch(Exception e){
				// Failure to create the link is ignored
			}
	    	
    	}
    	catch(Exception e) {
			e.printStackTrace();
    	}
    }

	@Override
	public void beforeDir(File dir, PackFile packFile, Pack pack) {
	}

	@Override
	public void afterDir(File dir, PackFile packFile, Pack pack) {
	}

	@Override
	public boolean isFileListener() {
		// Returning true makes IzPack call afterFile for each unpacked file, which is how the .exe
		// is found.
		return true;
	}

	@Override
	public void beforeFile(File file, PackFile packFile, Pack pack) {
	}

	@Override
	public void afterFile(File file, PackFile packFile, Pack pack) {
		// Exact name match; a later file with the same name replaces the earlier one and its
		// folder.
		if(file.getName().equals("STMCUFinder.exe")) {
			finderWindows = file;
			installPath = finderWindows.getParent();
		}
	}

	/**
	 * Empty overloads of the older listener callbacks; this class does no work in them.
	 */
	@Override
	public void afterInstallerInitialization(AutomatedInstallData installData)
			throws Exception {
		
	}

	@Override
	public void beforePacks(AutomatedInstallData installData, Integer packCount,
			AbstractUIProgressHandler handler) throws Exception {
		
	}

	@Override
	public void beforePack(Pack pack, Integer packIndex,
			AbstractUIProgressHandler handler) throws Exception {
		
	}

	@Override
	public void beforeDir(File dir, PackFile packFile) throws Exception {
		
	}

	@Override
	public void afterDir(File dir, PackFile packFile) throws Exception {
		
	}

	@Override
	public void beforeFile(File file, PackFile packFile) throws Exception {
		
	}

	@Override
	public void afterFile(File file, PackFile packFile) throws Exception {
		
	}

	@Override
	public void afterPack(Pack pack, Integer packIndex,
			AbstractUIProgressHandler handler) throws Exception {
		
	}

	@Override
	public void afterPacks(AutomatedInstallData installData,
			AbstractUIProgressHandler handler) throws Exception {
		
	}

}
