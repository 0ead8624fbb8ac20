/*
 * Stand-in for java.util.jar.Pack200, which JDK 14 removed. The IzPack 5.0.6 compiler asks for a
 * packer each time it writes packs, and packs a jar only when the descriptor enables pack200
 * compression, which ours do not. The build compiles this file into a patch of java.base for the
 * compiler's JVM alone; it never ships.
 */
package java.util.jar;

import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200 {

	private Pack200() {
	}

	public static Packer newPacker() {
		return new Packer() {
			private final SortedMap<String, String> properties = new TreeMap<String, String>();

			public SortedMap<String, String> properties() {
				return properties;
			}

			// Always throws, where the JDK packer packs the jar.
			public void pack(JarFile in, OutputStream out) {
				throw new UnsupportedOperationException("pack200 compression is not available on this JDK");
			}
		};
	}

	public interface Packer {
		SortedMap<String, String> properties();

		void pack(JarFile in, OutputStream out) throws java.io.IOException;
	}
}
