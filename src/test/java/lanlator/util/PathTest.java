/*
 * Checks path handling and file operations. Paths are normalized to canonical absolute form.
 * Directories are created on demand. Listing, reading, MD5 digests, deletion and copying throw a
 * path exception on a missing or wrong-kind target instead of returning null or false. Results are
 * compared with the system md5sum tool, and symbolic links are followed when copying but not when
 * deleting. The write and md5sum helpers here are reused by other tests.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent directories first, so nested test files can be written in one
     * call.
     */
    static Path write(Path file, String text) throws IOException {
        Path.getOrCreateParentDir(file.getPath());
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Runs the system md5sum and keeps the first space-separated field, giving a digest made
     * independently of the code under test.
     */
    static String md5sum(File file) throws IOException {
        Process md5sum = new ProcessBuilder("md5sum", file.getPath()).start();
        return new String(md5sum.getInputStream().readAllBytes()).split(" ")[0];
    }

    @Test
    public void pathsAreCanonicalAndAbsolute() throws IOException {
        String root = tmp.getRoot().getCanonicalPath();
        String home = Platform.getInstance().getUserHome().getPath();
        // Surrounding spaces are trimmed, backslashes become slashes, repeated slashes collapse
        // and a trailing slash is dropped.
        assertEquals(root + "/a/b", new Path(" " + root + "\\/a//b/ ").getPath());
        // "." is removed and "c/.." cancels out, leaving root/a/b.
        assertEquals(root + "/a/b", new Path(root + "///a/./c/../b").getPath());
        assertEquals(root + "/a/b", new Path(root, "a\\\\b").getPath());
        assertEquals(root + "/a/b", new Path(root + "\\a\\b").getPath());
        // A drive root keeps its slash instead of losing it as a trailing slash.
        assertEquals("C:/", Path.fixPath("C:\\"));
        assertEquals(root + "/a/b", new Path(new Path(root), "a/b/").getPath());
        assertEquals(root + "/a/b", new Path(new File(root), "a//b").getPath());
        assertEquals(root + "/a", new Path(new File(root + "/a/")).getPath());
        assertEquals(home + "/x", new Path("~/x").getPath());
        // A leading ~ means the user's home, even when a parent is given.
        assertEquals(home + "/x", new Path(root, "~/x").getPath());
        // An absolute child replaces the parent entirely.
        assertEquals(root, new Path("/elsewhere", root).getPath());
        // A relative path is resolved against the working directory.
        assertEquals(new File("rel").getCanonicalPath(), new Path("rel").getPath());

        Path a = new Path(root, "a");
        Path c = new Path(root, "a/b/c");
        assertEquals("b/c", a.getRelativeTo(c));
        // The path runs from the receiver to the argument, so going from a/b/c up to a takes two
        // ".." steps.
        assertEquals("../..", c.getRelativeTo(a));
        Path parent = c.getParentFile();
        Path absolute = parent.getAbsoluteFile();
        assertEquals(new Path(root, "a/b"), absolute.getCanonicalFile());
        // The root has no parent and gives null.
        assertNull(new Path("/").getParentFile());
    }

    @Test
    public void getOrCreateDirectory() throws IOException {
        String dir = tmp.getRoot() + "/x/y";
        Path created = Path.getOrCreateDirectory(dir);
        assertTrue(created.isDirectory());
        // Calling again on an existing directory returns an equal path instead of failing.
        assertEquals(created, Path.getOrCreateDirectory(dir));

        Path parent = Path.getOrCreateParentDir(tmp.getRoot() + "/p/q/file.txt");
        assertTrue(parent.isDirectory());
        assertEquals(new Path(tmp.getRoot(), "p/q"), parent);

        File file = tmp.newFile("f");
        assertThrows(IllegalArgumentException.class, () -> Path.getOrCreateDirectory(file.getPath()));
        // An existing regular file where a directory is needed is refused, both directly and as
        // the parent of a path.
        assertThrows(IllegalArgumentException.class, () -> Path.getOrCreateParentDir(file + "/g"));
    }

    @Test
    public void listFiles() throws IOException {
        Path dir = new Path(tmp.getRoot());
        Path txt = write(new Path(dir, "a.txt"), "a");
        write(new Path(dir, "b.log"), "b");

        assertEquals(2, dir.listFiles().length);
        assertArrayEquals(new Path[] {txt}, dir.listFiles((d, name) -> name.endsWith(".txt")));
        assertThrows(Path.PathAccessException.class, () -> txt.listFiles());
        assertThrows(Path.PathAccessException.class, () -> txt.listFiles((d, name) -> true));
        // Listing a file or a missing path throws instead of returning null.
        assertThrows(Path.PathAccessException.class, () -> new Path(dir, "missing").listFiles());
    }

    @Test
    public void readsContentsAndMd5Checksum() throws IOException {
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            // The values wrap around the byte range, so i=37 gives 259, stored as 3, and the data
            // is not a simple run.
            bytes[i] = (byte) (i * 7);
        }
        Path file = new Path(tmp.newFile("data.bin"));
        Files.write(file.toPath(), bytes);

        String expected = md5sum(file);
        assertEquals(expected, file.getMd5Checksum());
        assertEquals(expected, file.getMd5Checksum(1));
        // A numeric argument of 1 or 7 must give the same digest as the no-argument form.
        assertEquals(expected, file.getMd5Checksum(7));
        try (java.io.InputStream is = file.getInputStream()) {
            assertArrayEquals(bytes, is.readAllBytes());
        }
        // é round-trips, so text is written and read with the same multibyte encoding.
        assertEquals("héllo\n", write(new Path(tmp.getRoot(), "t.txt"), "héllo\n").getStringContents());
        assertThrows(Path.PathAccessException.class, () -> new Path(tmp.getRoot(), "missing").getMd5Checksum());
    }

    @Test
    public void delete() throws IOException {
        Path dir = new Path(tmp.newFolder("d"));
        Path file = write(new Path(dir, "sub/f"), "f");
        Path sub = file.getParentFile();

        assertThrows(Path.PathAccessException.class, () -> dir.delete());
        // A non-empty directory is not deleted without the recursive flag.
        assertThrows(Path.PathAccessException.class, () -> dir.delete(false));
        assertTrue(file.delete());
        assertFalse(file.exists());
        assertThrows(Path.PathAccessException.class, () -> file.delete());
        // Deleting something already gone throws, even with the recursive flag.
        assertThrows(Path.PathAccessException.class, () -> file.delete(true));
        assertTrue(sub.delete());

        write(new Path(dir, "sub/deeper/g"), "g");
        Path outside = write(new Path(tmp.getRoot(), "outside/keep"), "keep");
        Files.createSymbolicLink(new File(dir, "link").toPath(), outside.getParentFile().toPath());
        dir.delete(true);
        assertFalse(dir.exists());
        // The recursive delete removes the link itself without following it, so the linked
        // directory outside survives.
        assertTrue(outside.exists());
    }

    @Test
    public void copy() throws IOException {
        Path src = new Path(tmp.newFolder("src"));
        Path a = write(new Path(src, "a.txt"), "a");
        write(new Path(src, "sub/b.txt"), "b");
        Path dst = new Path(tmp.getRoot(), "dst");

        src.copy(dst, false);
        assertEquals("a", new Path(dst, "a.txt").getStringContents());
        assertEquals("b", new Path(dst, "sub/b.txt").getStringContents());
        // The directory's contents go straight into dst, not into a nested dst/src.
        assertFalse(new Path(dst, "src").exists());

        write(a, "A");
        assertThrows(Path.PathAccessException.class, () -> src.copy(dst, false));
        src.copy(dst, true);
        assertEquals("A", new Path(dst, "a.txt").getStringContents());

        a.copy(new Path(tmp.getRoot(), "one"), false);
        // A file copied to a missing path ends up inside a new directory of that name.
        assertEquals("A", new Path(tmp.getRoot(), "one/a.txt").getStringContents());
        assertThrows(Path.PathAccessException.class, () -> src.copy(a, true));
        assertThrows(Path.PathAccessException.class, () -> a.copy(src, true));
        // Copying a directory onto a file, or a file onto a directory, fails and leaves the source
        // intact.
        assertEquals("A", a.getStringContents());

        Path outside = write(new Path(tmp.getRoot(), "outside/c.txt"), "c");
        Files.createSymbolicLink(new File(src, "link").toPath(), outside.getParentFile().toPath());
        src.copy(dst, true);
        // The link is followed, so the target's files are copied as real content.
        assertEquals("c", new Path(dst, "link/c.txt").getStringContents());
        assertThrows(Path.PathAccessException.class, () -> new Path(src, "missing").copy(dst, true));
    }
}
