/*
 * Checks that giving the Environment a licence path to a file that does not exist makes prepare
 * fail with an authentication exception whose message says the file cannot be found.
 */
package brarerix.dextuploadnj;

import brarerix.dextuploadnj.support.common.FileUpload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own JVM: the refusal sticks for the JVM. */
class MissingLicenceFileTest {

    @TempDir
    Path dir;

    @Test
    void licencePathThatDoesNotExistIsRefused() {
        Environment env = new Environment();
        env.setLicenseFilePath(dir.resolve("none.lic").toString());
        // The constructor returns normally here, so the missing file is reported only when prepare
        // runs.
        FileUpload upload = new FileUpload(new MultipartBody().field("a", "b").request(), env);
        assertTrue(assertThrows(DEXTUploadNJAuthenticateFailedException.class, upload::prepare)
                .getMessage().contains("cannot be found"));
    }
}
