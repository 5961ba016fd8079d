/*
 * Checks that an upload prepared with the evaluation licence from MultipartBody.licence reads its
 * form field. Afterward the licence file must hold four lines: the two original lines, then an OTP
 * line and an AUTHKEY line of word characters.
 */
package brabevio.license;

import brabevio.MultipartBody;
import brabevio.engine.Environment;
import brabevio.support.common.FileUpload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EvaluationLicenceTest {

    @Test
    void evaluationLicenceFilePassesAndIsRewritten(@TempDir Path dir) throws IOException {
        Environment env = new Environment();
        env.setLicenseFilePath(MultipartBody.licence(dir));
        // Keeps the upload's temp files inside this test's directory.
        env.setTempRepository(dir.toString());
        try (FileUpload upload = new FileUpload(new MultipartBody().field("a", "b").request(), env)) {
            upload.prepare();
            assertEquals("b", upload.getFormItemValue("a"));
        }
        // Read after the try block, once the upload is closed.
        List<String> lines = Files.readAllLines(dir.resolve("brabevio.lic"));
        assertEquals(4, lines.size());
        assertEquals(List.of("PID=DEXT", "SN=DEXT"), lines.subList(0, 2));
        assertTrue(lines.get(2).matches("OTP=\\w+"), lines.get(2));
        assertTrue(lines.get(3).matches("AUTHKEY=\\w+"), lines.get(3));
    }
}
