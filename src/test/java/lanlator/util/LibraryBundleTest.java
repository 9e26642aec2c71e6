/*
 * Checks that a bundle loads each registered library after its dependencies, loads each one only
 * once, reports a library it cannot load or find with an error naming it, and takes the first
 * match across its search directories.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads JDK libraries from java.library.path, which the build sets to the JDK's library folder.
 */
public class LibraryBundleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records every load request in order before passing it on, so tests can see the load order
     * and the number of loads.
     */
    static class RecordingBundle extends LibraryBundle {
        final List<String> loads = new ArrayList<>();

        @Override
        protected void loadLibrary(String libname) {
            loads.add(libname);
            super.loadLibrary(libname);
        }
    }

    @Test
    public void loadsLibrariesAfterTheirDependencies() {
        RecordingBundle bundle = new RecordingBundle();
        bundle.registerLibrary("sctp", "prefs");
        bundle.registerLibrary("prefs", "verify");
        bundle.loadLibraries();
        // The second call adds no entries to loads, so libraries already loaded are not loaded
        // again.
        bundle.loadLibraries();

        // The chain sctp→prefs→verify is loaded from the far end: verify first, sctp last.
        assertEquals(Arrays.asList("verify", "prefs", "sctp"), bundle.loads);
        assertTrue(bundle.isLoaded("sctp") && bundle.isLoaded("prefs") && bundle.isLoaded("verify"));
        // verify→sctp would close the loop sctp→prefs→verify and is refused even after loading.
        assertThrows(DependencyGraph.CyclicReferenceException.class, () -> bundle.registerLibrary("verify", "sctp"));
    }

    @Test
    public void missingLibraryFails() {
        LibraryBundle bundle = new LibraryBundle();
        bundle.registerLibrary("nosuchlib");
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, bundle::loadLibraries);
        assertTrue(error.getMessage().contains("nosuchlib"));
        // A failed load leaves the library marked as not loaded.
        assertFalse(bundle.isLoaded("nosuchlib"));
    }

    @Test
    public void firstMatchWinsAndUnloadableFails() throws IOException {
        Path first = new Path(tmp.newFolder("first"));
        Path second = new Path(tmp.newFolder("second"));
        PathTest.write(new Path(first, "libbroken.so"), "not a library");
        PathTest.write(new Path(second, "libbroken.so"), "not a library");
        LibraryBundle bundle = new LibraryBundle() {
            @Override
            protected Path[] getLibrarySearchDirs() {
                // A missing directory comes first so the lookup must skip it. Both real
                // directories hold a file of the same name.
                return new Path[] {new Path(tmp.getRoot(), "none"), first, second};
            }
        };

        // The earlier directory wins.
        assertEquals(new Path(first, "libbroken.so"), bundle.getLibraryFile("broken"));
        bundle.registerLibrary("broken");
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, bundle::loadLibraries);
        // The file is found, but its contents are not a library, and the error starts with the
        // library name followed by the path it came from.
        assertTrue(error.getMessage().startsWith("Error loading library broken (" + first));
    }
}
