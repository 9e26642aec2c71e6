/*
 * Reports the host OS name, architecture, version, temp directory and home directory from JVM
 * system properties, caching each value on first read while holding the instance lock. It also
 * derives native-library naming and search directories. getInstance lazily creates one shared
 * instance. OS families are detected by substring checks on the lower-cased os.name, so in
 * getLibSuffix the order of the checks decides the result when a name matches several families.
 */
package lanlator.util;

import java.util.regex.Pattern;

public class Platform {
	private static Platform singleton;
	
	public static synchronized Platform getInstance() { if(singleton == null) { singleton = new Platform(); } return singleton; }
	
	protected Platform() {}
	
	private String name = null;
	public String getName() {
		synchronized (this) {
			if (name == null) {
				name = System.getProperty("os.name");
			}
			
			return name;
		}
	}
	
	private String arch = null;
	public String getArch() {
		synchronized (this) {
			if (arch == null) {
				arch = System.getProperty("os.arch");
			}
			
			return arch;
		}
	}
	
	private String version = null;
	public String getVersion() {
		synchronized (this) {
			if (version == null) {
				version = System.getProperty("os.version");
			}
			
			return version;
		}
	}
	
	private Path tmpDir = null;
	public Path getTemporaryDir() {
		synchronized (this) {
			if (tmpDir == null) {
				tmpDir = new Path(System.getProperty("java.io.tmpdir"));
			}
			
			return tmpDir;
		}
	}
	
	private Path userHome = null;
	public Path getUserHome() {
		synchronized (this) {
			if (userHome == null) {
				userHome = new Path(System.getProperty("user.home"));
			}
			
			return userHome;
		}
	}
	
	public String getLibPrefix() { return "lib"; }
	
	public String getLibSuffix() {
		// An os.name containing "win" returns ".dll" before the mac check runs. Names matching
		// none of the four families throw.
		if (isWindows()) {
			return ".dll";
		} else if (isMac()) {
			return ".dylib";
		} else if (isUnix() || isSolaris()) {
			return ".so";
		} else {
			throw new UnsupportedOperationException("Unsupported platform: " + getName());
		}
	}
	
	public Path[] getLibrarySearchDirs() {
		String pathSeparator = System.getProperty("path.separator");
		String libraryPath = System.getProperty("java.library.path");
		// Pattern.quote makes the separator match literally. An empty java.library.path still
		// yields one empty token, so the result holds one Path built from "".
		String[] tokens = libraryPath.split(Pattern.quote(pathSeparator));
		Path[] paths = new Path[tokens.length];

		for (int i = 0; i < tokens.length; i++) {
			paths[i] = new Path(tokens[i]);
		}

		return paths;
	}

	boolean isSupported() {
		return isWindows() || isMac() || isSolaris() || isUnix();
	}

	public boolean isWindows() {
		return (getName().toLowerCase().indexOf("win") >= 0);
	}

	public boolean isMac() {
		return (getName().toLowerCase().indexOf("mac") >= 0);
	}

	public boolean isUnix() {
		String os = getName().toLowerCase();
		return (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") >= 0 );
	}

	public boolean isSolaris() {
		return (getName().toLowerCase().indexOf("sunos") >= 0);
	}
}
