package com.st.microxplorer.install;

import com.coi.tools.os.win.MSWinConstants;
import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.path.PathInputPanel;
import com.izforge.izpack.panels.target.TargetPanelAutomation;
import com.izforge.izpack.panels.target.TargetPanelHelper;
import com.izforge.izpack.util.CleanupClient;
import com.izforge.izpack.util.Console;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.config.base.Reg;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

/**
 *
 * The Target panel class.
 *
 */
public class MXTargetPanel extends PathInputPanel implements CleanupClient {

    private static final long serialVersionUID = 3256443616359429170L;
    /**
     * Static so that the static checkRights path and cleanUp can reach it. Each constructed panel
     * overwrites it with its own handler.
     */
    private static RegistryDefaultHandler registryDefaultHandler;

    /**
     * The constructor.
     *
     * @param panel The panel.
     * @param parent The parent.
     * @param installData The installation data.
     * @param resources The resources.
     * @param handler The registry handler.
     * @param log The log.
     * @param housekeeper The housekeeper.
     * @throws Exception
     */
    public MXTargetPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, RegistryDefaultHandler handler, Log log, Housekeeper housekeeper)
            throws Exception {
        super(panel, parent, installData, resources, log);
        registryDefaultHandler = handler;
        PathInputBase.setInstallData(installData);
        // Makes the housekeeper call cleanUp, which rewrites the registry uninstall string.
        housekeeper.registerForCleanup(this);
    }

    /**
     * Proposes a default installation path when the panel is activated.
     *
     * @see com.izforge.izpack.panels.path.PathInputPanel#panelActivate()
     */
    @Override
    public void panelActivate() {
        String path = TargetPanelHelper.getPath(installData);
        String home = System.getProperty("user.home");

        if (path != null) {
            // On macOS the "STM32Cube/" segment and the "/Contents/Resources" suffix are dropped
            // so that the field shows the bundle path. saveData adds the suffix back.
            if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
                path = path.replace("STM32Cube/", "");
            }
            if (path.contains("/Contents/Resources")) {
                path = path.replace("/Contents/Resources", "");
            }
            // A default under the user's home, or one that is not writable, becomes
            // home/STM32CubeMX; for example "/home/u" gives "/home/u/STM32CubeMX". A null default
            // leaves the field untouched.
            if (!path.contains(home) && PathInputBase.isWritable(new File(path))) {
                pathSelectionPanel.setPath(path);
            } else {
                path = home + File.separator + "STM32CubeMX";
                pathSelectionPanel.setPath(path);
            }
        }

        super.panelActivate();
    }

    /**
     * The package method to perform the action request of the panel. We set the
     * installation path to the choosed one.
     */
    @Override
    public void saveData() {
        String path = pathSelectionPanel.getPath();
        // Files go inside the bundle, so "/Applications/STM32CubeMX.app" is saved as
        // "/Applications/STM32CubeMX.app/Contents/Resources". This mirrors the suffix stripped in
        // panelActivate.
        if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
            path = path + "/Contents/Resources";
        }
        installData.setInstallPath(path);
    }

    /**
     * Validates the installation path.
     *
     * @return true if the chosen installation path is secure and does not
     * already contain data, false otherwise.
     * @see com.izforge.izpack.panels.path.PathInputPanel#isValidated()
     */
    @Override
    public boolean isValidated() {
        String path = pathSelectionPanel.getPath();
        boolean result = false;
        // macOS targets must end in ".app", so "/Applications/STM32CubeMX" becomes
        // "/Applications/STM32CubeMX.app". The field is updated so that isPathOk and getPath see
        // the suffixed value.
        if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
            if (!path.endsWith(".app")) {
                path = path + ".app";
            }
            pathSelectionPanel.setPath(path);
            installData.setInstallPath(path);
        }
        File targetPathFile = new File(path);
        if (targetPathFile.isFile()) {
            emitError(getString("installer.error"), getString(getI18nStringForClass("isfile", "PathInputPanel")));
            return false;
        }

        if (isPathOk()) {
            installData.setInstallPath(path);
            result = true;
        }

        if (result == true) {
            // Runs only after isPathOk succeeds. checkRights can delete the previous installation
            // at this path, so it has to be the last check.
            result = checkRights(null, getPath(), installData, registryDefaultHandler);
        }
        return result;
    }

    /**
     * @return true if user is authorize to write on the target path
     */
    public static boolean checkRights(Object console, String inpath, InstallData installData,
            RegistryDefaultHandler registryDefaultHandler) {
        // Decides whether the target can be used and, if so, deletes what is there. A null console
        // shows dialogs, a Console or PrintStream gets printed messages, and any other type
        // reports nothing. It returns false when a running instance holds the file manager jar, or
        // when the folder is neither empty nor a previous installation.
        boolean result = true;
        boolean busy = false;
        File f;
        String path = inpath;
        // delpath is what gets deleted on success. On macOS it is the bundle path without
        // "/Contents/Resources", so the whole bundle goes.
        String delpath = inpath;

        /* On mac os x adapt the target dir to the use to distributed package */
        if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
            if (!path.endsWith("/Contents/Resources")) {
                path += "/Contents/Resources";
            } else {
                delpath = inpath.replace("/Contents/Resources", "");
            }
        }

        // This jar marks a previous installation, and its lock state shows whether that
        // installation is still running.
        f = new File(path + "/plugins/filemanager.jar");
        if (f.exists()) {
            /* try to move the file to be sure to not locking the filesystem */
            Path oldpath = f.toPath();
            // Copy to a sibling named "filemanager.jar1". A failed copy is treated as missing
            // rights and ends the process with exit status 1.
            File newfile = new File(f.getAbsolutePath() + "1");
            Path newpath = newfile.toPath();
            try {
                Files.copy(oldpath, newpath, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            /* test if it is locked */
            try {
                // Outside Windows the copy is not needed. lsof exits 0 when some process has the
                // file open, which counts as busy. If lsof is in none of the three listed places,
                // the file is assumed free.
                if (!Reg.isWindows()) {
                    newfile.delete();
                    String lsofpath = null;
                    String lsofPossiblePath[] = {"/usr/bin/lsof", "/bin/lsof", "/usr/sbin/lsof"};
                    for (String possiblePath : lsofPossiblePath) {
                        if ((new File(possiblePath)).exists()) {
                            lsofpath = possiblePath;
                            break;
                        }
                    }
                    if (lsofpath != null) {
                        Process lsof = Runtime.getRuntime().exec(new String[] {lsofpath, f.getAbsolutePath()});
                        lsof.waitFor();
                        System.out.println(lsofpath + " " + f.getAbsolutePath() + " exit " + lsof.exitValue());
                        if (lsof.exitValue() == 0) {
                            busy = true;
                        }
                    }
                } else {
                    // On Windows an open jar cannot be deleted. A successful delete means the jar
                    // is free, so the copy is moved back to restore it; otherwise the copy is
                    // dropped and the jar counts as in use.
                    if (f.delete()) {
                        Files.move(newpath, oldpath, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        busy = true;
                        newfile.delete();
                    }
                }
            } catch (Exception e) {
                busy = true;
            }

            if (busy) {
                if (console == null) {
                    JOptionPane.showMessageDialog(null, "STM32CubeMX is running, please close all instances before installing under the same directory", "Uninstallation error",
                            JOptionPane.ERROR_MESSAGE);
                } else if (console instanceof Console) {
                    ((Console) console).println("STM32CubeMX is running, please close all instances before installing under the same directory");
                } else if (console instanceof PrintStream) {
                    ((PrintStream) console).println("STM32CubeMX is running, please close all instances before installing under the same directory");
                }
                result = false;
            }
        } else {

            /* Check if the folder is already a mx or empty one */
            String files[] = new File(path).list();
            // A missing or empty folder passes. Two leftovers also pass: only an empty
            // "Uninstaller" directory, or only a "db" directory holding just "extra_templates".
            if (files != null && files.length > 0) {
                boolean stop = true;
                if (files.length == 1 && files[0].equals("Uninstaller")) {
                    File uninstaller = new File(path + "/" + files[0]);
                    if (uninstaller.isDirectory() && uninstaller.list().length == 0) {
                        stop = false;
                    }
                }
                if (stop && files.length == 1 && files[0].equals("db")) {
                    File db = new File(path + "/" + files[0]);
                    if (db.isDirectory() && db.list().length == 1 && db.list()[0].equals("extra_templates")) {
                        stop = false;
                    }
                }

                if (stop) {
                    if (console == null) {
                        JOptionPane.showMessageDialog(null,
                                "Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty",
                                "Installation error", JOptionPane.ERROR_MESSAGE);
                    } else if (console instanceof Console) {
                        ((Console) console).println(
                                "Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty");
                    } else if (console instanceof PrintStream) {
                        ((PrintStream) console).println(
                                "Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty");
                    }
                    result = false;
                }
            }
        }

        // Deletes the old content, keeping entries named "extra_templates", and then on Windows
        // picks the uninstall registry key for this path.
        if (result == true) {
            f = new File(delpath);
            /* the old install path */
            recurseDelete(f.getAbsolutePath());
            if (Reg.isWindows()) {
                updateRegistryUninstall(f.getAbsolutePath(), installData, registryDefaultHandler);
            }
        }
        return result;
    }

    /**
     * Tries "STM32CubeMX", then "STM32CubeMX(1)", "STM32CubeMX(2)" and so on, until a key is
     * absent or its UninstallString already contains this path. That name is then stored as the
     * uninstall name and as UNINSTALL_NAME.
     */
    private static void updateRegistryUninstall(String path, InstallData installData, RegistryDefaultHandler registryDefaultHandler) {
        /* where to write the registry? */
        if (registryDefaultHandler != null) {
            RegistryHandler registryHandler = registryDefaultHandler.getInstance();
            if (registryHandler != null) {
                String uninstallBaseName = "STM32CubeMX";
                String uninstallName = uninstallBaseName;
                int count = 0;
                while (true) {
                    // find the registry path used
                    String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + uninstallName;
                    RegDataContainer data = null;
                    try {
                        registryHandler.setRoot(MSWinConstants.HKEY_LOCAL_MACHINE);
                        data = registryHandler.getValue(keyName, "UninstallString");
                    } catch (Exception e) {
                    }
                    // A read error leaves data null and is treated like an absent key, so the
                    // current name is taken.
                    if (data == null || data.getStringData().contains(path)) {
                        registryHandler.setUninstallName(uninstallName);
                        installData.setVariable("UNINSTALL_NAME", uninstallName);
                        break;
                    }
                    uninstallName = uninstallBaseName + "(" + (++count) + ")";
                }
            } else {
                System.err.println("null registry Handler");
            }
        }
    }

    /**
     * Checks if the target path is valid. Validation fails, if <ul> <li>a file
     * exists at the target path</li> <li>we don't have write permission to the
     * target or the closest existing parent of the target</li> <li>we try to
     * overwrite an existing installation</li> <li>we try can't create the
     * target directory</li> <li>the target path contains invalid
     * characters</li></ul>
     *
     * @return true if the target path is valid and writable, false if it isn't
     */
    private boolean isPathOk() {
        String normalizedPath = PathInputBase.normalizePath(getPath());
        // Since normalizedPath is never null,
        // there is no need to check with 'isNullOrEmpty'
        File file = new File(normalizedPath).getAbsoluteFile();
        if (normalizedPath.length() == 0) {
            if (!checkEmptyPath()) {
                return false;
            }
        }

        //Set the normalized path into the GUI widget
        pathSelectionPanel.setPath(normalizedPath);

        if (isMustExist()) {
            // With must-exist set, the path has to exist and, when an installation is being
            // modified, must carry installation information.
            if (!checkExists(file) || !pathIsValid(true) || (modifyInstallation() && !checkInstallationInformation(file))) {
                return false;
            }
        } else {
            if (!PathInputBase.isWritable(file)) {
                emitError(getString("installer.error"), getI18nStringForClass("notwritable", "TargetPanel"));
                return false;
            }

            if (file.exists()) {
                if (!checkOverwrite(file)) {
                    // The user aborted the operation
                    return false;
                }
            } else if (!checkCreateDirectory(file)) {
                // Couldn't create the directory
                return false;
            }
        }

        // Show an error if the path is invalid
        if (!installData.getPlatform().isValidDirectoryPath(file)) {
            emitError(getString("installer.error"), getI18nStringForClass("syntax.error", "TargetPanel"));
            return false;
        }
        return true;
    }

    /**
     * recurse erase the path
     *
     * @param path
     */
    private static void recurseDelete(String path) {
        // Entries named "extra_templates" are skipped at every level. Their parent directories
        // then stay, because delete results are ignored.
        File f = new File(path);

        if (f.exists()) {
            /* if it is a directory erase all the stuff inside first */
            if (f.isDirectory()) {
                for (String str : f.list()) {
                    if (!str.equals("extra_templates")) {
                        recurseDelete(path + "/" + str);
                    }
                }
            }

            /* now erase the file or empity directory */
            f.delete();
        }

    }

    /* replace the uninstaller.jar command of the registry uninstall string by startuninstall.exe */
    private static void updateRegistry() {
        if (registryDefaultHandler != null && registryDefaultHandler.getInstance() != null) {
            RegistryHandler registry = registryDefaultHandler.getInstance();
            String uninstallName = registry.getUninstallName();
            String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + uninstallName;
            try {
                registry.setRoot(MSWinConstants.HKEY_LOCAL_MACHINE);
                RegDataContainer data = registry.getValue(keyName, "UninstallString");
                if (data != null) {
                    String str = data.getStringData().split(" -jar ")[1].replace("uninstaller.jar", "startuninstall.exe");
                    registry.setValue(keyName, "UninstallString", str);
                }
            } catch (Exception e) {
            }
        }
    }

    public void cleanUp() {
        updateRegistry();
    }

    @Override
    public void createInstallationRecord(IXMLElement panelRoot) {
        new TargetPanelAutomation().createInstallationRecord(installData, panelRoot);
    }

    @Override
    public String getSummaryBody() {
        return installData.getInstallPath();
    }

}
