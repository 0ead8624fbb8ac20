package com.st.microxplorer.install;

import com.izforge.izpack.util.Platforms;
import com.izforge.izpack.util.PrivilegedRunner;

/**
 * Tells whether the current user is an administrator, using IzPack's own check for the current
 * platform (Windows: access to the local service hive; elsewhere: user id 0).
 */
public class AdminChecker {

	/**
	 * Asks IzPack's check on each call; nothing is cached here.
	 */
	public static boolean isAdmin() {
		return new PrivilegedRunner(new Platforms().getCurrentPlatform()).isAdminUser();
	}
}
