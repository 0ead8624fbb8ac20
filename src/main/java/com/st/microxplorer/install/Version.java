/*
 * Reads a version from the Maven pom.properties inside the given jar and strips any trailing -RC
 * part. If that fails, it uses target/maven-archiver/pom.properties relative to the working
 * directory, and otherwise returns "0.0.0".
 */
package com.st.microxplorer.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class Version {
	public static String getVersion(String jarFile)
	{
		String versionNumber;
	    try (URLClassLoader cl = new URLClassLoader(new URL[]{new File(jarFile).toURI().toURL()});
	    		InputStream inputStream = cl.getResourceAsStream("META-INF/maven/com.st.microxplorer/mcu/pom.properties")) {
	    	Properties props = new Properties();
		    // A missing resource gives a null stream, so load throws and control moves to the
		    // fallback file.
		    props.load(inputStream);
		    versionNumber= props.getProperty("version");
		    // Only the last -RC and everything after it is removed, e.g. "1.2.0-RC3" becomes
		    // "1.2.0".
		    int rc_pos = versionNumber.lastIndexOf("-RC");
		    if(rc_pos!=-1) {
		    	versionNumber = versionNumber.substring(0, rc_pos);
		    }
	    }
	    catch(Exception e) {
	    	try (InputStream inputStream = new FileInputStream("target/maven-archiver/pom.properties")) {
				Properties props = new Properties();
		    	props.load(inputStream);
			    versionNumber= props.getProperty("version");
			    int rc_pos = versionNumber.lastIndexOf("-RC");
			    if(rc_pos!=-1) {
			    	versionNumber = versionNumber.substring(0, rc_pos);
			    }
	    	}
	    	catch (Exception e1) {
	    		// Reached when the fallback file is missing or has no version property.
	    		versionNumber = "0.0.0";
	    	}
	    }
	    return versionNumber;
	}
}
