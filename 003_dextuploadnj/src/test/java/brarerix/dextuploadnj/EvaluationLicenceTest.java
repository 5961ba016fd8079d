/*
 * Checks that a licence file holding only PID and SN lines lets a FileUpload parse a one-field
 * form, and that the same file is afterwards found rewritten with OTP and AUTHKEY lines added
 * beside the original two.
 */
package brarerix.dextuploadnj;

import brarerix.dextuploadnj.support.common.FileUpload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own JVM: the licence result is static. */
class EvaluationLicenceTest {

    @TempDir
    Path dir;

    @Test
    void evaluationLicenceFilePassesAndIsRewrittenWithItsKeys() throws IOException {
        String licence = MultipartBody.licence(dir);
        Environment env = new Environment();
        env.setLicenseFilePath(licence);
        // The try block closes the upload before the file is read back, so the rewritten contents
        // are checked only after the upload is finished.
        try (FileUpload upload = new FileUpload(new MultipartBody().field("a", "b").request(), env)) {
            upload.prepare();
            assertEquals("b", upload.getFormItemValue("a"));
        }
        List<String> lines = Files.readAllLines(Path.of(licence));
        assertTrue(lines.contains("PID=BRARERIX") && lines.contains("SN=BRARERIX"), lines::toString);
        // OTP and AUTHKEY each have to be a whole line with a non-empty value that has no
        // whitespace; their values are not checked.
        assertTrue(lines.stream().anyMatch(l -> l.matches("OTP=\\S+")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.matches("AUTHKEY=\\S+")), lines::toString);
    }
}
