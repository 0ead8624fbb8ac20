/*
 * Shows IzPack's finish page and, in addition, records Unix-only uninstall data. panelActivate
 * builds the page: a success label, the uninstaller folder scaled to fit, and the button for an
 * automatic install file; on failure it shows a failure label. It then calls createUnixData with
 * the folder that InstallChecker stored during unpacking. createUnixData is static so that
 * MXFinishPanelAutomation can run the same step in unattended installs.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.ButtonFactory;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.finish.FinishPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MXFinishPanel extends FinishPanel implements ActionListener {

	private static final long serialVersionUID = 3257282535107998009L;
	/**
	 * Kept here as well as being passed to the superclass, because panelActivate checks
	 * isUninstallRequired and createUnixData adds entries to the uninstall list.
	 */
	private UninstallDataWriter uninstallDataWriter;
	private UninstallData uninstallData;
	private final Log log;
	
	public MXFinishPanel(Panel panel, InstallerFrame installerFrame, GUIInstallData installData, Resources resources,
			UninstallDataWriter uninstallDataWriter, UninstallData uninstallData, Log log) {
		super(panel, installerFrame, installData,resources, uninstallDataWriter, uninstallData,log);
		this.uninstallDataWriter = uninstallDataWriter;
		this.uninstallData = uninstallData;
		this.log = log;
	}
	
	
	/**
	 * Changes files only on Linux or when os.name matches ".*mac.*os.*"; on other systems it does
	 * nothing. Exceptions are printed, not thrown.
	 */
	public static void createUnixData(String installBase, UninstallData uninstallData) {
        //On Linux, create a startuninstall.desktop file that launches the uninstaller
	    try {
	    	if(System.getProperty("os.name").toLowerCase().contains("linux")) {
	    		// A trailing separator is added if missing. For example, "/opt/x" becomes
	    		// "/opt/x/", so base is "/opt/x/Uninstaller/".
	    		if(!installBase.endsWith(File.separator))
	    			installBase += File.separator;
	    		String base = installBase + "Uninstaller"+File.separator;
		        String path = base +"startuninstall.desktop";
		    	File f = new File(path);
		    	// Writes a desktop entry that runs uninstaller.jar through "java -jar" with the
		    	// uninstall.ico icon, using absolute paths built from base.
		    	PrintWriter out = new PrintWriter(f);
		    	out.println("[Desktop Entry]");
		    	out.println("Name=startuninstall");
		    	out.println("Comment=Start the STM32CubeMX uninstaller");
		    	out.println("Exec=java -jar "+base+"uninstaller.jar");
		    	out.println("Terminal=false");
		    	out.println("Type=Application");
		    	out.println("StartupNotify=true");
		    	out.println("Icon="+ base + "uninstall.ico");
		    	out.println("GenericName[en_US.UTF-8]=startuninstall");
		    	out.close();
				// The desktop file is registered for uninstall and made executable for its owner
				// only.
				uninstallData.addFile(path, true);
				f.setExecutable(true, true);
				// The extensionless launcher is also added to the uninstall list, on both Linux
				// and macOS, because the listener builds it after unpacking.
				uninstallData.addFile(installBase+"STM32CubeMX", true);
	    	}
	    	else if(System.getProperty("os.name").toLowerCase().matches(".*mac.*os.*")) {
	    		uninstallData.addFile(installBase+"STM32CubeMX", true);
	    	}
	    }
	    
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	@Override
    public void panelActivate()
    {
		// Next and Previous are locked, so the relabelled quit button is the only way out.
		parent.lockNextButton();
        parent.lockPrevButton();
        parent.setQuitButtonText(getI18nStringForClass("done"));
        parent.setQuitButtonIcon("done");
		this.setLayout(new BorderLayout());
		JPanel p = new JPanel();
		this.add(p, BorderLayout.CENTER);
		BoxLayout layout = new BoxLayout(p, BoxLayout.Y_AXIS);
		p.setLayout(layout);

        if (installData.isInstallSuccess())
        {
            JLabel jLabel = LabelFactory.create(getI18nStringForClass("success"), parent.getIcons().get("preferences"),
                    LEADING);
            jLabel.setName(GuiId.FINISH_PANEL_LABEL.id);
            p.add(jLabel);
            p.add(Box.createVerticalStrut(20));

            // Shown only when the uninstall writer reports an uninstaller will be written.
            if (uninstallDataWriter.isUninstallRequired())
            {
                String path = translatePath("$INSTALL_PATH") + File.separator + "Uninstaller";
                p.add(LabelFactory.create(
                        getI18nStringForClass("uninst.info"), parent.getIcons().get("preferences"),
                        LEADING), layout);
                p.add(Box.createVerticalStrut(5));
                // The path label is shrunk to fit when needed. For a 780-pixel frame and a path
                // 800 pixels wide, scale is (780-180)/800 = 0.75, so a 12-point font becomes 9
                // points. At 1.0 or above it is left as is.
                float scale = (float) (parent.getSize().width - 180)
                        / p.getGraphics().getFontMetrics().stringWidth(path);
                JLabel textPath = new JLabel(path);
                if (scale < 1.0f)
                {
                    Font textFont = textPath.getFont();
                    scale = textFont.getSize2D() * scale;
                    textPath.setFont(textFont.deriveFont(scale));
                }
                p.add(textPath, layout);
            }
            // This class registers itself as the button's listener, so the click goes to the
            // actionPerformed it inherits from FinishPanel.
            autoButton = ButtonFactory.createButton(getI18nStringForClass("auto"), parent.getIcons().get(
                    "edit"), installData.buttonsHColor);
            autoButton.setName(GuiId.FINISH_PANEL_AUTO_BUTTON.id);
            autoButton.setToolTipText(getI18nStringForClass("auto.tip"));
            autoButton.addActionListener(this);
            JPanel autoPanel = new JPanel();
            autoPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            autoPanel.add(autoButton);
            this.add(autoPanel, BorderLayout.SOUTH);
        }
        else
        {
            p.add(LabelFactory.create(getI18nStringForClass("fail"), parent.getIcons().get("stop"),
                    LEADING), layout);
        }
        // Shows any messages the installer log has gathered for the user.
        log.informUser();
        // Runs on every activation, whether or not the install succeeded, and uses
        // InstallChecker's static folder with an added separator.
        createUnixData(InstallChecker.installPath+File.separator, uninstallData);
    }
}
