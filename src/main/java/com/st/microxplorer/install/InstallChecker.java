/*
 * Runs as an IzPack installer listener that checks the environment at start and, after all packs
 * are written, turns the unpacked .exe into a Unix launcher. initialise sets the Swing look and
 * feel. It relaunches the installer from a temporary copy when the jar name holds parentheses, and
 * it exits unless AdminChecker reports admin rights. During unpacking, afterFile records the .exe
 * and its folder, and afterPacks depends on both. On Linux and macOS it joins a launcher script to
 * the .exe bytes, and inside a .app bundle it also writes Info.plist and a link. MXFinishPanel
 * reads the static installPath later.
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

public class InstallChecker implements InstallerListener {

	/**
	 * Set by afterFile to the unpacked .exe and read by createCubeMX; it stays null until a file
	 * of that exact name has been unpacked.
	 */
	private File cubeMXWindows;
	/**
	 * The folder holding the .exe, set at the same moment as cubeMXWindows. It is static so that
	 * MXFinishPanel can read it once unpacking is done.
	 */
	public static String installPath = null;
	
	
	@Override
	public void initialise() {
        File tempfile = null;
        // Only a GTK look and feel is swapped for the cross-platform one; any other native look
        // and feel is kept as it is.
        String systemLAF = UIManager.getSystemLookAndFeelClassName();
        if (systemLAF.contains("GTKLookAndFeel"))
                systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
        try {
                UIManager.setLookAndFeel(systemLAF);
        } catch (Exception e) {

                // If OS default LAF fails, try to get "Nimbus" LAF
                for (UIManager.LookAndFeelInfo laf : UIManager
                                .getInstalledLookAndFeels()) {

                        // Reached only when setting the chosen look and feel threw. A failure here
                        // is swallowed, which leaves Swing's default in place.
                        if (laf.getName().equals("Nimbus")) {
                                try {
                                        UIManager.setLookAndFeel(laf.getClassName());
                                } catch (Exception lookAndFeelException) {
                                }
                        }
                }
        }
        try {
                // Resolves the jar (or folder) this class was loaded from into a local file path.
                File codeFile = new File(InstallChecker.class
                                .getProtectionDomain().getCodeSource().getLocation()
                                .toURI().getPath());
                // A jar name such as "setup (1).jar" triggers a relaunch. The jar is copied to a
                // temporary .jar, and a child JVM from the same java.home runs that copy in the
                // current working directory.
                if (codeFile.getName().contains("(") || codeFile.getName().contains(")")) {
                        tempfile =File.createTempFile("STM32Cube", ".jar");
                        Files.copy(codeFile.toPath(), 
                        			tempfile.toPath(), 
                        			StandardCopyOption.REPLACE_EXISTING);
                        String[] args = new String[] { System.getProperty("java.home")+"/bin/java" , "-jar" , tempfile.getAbsolutePath() };
                        // The lock file for this installer name is deleted before the child
                        // starts, so the child runs as a fresh instance.
                        File lock = FileUtil.getLockFile("STM32CubeMX");
                        lock.delete();
                        ProcessBuilder processBuilder = new ProcessBuilder(args);
                        processBuilder.directory(new File("."));
                        // Blocks until the child installer finishes. The temporary copy is then
                        // removed and this process exits with the child's exit code, so a
                        // successful relaunch never reaches the admin check below.
                        int ret = processBuilder.start().waitFor();
                        tempfile.delete();
                        System.exit(ret);
                }
        } catch (Exception e) {
	        	// Any exception while relaunching falls through to the normal checks below, after
	        	// removing the temporary copy if one was made.
	        	if(tempfile != null)
	        		tempfile.delete();
        }
        // Without admin rights, an error dialog is shown and the JVM exits with status 1.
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
		// Uses what afterFile recorded; if no matching .exe was unpacked, installPath and
		// cubeMXWindows are still null here.
		createCubeMX();
	}
	
    /**
     * Schedules every Uninstaller file whose name contains "javaLauncher" for deletion at JVM
     * exit. The templates therefore remain readable while createCubeMX copies from them.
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
     * Chooses the template from os.name. A name containing "linux" uses javaLauncher.linux, and
     * one matching "mac.*os.*", such as "mac os x", uses javaLauncher.macos. Any other system only
     * has its templates and .icns icon removed and keeps the .exe unchanged.
     */
    private void	createCubeMX( ) {
		boolean macos = false;
    	File cubeMX = new File(installPath+File.separator+"STM32CubeMX");
    	String javaLauncher;
    	if(System.getProperty("os.name").toLowerCase().contains("linux")) {
        	javaLauncher="javaLauncher.linux";
        	// The .icns icon is deleted here and in the fallback branch; only the macOS branch
        	// keeps it for the bundle.
        	new File(installPath+"/stm32cubemx.icns").delete();
    	}
    	else if(System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
    		javaLauncher="javaLauncher.macos";
    		macos=true;
    	}
    	else {
    		deleteJavaLauncher();
        	new File(installPath+"/stm32cubemx.icns").delete();
        	return;
    	}
        File launcher = new File(installPath+File.separator+"Uninstaller"+File.separator+javaLauncher);
        try {
			// Writes the launcher bytes first and the whole .exe after them, in that order, to an
			// extensionless file next to the .exe; the stream is closed before permissions are
			// set.
			try (FileOutputStream out = new FileOutputStream(cubeMX)) {
		        Files.copy(launcher.toPath(), out);
		        Files.copy(cubeMXWindows.toPath(), out);
			}
	        // Passing ownerOnly false makes the file readable and executable for every user, not
	        // only the owner.
	        cubeMX.setReadable(true,false);
	        cubeMX.setExecutable(true,false);
	        // The .exe and the templates are removed only at JVM exit. If an exception occurs
	        // earlier, they stay in place and only a stack trace is printed.
	        cubeMXWindows.deleteOnExit();
	        deleteJavaLauncher();
	        createMacOsApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Info.plist key and value pairs, written in this order. Each "VERSION" in a value is replaced
     * during writing; for example, the second value becomes the name, a space and the version.
     */
    private String [][] plistelem = {
    		{"CFBundleExecutable","STM32CubeMX"},
    		{"CFBundleGetInfoString", "STM32CubeMX VERSION"},
    		{"CFBundleIdentifier","com.st.stm32cubemx"},
    		{"CFBundleName","STM32CubeMX"},
    		{"CFBundlePackageType","APPL"},
    		{"CFBundleShortVersionString","VERSION"},
    		{"CFBundleSignature","????"},
    		{"CFBundleVersion","VERSION"},
    		{"CFBundleIconFile","stm32cubemx"}
    };
    private void createMacOsApp(){
    	// Acts only when the install folder is the Resources folder of a .app bundle, e.g.
    	// /Applications/X.app/Contents/Resources. In that case root below is the Contents folder.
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
			    // Version.getVersion is called once per entry, on the combined launcher that
			    // createCubeMX has just written.
			    infoPlist.println("<string>"+key[1].replace("VERSION", 
			    		Version.getVersion(installPath+"/STM32CubeMX"))+"</string>");			
			}
			infoPlist.println("</dict>");
			infoPlist.println("</plist>");
			infoPlist.close();
			// Creates a MacOs folder under Contents holding a symbolic link to the launcher in
			// Resources. If the link already exists or cannot be made, the exception reaches the
			// outer catch and is only printed.
			new File(root.getAbsolutePath()+File.separator+"MacOs").mkdir();
		    Files.createSymbolicLink(new File(root.getAbsolutePath()+File.separator+"MacOs"+File.separator+"STM32CubeMX").toPath(),
		    		new File(installPath+File.separator+"STM32CubeMX").toPath());
	    	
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
		// Must return true for IzPack to call the per-file afterFile callbacks that find the .exe.
		return true;
	}

	@Override
	public void beforeFile(File file, PackFile packFile, Pack pack) {
	}

	@Override
	public void afterFile(File file, PackFile packFile, Pack pack) {
		// Matches the exact file name only. If several packs unpack a file with that name, the
		// last one seen wins.
		if(file.getName().equals("STM32CubeMX.exe")) {
			cubeMXWindows = file;
			installPath = cubeMXWindows.getParent();
		}
	}

	/**
	 * Empty overloads from the older form of the listener interface; the install flow does not
	 * rely on any of them.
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
