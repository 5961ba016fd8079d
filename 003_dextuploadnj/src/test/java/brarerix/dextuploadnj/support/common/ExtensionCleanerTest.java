/*
 * Checks that ExtensionFileUploadFilter, with enableCleaner set, starts an ExtensionCleaner
 * thread. The thread removes DEXT*.DXT data files and their .EXTENSION status files once they are
 * older than timeAgo hours, and destroy ends the thread. Files are given backdated modification
 * times, and the test polls until the cleaner's first pass has run.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.MultipartBody;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own JVM, so the only cleaner thread alive is the one this filter starts. */
class ExtensionCleanerTest {

    @TempDir
    Path dir;

    /**
     * Backdates the modification time by whole hours, so the test need not wait for real ageing;
     * the assert fails if the file system refuses the change.
     */
    private File file(Path temp, String name, long hoursAgo) throws Exception {
        File f = Files.writeString(temp.resolve(name), "x").toFile();
        assertTrue(f.setLastModified(System.currentTimeMillis() - hoursAgo * 3_600_000L));
        return f;
    }

    @Test
    void filterStartsACleanerThatDeletesStaleTempFilesAndDestroyStopsIt() throws Exception {
        Path temp = Files.createDirectories(dir.resolve("temp"));
        // The three-hour-old pair is past the two-hour limit, the one-hour-old pair is not, and
        // other.txt is old but has a name outside the DEXT pattern.
        file(temp, "DEXT1.DXT", 3);
        file(temp, "DEXT1.DXT.EXTENSION", 3);
        file(temp, "DEXT2.DXT", 1);
        file(temp, "DEXT2.DXT.EXTENSION", 1);
        file(temp, "other.txt", 3);
        // A directory with a DEXT name and an epoch timestamp checks that the cleaner leaves
        // directories alone.
        assertTrue(Files.createDirectory(temp.resolve("DEXT3.DXT")).toFile().setLastModified(0));

        MockFilterConfig config = new MockFilterConfig(new MockServletContext(), "upload");
        config.addInitParameter("licenseFilePath", MultipartBody.licence(dir));
        config.addInitParameter("tempRepository", temp.toString());
        config.addInitParameter("enableCleaner", "true");
        config.addInitParameter("timeAgo", "2");
        ExtensionFileUploadFilter filter = new ExtensionFileUploadFilter();
        filter.init(config);

        // The cleaner is found by its type among all live threads, which is how the test reaches
        // the thread the filter started.
        ExtensionCleaner cleaner = (ExtensionCleaner) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof ExtensionCleaner).findFirst().orElseThrow();
        assertTrue(cleaner.isAlive());
        // The cleaner wakes once a minute (a fixed constant): wait for its first pass.
        for (int i = 0; i < 150 && Files.exists(temp.resolve("DEXT1.DXT.EXTENSION")); i++) {
            Thread.sleep(500);
        }
        // Only the stale DEXT1 pair has gone; the younger pair, the directory and the non-matching
        // file remain.
        assertEquals(List.of("DEXT2.DXT", "DEXT2.DXT.EXTENSION", "DEXT3.DXT", "other.txt"),
                Arrays.stream(temp.toFile().list()).sorted().toList());

        filter.destroy();
        // destroy must make the thread exit; join waits up to 5 s before the liveness check.
        cleaner.join(5_000);
        assertFalse(cleaner.isAlive());
    }
}
