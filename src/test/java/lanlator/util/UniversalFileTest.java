/*
 * Checks a file type that follows the same rules as the path tests: normalized canonical paths,
 * directory creation on demand, listing, reading, MD5 digests, copying and deletion, with failures
 * reported as a file access exception. It also covers a bulk factory that turns strings into files
 * in order, and directory creation from a File or an existing instance. Digests are checked
 * against the md5sum helper in PathTest, which takes a File, so instances are passed to it
 * directly.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniversalFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent with the overload that takes a file object before writing.
     */
    static UniversalFile write(UniversalFile file, String text) throws IOException {
        UniversalFile.getOrCreateDirectory(file.getParentFile());
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void pathsAndGetFiles() throws IOException {
        String root = tmp.getRoot().getCanonicalPath();
        String home = Platform.getInstance().getUserHome().getPath();
        // Trims spaces, turns backslashes into slashes and collapses repeated slashes, as in
        // PathTest.
        assertEquals(root + "/a/b", new UniversalFile(" " + root + "\\/a//b/ ").getPath());
        assertEquals(root + "/a/b", new UniversalFile(new UniversalFile(root), "a/./b").getPath());
        assertEquals(root + "/a/b", new UniversalFile(new File(root), "a\\\\b").getPath());
        assertEquals(root + "/a/b", new UniversalFile(root + "\\a\\b").getPath());
        assertEquals("C:/", UniversalFile.fixPath("C:\\"));
        assertNull(new UniversalFile("/").getParentFile());
        // A leading ~ replaces the given parent with the user's home.
        assertEquals(home + "/x", new UniversalFile(root, "~/x").getPath());
        // An absolute child replaces the parent entirely.
        assertEquals(root, new UniversalFile("/elsewhere", root).getPath());

        UniversalFile a = new UniversalFile(root, "a");
        UniversalFile c = new UniversalFile(root, "a/b/c");
        assertEquals("b/c", a.getRelativeTo(c));
        assertEquals("../..", c.getRelativeTo(a));
        // Going up with getParentFile and converting to absolute and canonical form keeps the same
        // normalized path.
        assertEquals(new UniversalFile(root, "a/b"), c.getParentFile().getAbsoluteFile().getCanonicalFile());

        // Each string becomes one file, in the order given.
        assertArrayEquals(new UniversalFile[] {a, c}, UniversalFile.getFiles(root + "/a", root + "/a/b/c"));
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> UniversalFile.getFiles("a", null));
        // A null entry is refused, and the message gives its position, here 1.
        assertEquals("Null path at index 1", ex.getMessage());
    }

    @Test
    public void directoriesAndListing() throws IOException {
        UniversalFile dir = UniversalFile.getOrCreateDirectory(tmp.getRoot() + "/x/y");
        assertTrue(dir.isDirectory());
        // The File overload for the same directory returns an equal object.
        assertEquals(dir, UniversalFile.getOrCreateDirectory(new File(tmp.getRoot(), "x/y")));

        UniversalFile txt = write(new UniversalFile(dir, "a.txt"), "a");
        write(new UniversalFile(dir, "b.log"), "b");
        assertEquals(2, dir.listFiles().length);
        assertArrayEquals(new UniversalFile[] {txt}, dir.listFiles((d, name) -> name.endsWith(".txt")));
        assertThrows(UniversalFile.FileAccessException.class, () -> txt.listFiles());
        assertThrows(UniversalFile.FileAccessException.class, () -> txt.listFiles((d, name) -> true));
        assertThrows(UniversalFile.FileAccessException.class, () -> new UniversalFile(dir, "missing").listFiles());
        // An existing regular file cannot be turned into a directory.
        assertThrows(IllegalArgumentException.class, () -> UniversalFile.getOrCreateDirectory(txt));
    }

    @Test
    public void readsContentsAndMd5Checksum() throws IOException {
        // The text is repeated 1000 times to make a file several kilobytes long, with multibyte
        // characters throughout.
        UniversalFile file = write(new UniversalFile(tmp.getRoot(), "t.txt"), "héllo\n".repeat(1000));
        String expected = PathTest.md5sum(file);
        assertEquals(expected, file.getMd5Checksum());
        // An argument of 3 must not change the digest.
        assertEquals(expected, file.getMd5Checksum(3));
        assertEquals("héllo\n".repeat(1000), file.getContentString());
        assertThrows(UniversalFile.FileAccessException.class, () -> new UniversalFile(tmp.getRoot(), "missing").getMd5Checksum());
    }

    @Test
    public void deleteAndCopy() throws IOException {
        UniversalFile src = new UniversalFile(tmp.newFolder("src"));
        UniversalFile a = write(new UniversalFile(src, "a.txt"), "a");
        write(new UniversalFile(src, "sub/b.txt"), "b");
        UniversalFile dst = new UniversalFile(tmp.getRoot(), "dst");

        src.copy(dst, false);
        assertEquals("a", new UniversalFile(dst, "a.txt").getContentString());
        assertEquals("b", new UniversalFile(dst, "sub/b.txt").getContentString());
        // A second copy without the overwrite flag fails even though nothing has changed, so an
        // existing target is refused whatever its contents.
        assertThrows(UniversalFile.FileAccessException.class, () -> src.copy(dst, false));
        write(a, "A");
        src.copy(dst, true);
        assertEquals("A", new UniversalFile(dst, "a.txt").getContentString());
        assertThrows(UniversalFile.FileAccessException.class, () -> src.copy(a, true));
        assertThrows(UniversalFile.FileAccessException.class, () -> a.copy(src, true));
        // Copying a directory onto a file, or a file onto a directory, fails and leaves the source
        // unchanged.
        assertEquals("A", a.getContentString());
        UniversalFile outside = write(new UniversalFile(tmp.getRoot(), "outside/c.txt"), "c");
        Files.createSymbolicLink(new File(src, "link").toPath(), outside.getParentFile().toPath());
        src.copy(dst, true);
        // The link in src is followed, so its target's file arrives in dst as a real copy.
        assertEquals("c", new UniversalFile(dst, "link/c.txt").getContentString());
        assertThrows(UniversalFile.FileAccessException.class, () -> new UniversalFile(src, "missing").copy(dst, true));

        // A non-empty directory needs the recursive flag.
        assertThrows(UniversalFile.FileAccessException.class, () -> dst.delete());
        assertTrue(new UniversalFile(dst, "a.txt").delete());
        // Deleting a file that is already gone throws, even with the recursive flag.
        assertThrows(UniversalFile.FileAccessException.class, () -> new UniversalFile(dst, "a.txt").delete(true));
        dst.delete(true);
        assertFalse(dst.exists());
        src.delete(true);
        // Deleting src recursively removes its link but not the linked directory outside.
        assertTrue(outside.exists());
    }
}
