/*
 * Checks a bundle that looks for native libraries on the classpath rather than on disk, copies
 * each one into the platform temporary directory and loads it from there. It also checks that a
 * blank embedded directory means the classpath root, and that the file-system search directories
 * are not supported.
 */
package lanlator.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Loads JDK libraries that the build copies onto the test classpath, under lib/ and at the root.
 */
public class EmbeddedLibraryBundleTest {
    @Test
    public void extractsAndLoadsFromClasspath() {
        EmbeddedLibraryBundle bundle = new EmbeddedLibraryBundle();
        bundle.registerLibrary("j2gss", "j2pkcs11");
        bundle.loadLibraries();

        assertTrue(bundle.isLoaded("j2gss") && bundle.isLoaded("j2pkcs11"));
        Path extracted = new Path(Platform.getInstance().getTemporaryDir(), "libj2gss.so");
        assertEquals(extracted, bundle.getLibraryFile("j2gss"));
        // The copy on disk has the same MD5 digest as "lib/libj2gss.so", so by default libraries
        // are taken from lib/.
        assertEquals(new EmbeddedResource("lib/libj2gss.so").getMd5Checksum(), extracted.getMd5Checksum());
        assertThrows(UnsupportedOperationException.class, bundle::getLibrarySearchDirs);
    }

    @Test
    public void blankLibraryDirIsClasspathRoot() {
        EmbeddedLibraryBundle bundle = new EmbeddedLibraryBundle() {
            @Override
            protected String getEmbeddedLibraryDir() {
                // A directory that is only whitespace counts as the classpath root, where the
                // build puts librmi.
                return " ";
            }
        };
        bundle.registerLibrary("rmi");
        bundle.loadLibraries();
        assertTrue(bundle.isLoaded("rmi"));

        bundle.registerLibrary("nosuchlib");
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, bundle::loadLibraries);
        // The error names the file the bundle looked for, with the platform prefix and suffix
        // added to the bare name.
        assertTrue(error.getMessage().contains("libnosuchlib.so"));
    }
}
