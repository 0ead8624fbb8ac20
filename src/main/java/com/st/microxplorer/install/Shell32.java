/*
 * Loads a native library stored as a class resource so the static native call SHChangeNotify can
 * be used; an instance must be constructed before that call.
 */
package com.st.microxplorer.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Shell32 {
    static public native int SHChangeNotify();

    public Shell32() {
        try {
            // System.load needs a real file, so the resource is copied in 4096-byte chunks to a
            // temp file, which is deleted when the JVM exits.
            File out = File.createTempFile("notify", ".dll");
            FileOutputStream os = new FileOutputStream(out);
            if (out != null) {
                InputStream is = getClass().getResourceAsStream("notify32.dll");
                byte[] buf = new byte[4096];
                int nbread;
                while ((nbread = is.read(buf)) > 0) {
                    os.write(buf, 0, nbread);
                }
                is.close();
                os.close();

                out.setExecutable(true);
                out.setReadable(true);
                System.load(out.getAbsolutePath());
                out.deleteOnExit();
            }
        } catch (Exception e) {
            // A failure is only printed, so a later SHChangeNotify call finds no linked native
            // code.
            System.err.println("Can't load notify library");
        }
    }
}
