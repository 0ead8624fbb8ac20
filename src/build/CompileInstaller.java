import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the IzPack 5.0.6 compiler from a URLClassLoader set as the context class loader. The
 * compiler finds each package that it merges into an installer (com/izforge/izpack/event/ lies in
 * three jars) by asking that loader for all its resources, and only a URLClassLoader answers; since
 * JDK 9 the class path loader is none. Started by the build as a source file, with the compiler's
 * class path and the arguments of its CompilerLauncher.
 */
public class CompileInstaller {

	public static void main(String[] args) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		// The platform loader is the parent, not the class path loader, so the compiler's classes
		// are defined by this URLClassLoader and its resource lookups go through it.
		URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		// Reflection, because the launcher must come from this loader, not from the class path
		// loader.
		loader.loadClass("com.izforge.izpack.compiler.bootstrap.CompilerLauncher")
				.getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
