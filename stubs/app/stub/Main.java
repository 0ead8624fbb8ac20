/*
 * Stand-in for the applications being installed, which are other programs. Built as a runnable
 * jar under the executable names that the install listeners wait for; it prints the name of the
 * file it runs from and the version in the pom.properties that it carries.
 */
package stub;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class Main {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = Main.class.getResourceAsStream("/META-INF/maven/com.st.microxplorer/mcu/pom.properties")) {
			props.load(in);
		}
		File self = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.out.println(self.getName() + " " + props.getProperty("version"));
	}
}
