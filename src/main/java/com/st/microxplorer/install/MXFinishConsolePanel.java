/*
 * Registers the Unix uninstall entries for the install path before the stock console finish step
 * runs, in both console modes: the Properties overload serves options-file installs and the
 * Console overload serves prompted ones. Both call MXFinishPanel.createUnixData first, so the
 * entries already sit in the shared UninstallData when the superclass finishes.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.installer.console.ConsoleInstaller;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.finish.FinishConsolePanel;
import com.izforge.izpack.util.Console;
import com.izforge.izpack.util.PlatformModelMatcher;

import java.util.Properties;

/**
 * Console twin of MXFinishPanel: prompted and options-file installs register the same Unix
 * uninstall entries.
 */
public class MXFinishConsolePanel extends FinishConsolePanel {

	/**
	 * The UninstallData handed to the constructor, the same object the superclass receives, kept
	 * so that each run overload can pass it to createUnixData.
	 */
	private final UninstallData uninstData;

	public MXFinishConsolePanel(ObjectFactory factory, ConsoleInstaller parent, PlatformModelMatcher matcher,
			UninstallData uninstallData, Prompt prompt, PanelView<ConsolePanel> panel) {
		super(factory, parent, matcher, uninstallData, prompt, panel);
		uninstData = uninstallData;
	}

	@Override
	public boolean run(InstallData installData, Properties properties) {
		// Register first, then let the superclass finish with the same InstallData and Properties.
		MXFinishPanel.createUnixData(installData.getInstallPath(), uninstData);
		return super.run(installData, properties);
	}

	@Override
	public boolean run(InstallData installData, Console console) {
		// Same order for the prompted console run.
		MXFinishPanel.createUnixData(installData.getInstallPath(), uninstData);
		return super.run(installData, console);
	}
}
