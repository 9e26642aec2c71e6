package lanlator.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines a bundle containing embedded libraries.
 */
public class EmbeddedLibraryBundle extends LibraryBundle {
    private final Platform platform;
    /**
     * Caches the extracted file per library name for this instance, so each library is extracted
     * at most once per bundle.
     */
    private final Map<String, Path> extractedLibs;

    /**
     * Constructor.
     */
    public EmbeddedLibraryBundle() {
        this.platform = Platform.getInstance();
        this.extractedLibs = new LinkedHashMap<>();
    }

    /**
     * Lookup here goes through the getLibraryFile override, which never consults search
     * directories. It is final so subclasses cannot bring them back.
     */
    @Override
    protected final Path[] getLibrarySearchDirs() {
        throw new UnsupportedOperationException("Method not applicable for embedded libraries");
    }

    /**
     * Retrieves the destination directory where any extracted library files will be stored. If the target destination directory doesn't exist, it should be created.<br/>
     * If reimplemented by any derived class, the method should always return the same {@link Path} object (for the sake of performance).
     * <p>Default implementation:</p>
     * <pre>
     * {@code
     * protected Path getExtractionDir() {
     *     return platform.getTemporaryDir();
     * }
     * }
     * </pre>
     * 
     * @return Target directory where any extracted library files will be stored.
     */
    protected Path getExtractionDir() {
        return platform.getTemporaryDir();
    }

    /**
     * Retrieves the root location of a library file. If not reimplemented by any derived class, the default value should be "lib".
     * @return String containing root location of a library file.
     */
    protected String getEmbeddedLibraryDir() {
        return "lib";
    }

    /**
     * Retrieves an embedded library from the location returned by {@link #getEmbeddedLibraryDir()}, using the filename convention defined by {@link #getLibraryPrefix()} and {@link #getLibrarySuffix()}.<br/>
     * Example:
     * <pre>{@code EmbeddedResource libFile = bundle.getEmbeddedLibrary("crypt");}</pre>
     * <p /><p>Default implementation:</p>
     * <pre>
     * {@code
     *     protected EmbeddedResource getEmbeddedLibrary(String libname) throws Path.PathAccessException {
     *         boolean root = getEmbeddedLibraryDir().trim().isEmpty();
     *         String path = String.format("/%s%s%s%s", root ? "" : getEmbeddedLibraryDir(), root ? getLibraryPrefix() : "/" + getLibraryPrefix(), libname, getLibrarySuffix());
     *         return new EmbeddedResource(path);
     *     }
     * }
     * </pre>
     * 
     * @param libname The library name.
     * @return {@link EmbeddedResource} instance representing a library file.
     * @throws Path.PathAccessException If the embedded library is not found.
     * @see #getEmbeddedLibraryDir()
     */
    protected EmbeddedResource getEmbeddedLibrary(String libname) throws Path.PathAccessException {
        // A blank directory puts the library at the classpath root. With prefix "lib" and suffix
        // ".so", "crypt" resolves to "/lib/libcrypt.so", or to "/libcrypt.so" when the directory
        // is blank.
        boolean root = getEmbeddedLibraryDir().trim().isEmpty();
        String path = String.format("/%s%s%s%s", root ? "" : getEmbeddedLibraryDir(), root ? getLibraryPrefix() : "/" + getLibraryPrefix(), libname, getLibrarySuffix());
        return new EmbeddedResource(path);
    }

    /**
     * Indicates whether a library is extracted into the target extraction directory.
     * @param libname The library name (cannonical, without <code>lib</code> prefix, <code>dll</code> suffix, and patch version).
     * @return <code>true</code> if the library is extracted; <code>false</code> otherwise.
     */
    protected boolean isExtracted(String libname) {
        // Keys are names exactly as passed. loadLibraries passes the trimmed names held by the
        // dependency graph.
        return extractedLibs.containsKey(libname);
    }

    /**
     * Retrieves a library file. If the file is embedded, it will be extracted for the target extraction directory (if not extracted)
     * @param libname The library name.
     * @return {@link Path} instance representing a library file.
     * @throws Path.PathAccessException If some error occurs during file access.
     * @see #getEmbeddedLibrary(String)
     */
    @Override
    protected Path getLibraryFile(String libname) throws Path.PathAccessException {
        if (isExtracted(libname)) {
            return extractedLibs.get(libname);
        }

        EmbeddedResource resource = getEmbeddedLibrary(libname);
        // extract returns an existing file unchanged when its MD5 matches the resource, so a
        // shared extraction directory is not rewritten on each run.
        Path f = resource.extract(getExtractionDir());

        // Cached only after extraction succeeds. A failure throws first, so the next call tries
        // again.
        extractedLibs.put(libname, f);
        return f;
    }
}
