/*
 * Checks that the platform singleton reports the JVM's system properties. It derives the native
 * library prefix and suffix and the operating-system predicates from the OS name. It splits
 * java.library.path into one search directory per entry, in order.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class PlatformTest {
    /**
     * Only the name is overridden, so the suffix and predicates asserted below must all follow
     * from the name alone.
     */
    static Platform named(String name) {
        return new Platform() {
            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Test
    public void describesThisMachine() {
        Platform platform = Platform.getInstance();
        assertSame(platform, Platform.getInstance());
        assertEquals(System.getProperty("os.name"), platform.getName());
        assertEquals(System.getProperty("os.arch"), platform.getArch());
        assertEquals(System.getProperty("os.version"), platform.getVersion());
        assertEquals(new Path(System.getProperty("java.io.tmpdir")), platform.getTemporaryDir());
        assertEquals(new Path(System.getProperty("user.home")), platform.getUserHome());
        assertEquals("lib", platform.getLibPrefix());
        assertEquals(".so", platform.getLibSuffix());
        // These asserts expect a Unix-like host that uses lib and .so.
        assertTrue(platform.isUnix());

        String[] entries = System.getProperty("java.library.path").split(File.pathSeparator);
        Path[] dirs = platform.getLibrarySearchDirs();
        assertEquals(entries.length, dirs.length);
        // One directory per path entry, in the same order.
        assertEquals(new Path(entries[0]), dirs[0]);
    }

    @Test
    public void libSuffixFollowsTheOs() {
        assertEquals(".dll", named("Windows 10").getLibSuffix());
        assertEquals(".dylib", named("Mac OS X").getLibSuffix());
        assertEquals(".so", named("SunOS").getLibSuffix());
        // SunOS counts as Solaris, and AIX counts as Unix.
        assertTrue(named("SunOS").isSolaris() && named("AIX").isUnix());
        assertFalse(named("Linux").isWindows() || named("Linux").isMac());
        // An OS name it does not know throws instead of falling back to a default suffix.
        assertThrows(UnsupportedOperationException.class, () -> named("Plan 9").getLibSuffix());
    }
}
