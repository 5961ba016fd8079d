/*
 * Checks that an upload made with a blank Environment is refused for having no licence string. It
 * then checks that a later upload with a valid licence file is still refused in the same JVM.
 */
package brarerix.dextuploadnj;

import brarerix.dextuploadnj.support.common.FileUpload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own JVM: the refusal sticks for the JVM. */
class NoLicenceSettingTest {

    @TempDir
    Path dir;

    @Test
    void uploadWithoutAnyLicenceSettingIsRefusedAndStaysRefused() throws IOException {
        FileUpload upload = new FileUpload(new MultipartBody().field("a", "b").request(), new Environment());
        assertTrue(assertThrows(DEXTUploadNJAuthenticateFailedException.class, upload::prepare)
                .getMessage().contains("license string is not set"));

        // The Environment here is built the same way EvaluationLicenceTest builds one that passes.
        // Its refusal therefore comes from the first failure, not from this setting.
        Environment licensed = new Environment();
        licensed.setLicenseFilePath(MultipartBody.licence(dir));
        FileUpload again = new FileUpload(new MultipartBody().field("a", "b").request(), licensed);
        assertThrows(DEXTUploadNJAuthenticateFailedException.class, again::prepare);
    }
}
