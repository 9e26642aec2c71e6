package lanlator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Represents a bridge between a filesystem path (directory or file), and
 * any Java embedded location (package and resource).
 */
public class Path extends File {
    /**
     * Package-private so EmbeddedResource shares the same default buffer size.
     */
    static final int DEFAULT_BUFFER_SIZE = 4096;
    private static final Platform PLATFORM = Platform.getInstance();
    private static final StringUtils STRING_UTILS = StringUtils.getInstance();

    /**
     * getNative accepts only "\" and "/" and throws for any other file.separator value.
     */
    enum FileSeparator {
        BACKSLASH("\\"),
        FORWARD_SLASH("/");

        /**
         * Retrieves the native separator for the JVM running.
         * @return Native separator.
         */
        public static FileSeparator getNative() {
            String nativeSeparator = System.getProperty("file.separator");

            switch (nativeSeparator) {
                case "\\":
                    return BACKSLASH;

                case "/":
                    return FORWARD_SLASH;

                default:
                    throw new UnsupportedOperationException("Unsupported native separator: " + nativeSeparator);
            }
        }

        private final String slash;

        private FileSeparator(String slash) {
            this.slash = slash;
        }

        /**
         * Retrieves the slash representation for a given separator.
         * @return Slash representing the current separator.
         */
        public String getSlash() {
            return slash;
        }
    }

    /**
     * Reached through fixPath(String), which every constructor uses, so no Path can be built on an
     * unsupported platform.
     */
    private static void throwIfNotSupported() {
        if (!PLATFORM.isSupported()) {
            throw new UnsupportedOperationException("Unsupported platform: " + PLATFORM.getName());
        }
    }

