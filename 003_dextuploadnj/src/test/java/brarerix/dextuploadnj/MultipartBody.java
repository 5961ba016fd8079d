package brarerix.dextuploadnj;

import org.springframework.mock.web.MockHttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds a multipart/form-data POST the way a browser sends it, and writes the evaluation licence
 * file the tests point the Environment (or the filter) at.
 */
public final class MultipartBody {

    /** Ten characters: the read-window regression sizes in FileUploadTest depend on it. */
    public static final String BOUNDARY = "NJboundary";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static String licence(Path dir) throws IOException {
        return Files.writeString(dir.resolve("dextuploadnj.lic"), "PID=BRARERIX\nSN=BRARERIX\n").toString();
    }

    public MultipartBody field(String name, String value) {
        return part("name=\"" + name + "\"", null, value.getBytes(StandardCharsets.UTF_8));
    }

    /** filenameParam is the raw parameter, e.g. {@code filename="a.txt"} or {@code filename*=UTF-8''...}. */
    public MultipartBody file(String name, String filenameParam, byte[] data) {
        return part("name=\"" + name + "\"; " + filenameParam, "application/octet-stream", data);
    }

    private MultipartBody part(String disposition, String type, byte[] data) {
        write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n");
        out.writeBytes(data);
        write("\r\n");
        return this;
    }

    private void write(String s) {
        out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    public MockHttpServletRequest request() {
        write("--" + BOUNDARY + "--\r\n");
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        request.setContent(out.toByteArray());
        return request;
    }
}
