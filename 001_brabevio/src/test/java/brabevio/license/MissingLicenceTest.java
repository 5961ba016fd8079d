/*
 * Checks that prepare refuses when no licence path is set. A valid licence set afterward on the
 * same Environment is still refused.
 */
package brabevio.license;

import brabevio.MultipartBody;
import brabevio.engine.Environment;
import brabevio.support.common.FileUpload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Own class: a refusal sticks for the JVM. */
class MissingLicenceTest {

    @Test
    void noLicenceSettingIsRefusedForTheRestOfTheJvm(@TempDir Path dir) throws IOException {
        Environment env = new Environment();
        assertThrows(JKAuthFailedException.class,
                () -> new FileUpload(new MultipartBody().field("a", "b").request(), env).prepare());
        // The licence file is valid here, yet the next prepare is expected to fail as well.
        env.setLicenseFilePath(MultipartBody.licence(dir));
        assertThrows(JKAuthFailedException.class,
                () -> new FileUpload(new MultipartBody().field("a", "b").request(), env).prepare());
    }
}
