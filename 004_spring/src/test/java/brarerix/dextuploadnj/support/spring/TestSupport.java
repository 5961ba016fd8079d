package brarerix.dextuploadnj.support.spring;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.mock.web.MockHttpServletRequest;

/** Builds multipart requests and writes the evaluation licence file for the tests. */
final class TestSupport {

	static final String BOUNDARY = "----NJTestBoundary7MA4YWxk";

	private TestSupport() {
	}

	/** Writes a licence file holding only the evaluation PID and SN lines; returns its path. */
	static String licence(Path dir) throws IOException {
		return Files.writeString(dir.resolve("license.txt"), "PID=BRARERIX\r\nSN=BRARERIX\r\n").toString();
	}

	static String field(String name, String value) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	static String file(String name, String filename, String content) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n";
	}

	/** A POST multipart/form-data request whose body is the given parts and the closing boundary. */
	static MockHttpServletRequest multipart(String... parts) {
		return post(String.join("", parts) + "--" + BOUNDARY + "--\r\n");
	}

	/** A POST multipart/form-data request with the body exactly as given. */
	static MockHttpServletRequest post(String body) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		req.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		req.setContent(body.getBytes(StandardCharsets.UTF_8));
		return req;
	}

	/** Names of the parser's temp files (DEXT*.DXT) left in a directory. */
	static String[] tempFiles(Path dir) {
		return dir.toFile().list((d, n) -> n.startsWith("DEXT") && n.endsWith(".DXT"));
	}
}
