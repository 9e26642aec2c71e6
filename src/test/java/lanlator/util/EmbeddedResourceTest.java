/*
 * Checks how classpath resources are located, read, digested and copied into a directory. The copy
 * is rewritten only when its contents differ, and only into a target directory the code accepts.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmbeddedResourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsResourceWithOrWithoutLeadingSlash() throws IOException {
        EmbeddedResource resource = new EmbeddedResource("/embedded/hello.txt");
        assertEquals(new EmbeddedResource("embedded/hello.txt").getUrl(), resource.getUrl());
        // A leading slash is optional and repeated slashes collapse, so all three spellings
        // resolve to the same URL.
        assertEquals(resource.getUrl(), new EmbeddedResource("embedded///hello.txt").getUrl());
        try (InputStream is = resource.getInputStream()) {
            assertEquals("hello\n", new String(is.readAllBytes()));
        }
        // md5sum of "hello\n"
        assertEquals("b1946ac92492d2347c6235b4d2611184", resource.getMd5Checksum());
        // A missing resource fails at construction, not at first read.
        assertThrows(Path.PathAccessException.class, () -> new EmbeddedResource("/embedded/missing.txt"));
    }

    @Test
    public void extract() throws IOException {
        EmbeddedResource resource = new EmbeddedResource("embedded/hello.txt");
        Path dir = new Path(tmp.getRoot());

        Path file = resource.extract(dir);
        assertEquals(new Path(dir, "hello.txt"), file);
        assertEquals("hello\n", file.getStringContents());

        file.setLastModified(1000000L);
        assertEquals(file, resource.extract(dir));
        // When the existing copy already matches, extracting again returns the same path and
        // leaves the file untouched, so the timestamp set above survives.
        assertEquals(1000000L, file.lastModified());

        Files.writeString(file.toPath(), "other and longer content");
        resource.extract(dir);
        // Longer, different content is replaced, and nothing of the old text is left after
        // "hello\n".
        assertEquals("hello\n", file.getStringContents());

        Path.getOrCreateDirectory(dir + "/empty");
        assertEquals("hello\n", resource.extract(dir, "empty", false).getStringContents());
        Path.getOrCreateDirectory(dir + "/full/child");
        // A target directory that already holds a child makes this four-argument form throw, while
        // the empty directory above was accepted.
        assertThrows(Path.PathAccessException.class, () -> resource.extract(dir, "full", 16, true));
    }
}
