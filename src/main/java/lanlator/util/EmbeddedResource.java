package lanlator.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Defines an embedded resource. Such resources can be extracted to another filesystem location.
 */
public class EmbeddedResource {
    private final String path;
    private final URL url;

    /**
     * Constructor.
     * @param embeddedPath Resource path relative to the root of the loading Java package.
     * @throws Path.PathAccessException Indicates the embedded path was not found.
     */
    public EmbeddedResource(String embeddedPath) throws Path.PathAccessException {
        // Normalised with forward slashes, the separator used by class loader resource names, and
        // kept in that form for getInputStream.
        embeddedPath = Path.fixPath(embeddedPath, Path.FileSeparator.FORWARD_SLASH);
        // Class loader names take no leading '/', so "/lib/x.so" and "lib/x.so" name one resource.
        if (embeddedPath.startsWith("/")) {
            embeddedPath = embeddedPath.substring(1);
        }

        // Resolved now so a missing resource fails at construction rather than at extraction.
        URL url = EmbeddedResource.class.getClassLoader().getResource(embeddedPath);
        if (url == null) {
            throw new Path.PathAccessException("Embedded path not found: %s", embeddedPath);
        }

        this.url = url;
        this.path = embeddedPath;
    }

    /**
     * Retrieves the embedded path, relative to the root of the loading Java package.
     * @return The embedded path.
     */
    public String getPath() {
        return path;
    }


    /**
     * Retrieves the embedded path url.
     * @return The embedded path url.
     */
    public URL getUrl() {
        return url;
    }

    /**
     * Retrieves the {@link InputStream} instance to read this resource.
     * @return A {@link InputStream} instance.
     */
    public InputStream getInputStream() {
        // Opens a new stream on each call; the caller owns it and must close it.
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /**
     * Retrieves the file MD5 checksum (compatible with UNIX-based OS).
     * @param bufferSize Number of bytes used to calculate the checksum.
     * @return A hex {@link String} representing the MD5 checksum.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public String getMd5Checksum(int bufferSize) throws Path.PathAccessException {
        // try-with-resources closes the stream even when hashing fails.
        try (InputStream is = getInputStream()) {
            return Path.getMd5Checksum(is, bufferSize);
        } catch (IOException ex) {
            throw new Path.PathAccessException(ex);
        }
    }

    /**
     * Retrieves the file MD5 checksum using {@link Path#DEFAULT_BUFFER_SIZE} bytes to calculate the result.
     * @return A hex {@link String} representing the MD5 checksum.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public final String getMd5Checksum() throws Path.PathAccessException {
        return getMd5Checksum(Path.DEFAULT_BUFFER_SIZE);
    }

    /**
     * Extracts this resource into a destination file.
     * @param destDir The target directory.
     * @param destinationFilename Destination filename, relative to destination directory.
     * @param bufferSize Number of bytes used to extract the file.
     * @param forceOverwrite Overwrite flag (not used by this implementation).
     * @return A {@link Path} instance representing the destination file.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public Path extract(Path destDir, String destinationFilename, int bufferSize, boolean forceOverwrite) throws Path.PathAccessException {
        // forceOverwrite is never read, so an existing file with different content is always
        // overwritten.
        Path destinationFile = new Path(destDir, destinationFilename);

        if (destinationFile.exists()) {
            // An empty directory in the way is deleted so the file can take its place; a non-empty
            // one is refused.
            if (destinationFile.isDirectory()) {
                if (destinationFile.listFiles().length > 0) {
                    throw new Path.PathAccessException("Cannot overwrite a non-empty directory: %s", destinationFile.getAbsolutePath());
                } else {
                    destinationFile.delete(false);
                }
            } else {
                // Content is compared by MD5 using the default buffer size, whatever bufferSize
                // is. Equal content returns the existing file without writing.
                String embeddedMd5 = getMd5Checksum();
                String destinationMd5 = destinationFile.getMd5Checksum();

                if (embeddedMd5.equals(destinationMd5)) {
                    return destinationFile;
                }
            }
        }

        // FileOutputStream truncates an existing file. Closing the buffered stream flushes the
        // last partial buffer before the file is closed.
        try
            (InputStream in = getInputStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile))) {

            int len = 0;
            byte[] buffer = new byte[bufferSize];
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }

            return destinationFile;
        } catch (IOException ex) {
            throw new Path.PathAccessException(ex);
        }
    }

    /**
     * Extracts this resource into a destination file.
     * @param destinationDir The target directory.
     * @param destFilename Destination filename, relative to destination directory.
     * @param forceOverwrite Overwrite flag (not used by this implementation).
     * @return A {@link Path} instance representing the destination file.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public final Path extract(Path destinationDir, String destFilename, boolean forceOverwrite) throws Path.PathAccessException {
        return extract(destinationDir, destFilename, Path.DEFAULT_BUFFER_SIZE, forceOverwrite);
    }

    /**
     * Extracts this resource into a destination file using this resource filename.
     * @param destinationDir The target directory.
     * @param forceOverwrite Overwrite flag (not used by this implementation).
     * @return A {@link Path} instance representing the destination file.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public final Path extract(Path destinationDir, boolean forceOverwrite) throws Path.PathAccessException {
        // Built only to take the last name segment, e.g. "lib/libcrypt.so" gives "libcrypt.so".
        // Resolving against the working directory does not change that name.
        Path tmpFile = new Path(getPath());
        return extract(destinationDir, tmpFile.getName(), forceOverwrite);
    }

    /**
     * Extracts this resource into a destination file using this resource filename.
     * @param destinationDir The target directory.
     * @return A {@link Path} instance representing the destination file.
     * @throws Path.PathAccessException If any error occurs during file access.
     */
    public final Path extract(Path destinationDir) throws Path.PathAccessException {
        // Passing false changes nothing, since extract ignores the flag.
        return extract(destinationDir, false);
    }
}
