package lanlator.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Defines a bundle containing one or more libraries.
 */
public class LibraryBundle {
    /**
     * Trims names and turns blank ones into null. So " a " and "a" name the same library, and a
     * blank name is rejected as missing.
     */
    private final StringDependencyGraph libDependencyGraph;
    /**
     * Records only loads made through this instance, in load order.
     */
    private final Set<String> loadedLibs;
    private final Platform platform;

    /**
     * Constructor.
     */
    public LibraryBundle() {
        this.libDependencyGraph = new StringDependencyGraph();
        this.loadedLibs = new LinkedHashSet<>();
        this.platform = Platform.getInstance();
    }

    /**
     * Retrieves the list of directories where any library file is located (each element should be an absolute location).<br/>
     * The default value is an array returned by {@link Platform}.<br/>
     * If reimplemented, make sure all path entries are unique since duplicate values won't raise any error, but will slow down the search execution.<br/>
     * If reimplemented by any derived class, the method should always return the same {@link Path} array, <b>and each element should be unique</b> (for the sake of performance).
     * <p>Default implementation:</p>
     * <pre>
     * {@code
     * protected Path[] getLibrarySearchDirs() {
     *     return platform.getLibrarySearchDirs();
     * }
     * }
     * </pre>
     * 
     * @return Path array, which each element representing an absolute directory path.
     */
    protected Path[] getLibrarySearchDirs() {
        return platform.getLibrarySearchDirs();
    }

    /**
     * Retrieves the library prefix (used to combine the library filename).<br/>
     * The default value is returned by {@link Platform}.
     * <p>Default implementation:</p>
     * <pre>
     * {@code
     * protected String getLibraryPrefix() {
     *     return platform.getLibPrefix();
     * }
     * }
     * </pre>
     * 
     * @return The library prefix.
     */
    protected String getLibraryPrefix() {
        return platform.getLibPrefix();
    }

    /**
     * Retrieves the library suffix (used to combine the library filename).<br/>
     * The default value is returned by {@link Platform}.
     * <p>Default implementation:</p>
     * <pre>
     * {@code
     * protected String getLibrarySuffix() {
     *     return platform.getLibSuffix();
     * }
     * }
     * </pre>
     * 
     * @return The library suffix.
     */
    protected String getLibrarySuffix() {
        return platform.getLibSuffix();
    }

    /**
     * Registers a library, adding the given dependencies to it.
     * @param libname The library name (cannonical, without <code>lib</code> prefix, <code>dll</code> suffix, and patch version).
     * @param dependencies Optional array of library dependencies.  Each element format should follow the same rules of the 'libname' parameter.
     * @throws IllegalArgumentException Indicates the library is missing, or a dependency is missing or duplicated.
     * @throws DependencyGraph.CyclicReferenceException Indicates the dependencies caused the library to have a cyclic reference.
     */
    public void registerLibrary(String libname, String... dependencies) {
        // Names are trimmed by the graph. Its IllegalArgumentException and
        // CyclicReferenceException propagate unchanged.
        libDependencyGraph.registerElement(libname, dependencies);
    }

    /**
     * Retrieves the library file, according to the following format:<br/>
     * <code>getLibraryFile("myGraphicsLib")</code> should return, on Linux, for instance: "path/libmyGraphicsLib.so". The path is discovered based on the value returned by {@link #getLibrarySearchDirs()}.<br/>
     * If reimplemented by any derived class, make sure most outer locations in the file search patch have precedence over any additional locations.
     * <p>Default implementation:</p>
     * <pre>
     * {@code
     * protected Path getLibraryFile(String libname) throws Path.PathAccessException {
     *     String libFilename = String.format("%s%s%s", getLibraryPrefix(), libname, getLibrarySuffix());
     *     for (Path libPath : getLibrarySearchDirs()) {
     *         Path libFile = new Path(libPath, libFilename);
     *         if (libFile.exists()) {
     *             return libFile;
     *         }
     *     }
     * 
     *     throw new Path.PathAccessException("Could not find a file associated with library: %s", libname);
     * }
     * }
     * </pre>
     * @param libname  The library name (cannonical, without <code>lib</code> prefix, <code>dll</code> suffix, and patch version).
     * @return Retrieves the library file.
     * @throws Path.PathAccessException If the library file does not exist.
     */
    protected Path getLibraryFile(String libname) throws Path.PathAccessException {
        // For example, prefix "lib", name "myGraphicsLib" and suffix ".so" give
        // "libmyGraphicsLib.so". Directories are tried in array order, and the first existing file
        // wins.
        String libFilename = String.format("%s%s%s", getLibraryPrefix(), libname, getLibrarySuffix());
        for (Path libPath : getLibrarySearchDirs()) {
            Path libFile = new Path(libPath, libFilename);
            if (libFile.exists()) {
                return libFile;
            }
        }

        throw new Path.PathAccessException("Could not find a file associated with library: %s", libname);
    }

    /**
     * Indicates whether a given library is loaded.
     * @param libname The library name (cannonical, without <code>lib</code> prefix, <code>dll</code> suffix, and patch version).
     * @return <code>true</code> if the library is loaded; <code>false</code> otherwise.
     */
    public boolean isLoaded(String libname) {
        return loadedLibs.contains(libname);
    }


    /**
     * Loads a library file. The default implementaion uses {@link System#load(java.lang.String)}, using an absolute library file path retrieved from {@link #getLibraryFile(java.lang.String)}.
     * @param libname The library name.
     * @throws UnsatisfiedLinkError If the file does not exist or cannot be loaded.
     */
    protected void loadLibrary(String libname) throws UnsatisfiedLinkError {
        try {
            // The lookup failure is turned into UnsatisfiedLinkError, so loadLibraries reports one
            // error type for both a missing file and an unloadable one.
            String path = getLibraryFile(libname).getAbsolutePath();
            try {
                System.load(path);
                // Recorded only after System.load returns, so a failed library is retried by the
                // next loadLibraries call.
                loadedLibs.add(libname);
            } catch (UnsatisfiedLinkError ex) {
                // Rethrown with the library name and resolved path added to the message.
                throw new UnsatisfiedLinkError(String.format("Error loading library %s (%s): %s", libname, path, ex.getMessage()));
            }
        } catch (Path.PathAccessException ex) {
            throw new UnsatisfiedLinkError(ex.getMessage());
        }
    }

    /**
     * Relies on loadLibrary adding the name to loadedLibs. An override that skips that will load
     * the same library again each time it is reached.
     */
    private void _loadLibrary(String libname) throws UnsatisfiedLinkError {
        if (!isLoaded(libname)) {
            loadLibrary(libname);
        }
    }

    /**
     * Loads all registered libraries respecting dependency order.
     * @throws UnsatisfiedLinkError If any library file does not exist.
     */
    public void loadLibraries() throws UnsatisfiedLinkError {
        // Elements come in first-seen order, each preceded by its transitive dependencies, deepest
        // first. Example: registerLibrary("a", "b") then registerLibrary("b", "c") stores b, a, c
        // and loads c, b, a. The first failure stops the loop, and libraries already loaded stay
        // recorded.
        for (String libName : libDependencyGraph.getElements()) {
            for (String dep : libDependencyGraph.getDependencies(libName)) {
                _loadLibrary(dep);
            }
            _loadLibrary(libName);
        }
    }
}
