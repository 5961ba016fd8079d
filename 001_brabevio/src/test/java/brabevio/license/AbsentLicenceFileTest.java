/*
 * Checks that prepare refuses with JKAuthFailedException when the licence path names a file that
 * doesn't exist, and that the message says it cannot be found.
 */
package brabevio.license;

import brabevio.MultipartBody;
import brabevio.engine.Environment;
import brabevio.support.common.FileUpload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Own class: a refusal sticks for the JVM. */
class AbsentLicenceFileTest {

    @Test
    void licencePathThatDoesNotExistIsRefused(@TempDir Path dir) {
        Environment env = new Environment();
        // The file is never created, so the path points at nothing.
        env.setLicenseFilePath(dir.resolve("none.lic").toString());
        JKAuthFailedException e = assertThrows(JKAuthFailedException.class,
                () -> new FileUpload(new MultipartBody().field("a", "b").request(), env).prepare());
        assertTrue(e.getMessage().contains("cannot be found"));
    }
}
