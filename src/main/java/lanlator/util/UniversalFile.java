/*
 * Wraps java.io.File so every instance holds a canonical absolute path. Each constructor routes
 * its input through fixPath, which normalises mixed separators to the native one, then expands a
 * leading tilde to the user home and canonicalises the result. Listing, parent and absolute-file
 * lookups return new UniversalFile objects, so their results are canonical too. On top of this it
 * adds directory creation, recursive delete and copy, MD5 checksums and content reading.
 * FileAccessException reports listing, delete, copy and access failures, and native path
 * conversion first checks that the platform is supported.
 */
package lanlator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UniversalFile extends File {
    /**
     * Read chunk size in bytes that getMd5Checksum() uses when no size is given.
     */
    static final int DEFAULT_BUFFER_SIZE = 4096;

    private static final Platform PLATFORM = Platform.getInstance();
    private static final StringUtils STRING_UTILS = StringUtils.getInstance();

    /**
     * These are the separators that fixPath can normalise to; getNative maps the JVM's
     * file.separator property onto one of them.
     */
    enum FileSeparator {
        BACKSLASH("\\"),
        FORWARD_SLASH("/");

        private final String slash;

        public static FileSeparator getNative() {
            // Any separator other than a backslash or a slash fails fast, because no conversion
            // target could be chosen.
            String nativeSeparator = System.getProperty("file.separator");
            switch (nativeSeparator) {
                case "\\": return BACKSLASH;
                case "/": return FORWARD_SLASH;
            }

            throw new UnsupportedOperationException("Unsupported native separator: " + nativeSeparator);
        }

        FileSeparator(String slash) {
            this.slash = slash;
        }

        public String getSlash() {
            return slash;
        }
    }

    private static void throwIfNotSupported() {
        if (!PLATFORM.isSupported()) {
            throw new UnsupportedOperationException("Unsupported platform: " + PLATFORM.getName());
        }
    }

    /**
     * Turns every separator, mixed and doubled ones included, into the given one. It then drops
     * one trailing separator unless the path is a single character or a drive root, so a root "/"
     * and "C:/" survive. With FORWARD_SLASH,
     * " a\/b/ " becomes "a/b".
     */
    static String fixPath(String path, FileSeparator fileSeparator) {
        path = path.trim();
        path = STRING_UTILS.replaceAll(path, "/\\", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "\\/", fileSeparator.getSlash(), true);
        // Doubled backslashes collapse to one separator, so under FORWARD_SLASH "C:\\dir\\"
        // becomes "C:/dir/" before its trailing slash is dropped.
        path = STRING_UTILS.replaceAll(path, "\\\\", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "\\", fileSeparator.getSlash(), true);
        path = STRING_UTILS.replaceAll(path, "//", fileSeparator.getSlash(), true);

        if (path.length() > 1 && !path.endsWith(":" + fileSeparator.getSlash()) && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    /**
     * Cleans up separators in forward-slash form first, then swaps each slash for the native
     * separator. On Windows, "a/b\c" becomes "a/b/c" and then "a\b\c".
     */
    static String fixPath(String path) {
        throwIfNotSupported();
        FileSeparator nativeSep = FileSeparator.getNative();
        path = fixPath(path, FileSeparator.FORWARD_SLASH);

        return STRING_UTILS.replaceAll(path, FileSeparator.FORWARD_SLASH.getSlash(), nativeSep.getSlash(), true);
    }

    /**
     * Builds one canonicalised file per path, in order. A null entry aborts the whole call and
     * reports its index, so no partial array is returned.
     */
    public static UniversalFile[] getFiles(String... paths) {
        UniversalFile[] files = new UniversalFile[paths.length];

        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path == null)
                throw new IllegalArgumentException("Null path at index " + i);

            files[i] = new UniversalFile(path);
        }

        return files;
    }

    /**
     * Reads the stream to its end in bufferSize chunks and returns the digest as a hex string from
     * StringUtils. The caller owns and closes the stream.
     */
    static String getMd5Checksum(InputStream is, int bufferSize) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            MessageDigest complete = MessageDigest.getInstance("MD5");

            int numRead;

            while ((numRead = is.read(buffer)) > -1) {
                // Only numRead bytes are fed, because the last read may fill the buffer only
                // partly.
                complete.update(buffer, 0, numRead);
            }

            return STRING_UTILS.getHexString(complete.digest());
        }
        catch (NoSuchAlgorithmException ex) {
            // MD5 is a standard MessageDigest algorithm, so its absence is treated as an
            // environment error and rethrown as a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Callers pass messages as a %s template followed by arguments.
     */
    public static class FileAccessException extends UncheckedException {

        public FileAccessException() {
        }

        public FileAccessException(String msg, Object... msgArgs) {
            super(msg, msgArgs);
        }

        public FileAccessException(Throwable cause, String msg, Object... msgArgs) {
            super(cause, msg, msgArgs);
        }

        public FileAccessException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Makes the path absolute via getFilePath, then lets the file system canonicalise it, which
     * removes "." and ".." segments and resolves links. An IOException at this step becomes a
     * FileAccessException.
     */
    private static String getCannonicalPath(String path) {
        try {
            return new File(getFilePath(path)).getCanonicalPath();
        }
        catch (IOException ex) {
            throw new FileAccessException(ex);
        }
    }

    private static String getFilePath(String path) {
        path = UniversalFile.fixPath(path);

        if (path.startsWith("~")) {
            // Tilde expansion: "~/docs" formats to "<home>//docs", and the second fixPath
            // collapses that to "<home>/docs" in native form. A relative result is then made
            // absolute against the working directory.
            path = UniversalFile.fixPath(String.format("%s/%s", PLATFORM.getUserHome(), path.substring(1)));
        }

        return new File(path).getAbsolutePath();
    }

    private static String getFilePath(String parentPath, String childPath) {
        childPath = UniversalFile.fixPath(childPath);

        File f;

        // A child that starts with the native separator is already absolute, so the parent is
        // ignored.
        if (childPath.startsWith(FileSeparator.getNative().getSlash())) {
            f = new File(childPath);
        }
        else if (childPath.startsWith("~")) {
            // Constructing a UniversalFile expands the tilde and canonicalises the path in one
            // step.
            f = new UniversalFile(childPath);
        }
        else {
            parentPath = UniversalFile.fixPath(parentPath);
            File parentFile = new File(parentPath);
            f = new File(parentFile, childPath);
        }

        return f.getAbsolutePath();
    }

    /**
     * mkdirs also creates missing parents. An existing plain file is rejected with
     * IllegalArgumentException rather than FileAccessException.
     */
    public static UniversalFile getOrCreateDirectory(File dir) throws FileAccessException {
        if (!dir.exists()) {
            if (!dir.mkdirs())
                throw new FileAccessException("Cannot create/access '%s'", dir.getAbsolutePath());
        }
        else if (dir.isFile())
            throw new IllegalArgumentException(String.format("Path '%s' is a file", dir.getAbsolutePath()));

        // Dot-directories are marked hidden on Windows
        if (PLATFORM.isWindows() && dir.getName().startsWith(".")) {
            try {
                // The attrib step runs on every call, whether or not the directory already
                // existed. waitFor blocks until the command ends.
                Runtime.getRuntime().exec(new String[] {"attrib", "+H", dir.getAbsolutePath()}).waitFor();
            }
            catch (IOException | InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }

        // The returned wrapper holds the canonical path, so callers may pass a File in any form.
        return new UniversalFile(dir);
    }

    public static UniversalFile getOrCreateDirectory(String dirPath) throws FileAccessException {
        return UniversalFile.getOrCreateDirectory(new UniversalFile(dirPath));
    }

    public UniversalFile(String path) {
        // Every constructor ends here with a canonical path, so File's equals and getName work on
        // resolved paths.
        super(UniversalFile.getCannonicalPath(path));
    }

    public UniversalFile(String parentPath, String childPath) {
        this(UniversalFile.getCannonicalPath(UniversalFile.getFilePath(parentPath, childPath)));
    }

    public UniversalFile(UniversalFile parent, String childPath) {
        // The parent's absolute path is already canonical, because it belongs to a UniversalFile.
        this(parent.getAbsolutePath(), childPath);
    }

    public UniversalFile(File coreFile) {
        // A relative File is resolved against the working directory before it is canonicalised.
        this(getCannonicalPath(coreFile.getAbsolutePath()));
    }

    public UniversalFile(File parent, String childPath) {
        this(getCannonicalPath(UniversalFile.getFilePath(parent.getAbsolutePath(), childPath)));
    }

    /**
     * Lists the entries as they are, so a link stays a link instead of resolving to its target.
     * A null filter takes every entry.
     */
    private File[] listEntries(FilenameFilter filter) throws FileAccessException {
        // File.listFiles returns null when the path is not a listable directory or when an I/O
        // error occurs. That null becomes an exception, so callers never receive null.
        File[] sFiles = super.listFiles(filter);
        if (sFiles == null)
            throw new FileAccessException("Cannot list %s", getAbsolutePath());

        return sFiles;
    }

    @Override
    public UniversalFile[] listFiles() {
        // Only an existing regular file is rejected here; a missing path gets past this check and
        // fails in listEntries instead.
        if (isFile())
            throw new FileAccessException("This path does not point to a directory: %s", getAbsolutePath());

        File[] sFiles = listEntries(null);
        UniversalFile[] files = new UniversalFile[sFiles.length];

        for (int i = 0; i < sFiles.length; i++)
            files[i] = new UniversalFile(sFiles[i]);

        return files;
    }

    @Override
    public UniversalFile[] listFiles(FilenameFilter filter) {
        if (isFile())
            throw new FileAccessException("This path does not point to a directory: %s", getAbsolutePath());

        // The filter sees the raw entry names before they are wrapped.
        File[] sFiles = listEntries(filter);
        UniversalFile[] files = new UniversalFile[sFiles.length];

        for (int i = 0; i < sFiles.length; i++)
            files[i] = new UniversalFile(sFiles[i]);

        return files;
    }

    @Override
    public UniversalFile getParentFile() {
        // A root has no parent.
        File parent = super.getParentFile();
        return parent == null ? null : new UniversalFile(parent);
    }

    @Override
    public UniversalFile getAbsoluteFile() {
        // The path is already absolute, but it is rewrapped so the return type stays
        // UniversalFile.
        return new UniversalFile(super.getAbsoluteFile());
    }

    @Override
    public UniversalFile getCanonicalFile() throws IOException {
        // The path was canonicalised at construction, so this object already is its canonical
        // form.
        return this;
    }

    public String getRelativeTo(UniversalFile other) {
        Path from = this.toPath();
        Path to = other.toPath();

        // Both paths are absolute, so relativize accepts them: from /a/b to /a/c/d the result is
        // "../c/d".
        return from.relativize(to).toString();
    }

    public InputStream getInputStream() throws IOException {
        // The caller must close the returned stream.
        return new FileInputStream(this);
    }

    public String getContentString() throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream is = getInputStream()) {
            return STRING_UTILS.readInputStream(is);
        }
    }

    public String getMd5Checksum(int bufferSize) throws FileAccessException {
        // This method opens and closes its own stream; failures to open or read both become
        // FileAccessException.
        try (InputStream fis = getInputStream()) {
            return getMd5Checksum(fis, bufferSize);
        }
        catch (IOException ex) {
            throw new FileAccessException(ex);
        }
    }

    public final String getMd5Checksum() throws FileAccessException {
        return getMd5Checksum(DEFAULT_BUFFER_SIZE);
    }

    private void _delete() throws FileAccessException {
        // Calls File.delete directly, because the overridden delete() would route a directory back
        // into delete(boolean).
        if (!super.delete())
            throw new FileAccessException("Could not delete %s", getAbsolutePath());
    }

    /**
     * Needs write access to the parent. Children are deleted depth-first before their directory.
     * Without forceDirDelete, a non-empty directory fails on its first child, before anything is
     * deleted. A link is deleted itself, not its target.
     */
    public void delete(boolean forceDirDelete) throws FileAccessException {
        if (!this.exists())
            throw new FileAccessException("Cannot delete %s (not found)", this.getAbsolutePath());

        // Permission is judged on the parent directory, because removing an entry changes the
        // parent.
        if (!this.getParentFile().canWrite())
            throw new FileAccessException("Cannot delete %s (permission denied)", this.getAbsolutePath());

        if (this.isDirectory()) {
            // Entries are taken as listed: as a UniversalFile, a link would resolve to its target.
            for (File f : listEntries(null)) {
                // With forceDirDelete, each file and real subdirectory recurses into this method
                // and gets its own existence and permission checks. Links are removed with
                // File.delete.
                if (forceDirDelete) {
                    if (!Files.isSymbolicLink(f.toPath()))
                        new UniversalFile(f).delete(forceDirDelete);
                    else if (!f.delete())
                        throw new FileAccessException("Could not delete %s", f.getAbsolutePath());
                }
                else
                    throw new FileAccessException("Cannot delete non-empty directory: %s", this.getAbsolutePath());
            }

            // This runs only after every entry is gone, because File.delete refuses to remove a
            // non-empty directory.
            _delete();
        }
        else
            _delete();
    }

    @Override
    public final boolean delete() throws FileAccessException {
        // Directories go through delete(false), so only empty ones are removed. This method never
        // returns false, because each failure throws instead.
        if (this.isDirectory()) {
            delete(false);
            return true;
        }
        else if (!super.delete()) {
                throw new FileAccessException("Cannot delete %s", this.getAbsolutePath());
        }

        return true;
    }

    private void copy(UniversalFile srcDir, UniversalFile destinationDir, boolean replaceExisting) throws FileAccessException {
        if (!this.exists())
            throw new FileAccessException("%s does not exist", getAbsolutePath());
        else if (destinationDir.exists() && destinationDir.isFile())
            throw new FileAccessException("Destination is a file: %s", destinationDir.getAbsolutePath());

        // A file is placed under its own name, so its base is its parent. A directory is its own
        // base, so its entries, not the directory itself, are copied into destinationDir.
        if (srcDir == null)
            srcDir = this.isFile() ? this.getParentFile() : this;

        // Creates the destination first. The result is canonical, so the same-file check below
        // compares resolved paths.
        destinationDir = getOrCreateDirectory(destinationDir);

        if (this.isFile()) {
            UniversalFile srcFile = this;
            UniversalFile destinationFile = new UniversalFile(destinationDir, srcFile.getName());

            // Without this check, copying into the file's own directory with replaceExisting would
            // delete the source before copying it.
            if (destinationFile.equals(srcFile))
                throw new FileAccessException("Source and destination are the same file (%s)", srcFile.getAbsolutePath());
            else if (destinationFile.exists()) {
                // Files.copy without options refuses to overwrite, so an existing target is
                // deleted first. A directory at that name must be empty, because delete() does not
                // recurse.
                if (replaceExisting)
                    destinationFile.delete();
                else
                    throw new FileAccessException("Destination already exists (%s)", destinationFile.getAbsolutePath());
            }

            try {
                // With default options only the content is copied, not the file attributes.
                Files.copy(srcFile.toPath(), destinationFile.toPath());
            }
            catch (IOException ex) {
                throw new FileAccessException(ex);
            }
        }
        else {
            // Entries are taken as listed, so a link to a directory keeps its own name here.
            for (File file : listEntries(null)) {
                UniversalFile srcFile = new UniversalFile(file);
                // For subdirectory "sub" this yields "sub", so it is copied into
                // destinationDir/sub. For a file it yields the empty path, so the file lands
                // directly in destinationDir.
                String relativePath = srcDir.toPath().relativize((srcFile.isDirectory() ? file : file.getParentFile()).toPath()).toString();
                // Recursion goes through the public copy, so each level takes itself, or a file's
                // parent, as its base.
                srcFile.copy(new UniversalFile(destinationDir, relativePath), replaceExisting);
            }
        }
    }

    /**
     * With a directory as source, its contents are merged into destinationDir, which is created if
     * it is missing.
     */
    public void copy(UniversalFile destinationDir, boolean replaceExisting) throws FileAccessException {
        copy(null, destinationDir, replaceExisting);
    }
}