    /**
     * Trims the path and turns every separator, mixed or doubled pairs included, into the given slash.
     */
    static String fixPath(String path, FileSeparator fileSeparator) {
        path = path.trim();
        path = STRING_UTILS.replaceAll(path, "/\\", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "\\/", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "\\\\", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "\\", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "//", fileSeparator.getSlash(), true);

        // length > 1 keeps a lone root separator intact, and a drive root ("C:/") keeps its own.
        if (path.length() > 1 && !path.endsWith(":" + fileSeparator.getSlash()) && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    /**
     * Normalises with forward slashes first and switches to the native separator only at the end.
     */
    static String fixPath(String path) {
        throwIfNotSupported();

        FileSeparator nativeSep = FileSeparator.getNative();
        FileSeparator defaultSeparator = FileSeparator.FORWARD_SLASH;

        path = fixPath(path, defaultSeparator);
        return STRING_UTILS.replaceAll(path, defaultSeparator.getSlash(), nativeSep.getSlash(), true);
    }

    /**
     * The stream is read to its end but not closed; the caller owns it. Only the bytes actually
     * read are hashed, so a short last read adds no stale buffer data.
     */
    static String getMd5Checksum(InputStream is, int bufferSize) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            MessageDigest complete = MessageDigest.getInstance("MD5");

            int numRead;
            do {
                numRead = is.read(buffer);

                if (numRead > -1) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return STRING_UTILS.getHexString(complete.digest());
        } catch (NoSuchAlgorithmException ex) {
            //MD5 algorithm should be available through this JVM instance, and this exception should never happen.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Must stay unchecked: listFiles and delete() override File methods that declare no checked
     * exceptions, yet they throw it.
     */
    public static class PathAccessException extends UncheckedException {
        /**
         * Constructor.
         */
        public PathAccessException() {
        }

        /**
         * Constructor.
         * @param msg String message.
         * @param msgArgs Optional arguments of the messagge. It uses {@link String#format(String, Object...)}.
         */
        public PathAccessException(String msg, Object... msgArgs) {
            super(msg, msgArgs);
        }

        /**
         * Constructor.
         * @param cause Cause of this exception.
         * @param msg String message.
         * @param msgArgs Optional arguments of the messagge. It uses {@link String#format(String, Object...) }.
         */
        public PathAccessException(Throwable cause, String msg, Object... msgArgs) {
            super(cause, msg, msgArgs);
        }

        /**
         * Constructor.
         * @param cause Cause of this exception.
         */
        public PathAccessException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The canonical form removes redundant "." and ".." names. Every constructor passes through
     * here.
     */
    private static String getCannonicalPath(String path) {
        try {
            return new File(getFilePath(path)).getCanonicalPath();
        } catch (IOException ex) {
            throw new PathAccessException(ex);
        }
    }

    /**
     * A leading "~" is replaced by the user home. For example, "~/x" becomes home + "//x" (home +
     * "/\x" on Windows), and the second fixPath collapses that pair. Relative paths resolve
     * against the working directory.
     */
    private static String getFilePath(String path) {
        path = fixPath(path);

        if (path.startsWith("~")) {
            path = fixPath(String.format(
                "%s/%s",
                PLATFORM.getUserHome(),
                path.substring(1)
            ));
        }

        return new File(path).getAbsolutePath();
    }

    /**
     * An absolute child (one with a leading native separator) ignores the parent, and a "~" child
     * resolves against the user home. Only a relative child is joined to parentPath.
     */
    private static String getFilePath(String parentPath, String childPath) {
        childPath = fixPath(childPath);
        File f;
        if (childPath.startsWith(FileSeparator.getNative().getSlash())) {
            //childPath is an absolute path
            f = new File(childPath);
        } else if (childPath.startsWith("~")) {
            //childPath points to the current user home directory.
            f = new Path(childPath);
        } else {
            //childPath is a relative path
            parentPath = fixPath(parentPath);
            File parentFile = new File(parentPath);
            f = new File(parentFile, childPath);
        }

        return f.getAbsolutePath();
    }

    /**
     * mkdirs also creates missing parents. An existing regular file is rejected with
     * IllegalArgumentException, not PathAccessException.
     */
    private static Path getOrCreateDirectory(File dir) throws PathAccessException {
        if (!dir.exists()) {
            if (dir.mkdirs() == false) {
                throw new PathAccessException("Cannot create/access '%s'", dir.getAbsolutePath());
            }
        } else {
            if (dir.isFile()) {
                throw new IllegalArgumentException(String.format("Path '%s' is a file", dir.getAbsolutePath()));
            }
        }

        // Runs on every call, not only on creation, and blocks until attrib exits. Its exit code
        // is not checked.
        if (PLATFORM.isWindows() && dir.getName().startsWith(".")) {
            try {
                // Marks dot-directories as hidden on Windows
                Runtime.getRuntime().exec(new String[] {"attrib", "+H", dir.getAbsolutePath()}).waitFor();
            } catch (IOException | InterruptedException ex) {
                //I don't expect any errors here, once I check if everything is ok with the directory before execute the command.
                throw new RuntimeException(ex);
            }
        }

        return new Path(dir);
    }

    /**
     * Creates/retrieves a directory informed by an absolute/relative {@link String} address.
     * @param dirPath Path to the target directory.
     * @return A {@link Path} instance representing the created/retrieved directory.
     * @throws Path.PathAccessException If and only if the directory does not exist and cannot be created.
     */
    public static Path getOrCreateDirectory(String dirPath) throws PathAccessException {
        return getOrCreateDirectory(new Path(dirPath));
    }

    /**
     * Creates/retrieves the parent directory of a file informed by an absolute/relative {@link String} address.
     * @param filePath Path to the target file.
     * @return A {@link Path} instance representing the created/retrieved parent directory.
     * @throws Path.PathAccessException If and only if the directory does not exist and cannot be created.
     */
    public static Path getOrCreateParentDir(String filePath) throws PathAccessException {
        Path path = new Path(filePath);
        Path parent = path.getParentFile();
        return getOrCreateDirectory(parent.getAbsolutePath());
    }

    /**
     * Creates an instance of {@link Path} pointed to a given absolute or relative path.
     * @param path The target path.
     */
    public Path(String path) {
        // Every constructor stores a canonical absolute path, which getCanonicalFile relies on.
        // Relative input resolves against the working directory at construction time.
        super(getCannonicalPath(path));
    }

    /**
     * Constructor
     * @param parentPath The path to the parent directory.
     * @param childPath Another path to the directory or file, relative to the parent directory path.
     */
    public Path(String parentPath, String childPath) {
        this(getCannonicalPath(getFilePath(parentPath, childPath)));
    }

    /**
     * Constructor
     * @param parent The parent directory.
     * @param childPath Path to the directory or file, relative to the parent directory path.
     */
    public Path(Path parent, String childPath) {
        this(parent.getAbsolutePath(), childPath);
    }

    /**
     * Constructor.
     * @param coreFile {@link File} instance to be wrapped by this object.
     */
    public Path(File coreFile) {
        this(getCannonicalPath(coreFile.getAbsolutePath()));
    }

    /**
     * Constructor
     * @param parent The parent directory {@link File} instance.
     * @param childPath Path to the directory or file, relative to the parent directory path.
     */
    public Path(File parent, String childPath) {
        this(getCannonicalPath(getFilePath(parent.getAbsolutePath(), childPath)));
    }

    /**
     * Lists the entries as they are, so a link stays a link instead of resolving to its target.
     * A null filter takes every entry.
     */
    private File[] listEntries(FilenameFilter filter) throws PathAccessException {
        File[] sFiles = super.listFiles(filter);
        if (sFiles == null) {
            throw new PathAccessException("Cannot list %s", getAbsolutePath());
        }

        return sFiles;
    }

    /**
     * Overrides {@link File#listFiles()} returning {@link Path} objects.
     * @return Array of {@link Path} objects.
     * @throws Path.PathAccessException If this path does not point to a directory, or cannot be listed.
     */
    @Override
    public Path[] listFiles() {
        if (isFile()) {
            throw new PathAccessException("This path does not point to a directory: %s", getAbsolutePath());
        }

        // Entries are re-wrapped so each one is a canonical Path as well.
        File[] sFiles = listEntries(null);
        Path[] files = new Path[sFiles.length];
        for (int i=0; i < sFiles.length; i++) {
            files[i] = new Path(sFiles[i]);
        }

        return files;
    }

    /**
     * Overrides {@link File#listFiles(java.io.FilenameFilter) } using {@link Path} objects.
     * @return Array of {@link Path} objects.
     * @throws Path.PathAccessException If this path does not point to a directory, or cannot be listed.
     */
    @Override
    public Path[] listFiles(FilenameFilter filter) {
        if (isFile()) {
            throw new PathAccessException("This path does not point to a directory: %s", getAbsolutePath());
        }

        File[] sFiles = listEntries(filter);
        Path[] files = new Path[sFiles.length];
        for (int i=0; i < sFiles.length; i++) {
            files[i] = new Path(sFiles[i]);
        }

        return files;
    }

    /**
     * Overrides {@link File#getParentFile() } returning a {@link Path} object.
     * @return A {@link Path} object pointed to the parent directory of the current file, or <code>null</code> for a root.
     */
    @Override
    public Path getParentFile() {
        File parent = super.getParentFile();
        return parent == null ? null : new Path(parent);
    }

    /**
     * Overrides {@link File#getAbsoluteFile() } returning a cast of {@link Path} instead of {@link File} base class.
     * @return A {@link Path} instance representing this {@link File} object.
     */
    @Override
    public Path getAbsoluteFile() {
        return new Path(super.getAbsoluteFile());
    }

    /**
     * Returns itself, since all {@link Path} instances are already converted by the constructor into
     * cannonical paths.
     * @return This Path itself.
     * @throws IOException If and only if its parent class' method java.io.File#getCanonicalFile() throws this exception. Not applicable for this implementation.
     */
    @Override
    public Path getCanonicalFile() throws IOException {
        return this;
    }

    /**
     * Retrieves the relative path between two given paths.
     * @param other The other pointed directory or file.
     * @return A {@link String} representing a path relative to <b>this {@link Path} instance</b>.
     */
    public String getRelativeTo(Path other) {
        // Both sides are canonical and absolute, so relativize always applies. For example, this
        // "/a" and other "/a/b/c" give "b/c"; the reverse gives "../..".
        java.nio.file.Path from = toPath();
        java.nio.file.Path to = other.toPath();
        return from.relativize(to).toString();
    }

    /**
     * Retrieves the {@link InputStream} instance to read the contents of this path.
     * @return An {@link InputStream} instance.
     * @throws IOException If any I/O error occurs.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(this);
    }

    /**
     * Retrieves the string contents represented by this path.
     * @return A {@link String} instance containing the file contents.
     * @throws IOException If this path represents a directory or does not exist, or if any other I/O error occurs.
     */
    public String getStringContents() throws IOException {
        try (InputStream is = getInputStream()) {
            return STRING_UTILS.readInputStream(is);
        }
    }

    /**
     * Retrieves the file MD5 checksum (compatible with UNIX-based OS).
     * @param bufferSize Number of bytes used to calculate the checksum.
     * @return A hex {@link String} representing the MD5 checksum.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public String getMd5Checksum(int bufferSize) throws PathAccessException {
        try (InputStream fis = getInputStream()) {
            return getMd5Checksum(fis, bufferSize);
        } catch (IOException ex) {
            throw new PathAccessException(ex);
        }
    }

    /**
     * Retrieves the file MD5 checksum using {@link #DEFAULT_BUFFER_SIZE} bytes to calculate the result.
     * @return A hex {@link String} representing the MD5 checksum.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public final String getMd5Checksum() throws PathAccessException {
        return getMd5Checksum(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Turns a false result from File.delete into an exception.
     */
    private void _delete() throws PathAccessException {
        if (!super.delete()) {
            throw new PathAccessException("Could not delete %s", getAbsolutePath());
        }
    }

    /**
     * Deletes the current file or directory.
     * @param forceDirDelete If set, indicates to force directory deletion even if it isn't empty.
     * @throws Path.PathAccessException If any error occurs during file access, such as missing path, directory non-empty, or permission denied.
     */
    public void delete(boolean forceDirDelete) throws PathAccessException {
        // Existence and parent write permission are checked before anything is removed.
        if (!exists()) {
            throw new PathAccessException("Cannot delete %s (not found)", getAbsolutePath());
        }

        if (!getParentFile().canWrite()) {
            throw new PathAccessException("Cannot delete %s (permission denied)", getAbsolutePath());
        }

        if (isDirectory()) {
            // Entries are taken as listed: as a Path, a link would resolve to its target outside
            // this directory, and the target would be deleted instead of the link.
            for (File f : listEntries(null)) {
                // Without forceDirDelete, the first entry throws before anything inside is
                // removed, so only an empty directory is deleted. With it, entries are deleted
                // depth-first before the directory, and a failure midway leaves earlier entries
                // deleted.
                if (!forceDirDelete) {
                    throw new PathAccessException("Cannot delete non-empty directory: %s", getAbsolutePath());
                }

                if (!Files.isSymbolicLink(f.toPath())) {
                    new Path(f).delete(forceDirDelete);
                } else if (!f.delete()) {
                    throw new PathAccessException("Could not delete %s", f.getAbsolutePath());
                }
            }

            _delete();
        } else {
            _delete();
        }
    }

    /**
     * Deletes the current file or directory.<br/>
     * A {@link Path.PathAccessException} will be raised when this path points to a non-empty directory.
     * @return Always <code>true</code>, once errors only raise exceptions.
     * @throws Path.PathAccessException If any error occurs during file access, such as missing path, directory non-empty, or permission denied.
     */
    @Override
    public final boolean delete() throws PathAccessException {
        // Directories go through delete(false), so a non-empty one throws rather than returning
        // false. This method never returns false.
        if (isDirectory()) {
            delete(false);
            return true;
        } else {
            if (super.delete()) {
                return true;
            } else {
                throw new PathAccessException("Cannot delete %s", getAbsolutePath());
            }
        }
    }

    /**
     * Copies a file into destinationDir under its own name, or copies a directory's contents (not
     * the directory itself). For example, /src holding a.txt and sub/b.txt copied to /dst gives
     * /dst/a.txt and /dst/sub/b.txt.
     */
    private void copy(Path baseDir, Path destinationDir, boolean replaceExisting) throws PathAccessException {
        if (!exists()) {
            throw new PathAccessException("%s does not exist", getAbsolutePath());
        } else if (destinationDir.exists() && destinationDir.isFile()) {
            throw new PathAccessException("Destination is a file: %s", destinationDir.getAbsolutePath());
        }

        if (baseDir == null) {
            baseDir = isFile() ? getParentFile() : this;
        }

        // The destination and its parents are created before copying, for a file as well.
        destinationDir = getOrCreateDirectory(destinationDir);

        if (isFile()) {
            Path srcFile = this;
            Path destinationFile = new Path(destinationDir, srcFile.getName());

            if (destinationFile.equals(srcFile)) {
                throw new PathAccessException("Source and destination are the same file (%s)", srcFile.getAbsolutePath());
            } else if (destinationFile.exists()) {
                if (!replaceExisting) {
                    throw new PathAccessException("Destination already exists (%s)", destinationFile.getAbsolutePath());
                } else {
                    // Deleted first because Files.copy without REPLACE_EXISTING fails on an
                    // existing target. A non-empty directory here throws.
                    destinationFile.delete();
                }
            }

            try {
                // No copy options are given, so file attributes are not required to be copied.
                Files.copy(srcFile.toPath(), destinationFile.toPath());
            } catch (IOException ex) {
                throw new PathAccessException(ex);
            }
        } else {
            // Entries are taken as listed, so a link to a directory keeps its own name here
            // instead of its target's place outside baseDir.
            for (File file : listEntries(null)) {
                Path srcFile = new Path(file);
                // A file's relative path is its parent's, which is baseDir itself, so the file
                // lands directly in destinationDir. A subdirectory gets its own name under it.
                String relativePath = baseDir.toPath().relativize((srcFile.isDirectory() ? file : file.getParentFile()).toPath()).toString();
                srcFile.copy(new Path(destinationDir, relativePath), replaceExisting);
            }
        }
    }

    /**
     * Copies the contents of the current path into a target directory.
     * @param destinationDir The target directory.
     * @param replaceExisting If set, indicates any existing file/directory must be replaced by the copied version.
     * @throws Path.PathAccessException Raised when any of following statements/cases are run/evaluated as true:<br/>
     * <ul>
     *  <li>The source file/directory does not exist anymore;</li>
     *  <li>The target directory already exists and is a file;</li>
     *  <li>The source and destination files are the same file;</li>
     *  <li>The same file already exists on the destination, and <b>replaceExisting</b> is <b>false</b>.</li>
     * </ul>
     */
    public void copy(Path destinationDir, boolean replaceExisting) throws PathAccessException {
        // baseDir is recomputed on each recursive level, because the recursion re-enters through
        // this method.
        copy(null, destinationDir, replaceExisting);
    }
}
