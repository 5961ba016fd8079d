/*
 * Checks that Diagnostics writes print output at once, and that add lines are gathered only
 * between start and flush and then written as one line. Each line carries a PID and a thread-id
 * prefix.
 */
package brabevio;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class DiagnosticsTest {

    @Test
    void printsPrefixedLinesAndThreadBuffersToTheChosenStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to an in-memory stream so the written lines can be read back.
        Diagnostics.setOutput(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Diagnostics.print("size=%d", 5);
            // Added before start, so it must not appear in the two expected lines.
            Diagnostics.add("dropped before start");
            Diagnostics.start();
            Diagnostics.add("a%s", "b");
            Diagnostics.add("c");
            // The two adds written since start come out as the single line "abc".
            Diagnostics.flush();
            Diagnostics.add("dropped after flush");
            Diagnostics.flush();
        } finally {
            // Restored in finally so that later tests print to the console again.
            Diagnostics.setOutput(System.out);
        }
        String[] lines = out.toString(StandardCharsets.UTF_8).split(System.lineSeparator());
        assertEquals(2, lines.length);
        String prefix = "\\[JK: PID\\(.+\\) TH\\(" + Thread.currentThread().getId() + "\\)\\] ";
        assertTrue(lines[0].matches(prefix + "size=5"), lines[0]);
        assertTrue(lines[1].matches(prefix + "abc"), lines[1]);
    }
}
