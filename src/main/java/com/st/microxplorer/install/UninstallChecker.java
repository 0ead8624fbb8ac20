/*
 * Hooks the uninstaller: initialise checks administrator rights and sets a look and feel,
 * beforeDelete(List) stops while the filemanager jar is in use and on Windows picks the matching
 * uninstall registry key, and afterDelete(List, ...) offers to remove the user settings folder,
 * deletes that key and removes the install directory. The uninstall name chosen in beforeDelete is
 * kept in the shared registry handler and read back in afterDelete, so they must run in that
 * order. isFileListener schedules run on the Swing thread to find the uninstaller frame, which
 * then owns the confirm dialog and its wait cursor.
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

public class UninstallChecker implements UninstallerListener, Runnable {
    /**
     * Counts passes of run; it reschedules itself only while this stays below 2, so at most two
     * window searches happen.
     */
    private int nbiter = 0;
    private ImageIcon cubemxIcon = null;
    /**
     * Set by trySetTitle; while null the confirm dialog has no owner and cursor changes are
     * skipped.
     */
    private JFrame cubemxFrame = null;
    /**
     * May be null when the default handler has no instance; every registry step checks for that
     * and is then skipped.
     */
    RegistryHandler registryHandler;

    public UninstallChecker(RegistryDefaultHandler handler) {
        registryHandler = handler.getInstance();
    }

    public void initialise() {
        // Exits with status 1 before any file is deleted when the rights check fails.
        if (AdminChecker.isAdmin() == false) {
            JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator",
                    "Uninstallation error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        String systemLAF = UIManager.getSystemLookAndFeelClassName();
        // GTK look and feel is replaced by the cross-platform one.
        if (systemLAF.contains("GTKLookAndFeel")) {
            systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
        }
        try {
            UIManager.setLookAndFeel(systemLAF);
        } catch (Exception e) {
            // If the chosen look and feel fails, Nimbus is tried; any failure there is ignored and
            // the current look stays.
            for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
                if (laf.getName().equals("Nimbus")) {
                    try {
                        UIManager.setLookAndFeel(laf.getClassName());
                    } catch (Exception e1) {
                    }
                }
            }
        }

    }

    public void beforeDelete(List<File> list) {
        for (File f : list) {
            // Only the first file whose name starts with filemanager is checked; the break at the
            // end of the body ends the loop after it.
            if (f.getName().startsWith("filemanager") == false) {
                continue;
            }
            boolean busy = false;
            /* try to move the file to be sure to not locking the filesystem */
            Path oldpath = f.toPath();
            // The copy sits beside the original with a "1" appended, e.g. plugins/filemanager.jar
            // gives plugins/filemanager.jar1.
            File newfile = new File(f.getAbsolutePath() + "1");
            // Grandparent of the jar, e.g. /opt/app/plugins/filemanager.jar gives /opt/app; used
            // to match the registry uninstall string.
            String installBase = f.getParentFile().getParent();
            Path newpath = newfile.toPath();
            try {
                // Not being able to copy is taken as lacking rights, and the uninstall stops.
                Files.copy(oldpath, newpath, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator",
                        "Uninstallation error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            /* test if it is locked */
            try {
                // Off Windows the copy is removed and lsof is run on the jar; exit code 0 means
                // some process has it open. With no lsof in the three paths tried, the file counts
                // as free.
                if (!Reg.isWindows()) {
                    newfile.delete();
                    String lsofpath = null;
                    String lsofPossiblePath[] = { "/usr/bin/lsof", "/bin/lsof", "/usr/sbin/lsof" };
                    for (String path : lsofPossiblePath) {
                        if ((new File(path)).exists()) {
                            lsofpath = path;
                            break;
                        }
                    }
                    if (lsofpath != null) {
                        Process lsof = Runtime.getRuntime().exec(new String[] { lsofpath, f.getAbsolutePath() });
                        lsof.waitFor();
                        System.out.println(lsofpath + " " + f.getAbsolutePath() + " exit " + lsof.exitValue());
                        if (lsof.exitValue() == 0) {
                            busy = true;
                        }
                    }
                } else {
                    // On Windows deleting an open file fails; if deletion works the copy is moved
                    // back so the jar is restored before real deletion.
                    if (f.delete()) {
                        Files.move(newpath, oldpath, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        busy = true;
                        newfile.delete();
                    }
                }
            } catch (Exception e) {
                // Any error during the lock test counts as busy, so the uninstall stops instead of
                // deleting a file that may be in use.
                busy = true;
            }

            if (busy) {
                JOptionPane.showMessageDialog(null, "STM32CubeMX is running, please close all instances before uninstalling", "Uninstallation error",
                        JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            if (Reg.isWindows() && registryHandler != null) {
                String uninstallBaseName = "STM32CubeMX";
                try {
                    // Scans uninstall subkeys starting with the base name and stores the first
                    // whose UninstallString contains installBase; afterDelete deletes that key.
                    // Errors are ignored, leaving the handler's earlier name.
                    registryHandler.setRoot(MSWinConstants.HKEY_LOCAL_MACHINE);
                    for (String key : registryHandler.getSubkeys("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\")) {
                        if (key.startsWith(uninstallBaseName)) {
                            String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + key;
                            RegDataContainer data = registryHandler.getValue(keyName, "UninstallString");
                            if (data != null && data.getStringData().contains(installBase)) {
                                registryHandler.setUninstallName(key);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            break;
        }
    }

    /**
     * Used only as a hook to schedule the frame search on the Swing thread; always returns true.
     */
    public boolean isFileListener() {
        SwingUtilities.invokeLater(this);
        return true;
    }

    public void beforeDelete(File file) {
    }

    public void afterDelete(File file) {
    }

    public void afterDelete(List<File> list, ProgressListener progressListener) {

        try {
            // invokeAndWait keeps the dialog on the Swing thread and blocks until the user
            // answers, so list pruning and directory removal happen afterwards; its exceptions are
            // ignored.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    String dotcubemxpath = System.getProperty("user.home") + System.getProperty("file.separator") + ".stm32cubemx";
                    File path = new File(dotcubemxpath);
                    if (path.exists()) {
                        try {
                            JOptionPane ask = new JOptionPane(
                                    "Do you want to delete " + dotcubemxpath + "\nWarning you will loose all your STM32CubeMX proxy and updater configuration",
                                    JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
                            // The Yes and No buttons are found by their localized text; when both
                            // exist they become the options so No is the initial, focused choice.
                            Component buttonYes = getComponent(ask.getComponents(),
                                    UIManager.getString("OptionPane.yesButtonText"));
                            Component buttonNo = getComponent(ask.getComponents(),
                                    UIManager.getString("OptionPane.noButtonText"));
                            JDialog dialog = ask.createDialog(cubemxFrame, "STM32CubeMX Uninstaller");
                            JButton[] options = { (JButton) buttonYes, (JButton) buttonNo };
                            if (buttonYes != null && buttonNo != null) {
                                ask.setOptions(options);
                                ask.setInitialValue(options[1]);
                                ask.selectInitialValue();
                            }
                            dialog.setVisible(true);
                            Object value = ask.getValue();

                            // Value is the Yes button when options were replaced, or the
                            // YES_OPTION integer when not; closing the dialog matches neither, so
                            // nothing is deleted.
                            if (value != null && (value.equals(options[0]) || value.equals(JOptionPane.YES_OPTION))) {
                                if (cubemxFrame != null) {
                                    cubemxFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                }
                                deleteDirectory(path);
                                if (cubemxFrame != null) {
                                    cubemxFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                }
                            }
                            dialog.setVisible(false);
                            dialog.dispose();
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(null, e.getStackTrace(), "Exception", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    // Only on Windows with an os.arch lacking "64", i.e. a 32-bit JVM, is the
                    // native library loaded and the shell notified.
                    if (Reg.isWindows() && !(System.getProperty("os.arch").contains("64"))) {
                        new Shell32();
                        Shell32.SHChangeNotify();
                    }
                }
            });
        } catch (Exception e) {
        }
        String installpath = null;
        // Files that still exist are dropped from the list, with i decremented because removal
        // shifts later entries down. installpath ends as the last entry, cut at
        // Contents/Resources, e.g. /Applications/X.app/Contents/Resources/a gives
        // /Applications/X.app/.
        for (int i = 0; i < list.size(); i++) {
            File f = list.get(i);
            installpath = f.getAbsolutePath();
            if (installpath.contains("Contents/Resources")) {
                installpath = installpath.replaceFirst("Contents/Resources.*", "");
            }
            if (f.exists()) {
                list.remove(i);
                i--;
            } else if (f.getAbsolutePath().matches(".*mcu.families.xml")) {
                /* delete the cube folder */
                try {
                    // Fourth ancestor of the deleted file, e.g. /r/a/b/c/d/mcu.families.xml gives
                    // /r/a. deleteOnExit runs in reverse registration order, so it is removed
                    // before its parent, and only if empty; a too-short path throws and is
                    // ignored.
                    File cube = f.getParentFile().getParentFile().getParentFile().getParentFile();
                    cube.getParentFile().deleteOnExit();
                    cube.deleteOnExit();
                } catch (Exception e) {
                }
            }
        }

        /* clean the registry */
        if (Reg.isWindows() && registryHandler != null) {
            try {
                registryHandler.setRoot(MSWinConstants.HKEY_LOCAL_MACHINE);
                // Uses the uninstall name stored by beforeDelete, so the key removed is the one
                // matching this install.
                registryHandler.deleteKey("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + registryHandler.getUninstallName());
            } catch (Exception e) {
            }
        }

        // installpath stays null only for an empty list.
        if (installpath != null) {
            File f = new File(installpath);

            File parent = f.getParentFile();

            /* erase the previous installation directory */
            deleteDirectory(f);

            /* if empty delete the STMicroelectronics folder */
            File[] childs = parent.listFiles();
            // The parent is removed when it has the fixed name tested here and is empty or holds
            // one hidden entry whose name starts with a dot.
            if (parent.getName().equals("STMicroelectronics")
                    && (childs.length == 0 || (childs.length == 1 && childs[0].getName().startsWith(".")))) {
                deleteDirectory(parent);
            }
        }
    }

    /**
     * Prefers a button's text, then the component name, and returns an empty string instead of
     * null so callers can call equals directly.
     */
    private String getName(Component item) {
        String str = null;

        if (null != item) {
            if (item instanceof JButton) {
                str = ((JButton) item).getText();
            }
            if (null == str) {
                str = item.getName();
            }
        }

        return str == null ? "" : str;
    }

    /**
     * Depth-first search returning the first component whose name matches; any exception during
     * the walk yields null.
     */
    private Component getComponent(Component[] items, String name) {
        try {
            for (Component item : items) {
                if (getName(item).equals(name)) {
                    return item;
                } else if (item instanceof Container) {
                    Component ret = getComponent(((Container) item).getComponents(), name);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Removes children before the directory itself; failed deletes are ignored, and null or
     * missing paths do nothing.
     */
    private void deleteDirectory(File path) {
        if (null == path) {
            return;
        }
        if (!path.exists()) {
            return;
        }
        for (File f : path.listFiles()) {
            if (f.isDirectory()) {
                deleteDirectory(f);
                f.delete();
            } else {
                f.delete();
            }
        }
        path.delete();
    }

    public void beforeDeletion(List joinedFiles, AbstractUIProgressHandler handler) throws Exception {
    }

    public void beforeDelete(File file, AbstractUIProgressHandler handler) throws Exception {
    }

    public void afterDelete(File file, AbstractUIProgressHandler handler) throws Exception {
    }

    public void afterDeletion(List files, AbstractUIProgressHandler handler) throws Exception {
    }

    /**
     * Walks the component tree depth first; a JRootPane is swapped for its parent so the enclosing
     * frame is reached. The first JFrame found gets the title and the icon from the system class
     * path, if present, and is kept in cubemxFrame.
     */
    private boolean trySetTitle(Component[] components) {
        if (components == null) {
            return false;
        }

        for (Component comp : components) {
            if (comp instanceof JRootPane) {
                comp = ((JRootPane) comp).getParent();
            }
            if (comp instanceof JFrame) {
                cubemxFrame = (JFrame) comp;
                cubemxFrame.setTitle("STM32CubeMX uninstaller");
                URL url = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/STM32CubeMX.png");
                if (url != null) {
                    cubemxIcon = new ImageIcon(url);
                    cubemxFrame.setIconImage(cubemxIcon.getImage());
                }
                return true;
            } else if (comp instanceof Container) {
                if (trySetTitle(((Container) comp).getComponents())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void run() {
        // The frame may not be showing yet on the first pass, hence the single retry below.
        for (Window w : JDialog.getWindows()) {
            if (w.isShowing()) {
                if (trySetTitle(w.getComponents())) {
                    return;
                }
            }
        }
        if (++nbiter < 2) {
            SwingUtilities.invokeLater(this);
        }
    }
}
