/*
 * Tests DEXTUploadNJMultipartResolver against requests built by TestSupport, with an Environment
 * that uses a temp repository under the JUnit directory. setUp supplies the Environment before the
 * servlet context, which is the order the resolver must keep for the Environment to stay in use.
 * The tests check which requests count as multipart, read fields and files from the resolved
 * request, and count the parser's temp files before and after cleanupMultipart. A truncated body
 * has to surface as Spring's MultipartException.
 */
package brarerix.dextuploadnj.support.spring;

import static org.junit.jupiter.api.Assertions.*;

import brarerix.dextuploadnj.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

class DEXTUploadNJMultipartResolverTest {

	@TempDir
	Path dir;
	/**
	 * The parser's temp files are counted here to show when they exist and when cleanup removes
	 * them.
	 */
	Path temp;
	Environment env;
	DEXTUploadNJMultipartResolver resolver;

	@BeforeEach
	void setUp() throws Exception {
		temp = Files.createDirectory(dir.resolve("temp"));
		env = new Environment();
		env.setTempRepository(temp.toString());
		env.setLicenseFilePath(TestSupport.licence(dir));
		resolver = new DEXTUploadNJMultipartResolver();
		resolver.setEnvironment(env);
		// As the Spring context does after properties: the Environment given above is kept.
		resolver.setServletContext(new MockServletContext());
	}

	@Test
	void isMultipartOnlyForMultipartPost() {
		// A POST whose content type is multipart counts as multipart, while a GET with the same
		// body and a url-encoded POST do not.
		assertTrue(resolver.isMultipart(TestSupport.multipart(TestSupport.field("a", "b"))));
		MockHttpServletRequest get = TestSupport.multipart();
		get.setMethod("GET");
		assertFalse(resolver.isMultipart(get));
		MockHttpServletRequest form = new MockHttpServletRequest("POST", "/upload");
		form.setContentType("application/x-www-form-urlencoded");
		assertFalse(resolver.isMultipart(form));
	}

	@Test
	void resolvesParametersAndFilesAndCleansUp() throws Exception {
		// Two file parts are sent so one can be moved with transferTo and the other still read
		// afterwards.
		MultipartHttpServletRequest req = resolver.resolveMultipart(TestSupport.multipart(
				TestSupport.field("title", "hello"),
				TestSupport.file("upload", "a.txt", "alpha content"),
				TestSupport.file("kept", "b.txt", "beta")));

		assertEquals("hello", req.getParameter("title"));
		MultipartFile upload = req.getFile("upload");
		assertEquals("a.txt", upload.getOriginalFilename());
		assertEquals("upload", upload.getName());
		assertArrayEquals("alpha content".getBytes(StandardCharsets.UTF_8), upload.getBytes());
		try (InputStream in = upload.getInputStream()) {
			assertEquals("alpha content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		File dest = dir.resolve("saved.txt").toFile();
		// transferTo writes a copy at dest; the temp file count checked next shows the temp copies
		// are still there.
		upload.transferTo(dest);
		assertEquals("alpha content", Files.readString(dest.toPath()));
		assertEquals("beta", new String(req.getFile("kept").getBytes(), StandardCharsets.UTF_8));
		assertNotEquals(0, TestSupport.tempFiles(temp).length);

		// cleanupMultipart removes the temp files but leaves the file written by transferTo.
		resolver.cleanupMultipart(req);
		assertEquals(0, TestSupport.tempFiles(temp).length);
		assertTrue(dest.exists());
	}

	@Test
	void compactDropsAnEmptyFileField() throws Exception {
		// With compact on, a file field with an empty name and empty content is left out of the
		// resolved request.
		env.setCompact(true);
		MultipartHttpServletRequest req = resolver.resolveMultipart(TestSupport.multipart(
				TestSupport.file("empty", "", ""),
				TestSupport.file("upload", "a.txt", "alpha")));

		assertNull(req.getFile("empty"));
		assertNotNull(req.getFile("upload"));
		// Only the kept file has a temp file, so the dropped part never wrote one.
		assertEquals(1, TestSupport.tempFiles(temp).length);
		// Cleanup is still needed here so no temp file remains for the JUnit directory removal.
		resolver.cleanupMultipart(req);
	}

	@Test
	void malformedBodyBecomesMultipartException() {
		// The body stops inside the file part: no closing boundary ever arrives.
		MockHttpServletRequest req = TestSupport.post(TestSupport.field("title", "hello")
				+ "--" + TestSupport.BOUNDARY + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n\r\nalp");
		// The parser's failure on the truncated body reaches the caller as Spring's
		// MultipartException.
		assertThrows(MultipartException.class, () -> resolver.resolveMultipart(req));
	}
}
