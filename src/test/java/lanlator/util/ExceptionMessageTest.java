/*
 * Checks that exception messages are run through formatting only when arguments are given, and
 * that a cause passed in is kept.
 */
package lanlator.util;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

public class ExceptionMessageTest {
    @Test
    public void messageIsFormattedOnlyWithArguments() {
        IOException cause = new IOException();
        // With no arguments the text is used as it is, so a stray % is not read as a format
        // specifier.
        assertEquals("50% done", new CheckedException("50% done").getMessage());
        assertEquals("step 2 of 3", new CheckedException(cause, "step %d of %s", 2, "3").getMessage());
        assertEquals("100%", new UncheckedException("100%").getMessage());
        assertEquals("a: 1", new Path.PathAccessException("a: %d", 1).getMessage());
        assertEquals("b%", new UniversalFile.FileAccessException(cause, "b%").getMessage());
        // The cause comes back as the very same object.
        assertSame(cause, new UncheckedException(cause, "%s", "c").getCause());
    }
}
