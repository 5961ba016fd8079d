/*
 * Tests DEXTUploadNJSpringExtensionUploadFilter, which parses a multipart request before the chain
 * runs and hands the chain a wrapped request. setUp configures it through init parameters for the
 * licence file and temp repository, and tearDown destroys it. The main test checks inside a
 * servlet that the controller sees the files and that the resolver reuses the wrapper, then checks
 * that the temp file is gone once doFilter returns. Further tests check that cleanup also happens
 * when the chain throws and that non-multipart requests pass through untouched.
 */
package brarerix.dextuploadnj.support.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

class DEXTUploadNJSpringExtensionUploadFilterTest {

	@TempDir
	Path dir;
	Path temp;
	DEXTUploadNJSpringExtensionUploadFilter filter;

	@BeforeEach
	void setUp() throws Exception {
		temp = Files.createDirectory(dir.resolve("temp"));
		// The filter takes its settings from these init parameter names, as a servlet container
		// would pass them.
		MockFilterConfig config = new MockFilterConfig(new MockServletContext());
		config.addInitParameter("licenseFilePath", TestSupport.licence(dir));
		config.addInitParameter("tempRepository", temp.toString());
		filter = new DEXTUploadNJSpringExtensionUploadFilter();
		filter.init(config);
	}

	@AfterEach
	void tearDown() {
		filter.destroy();
	}

	@Test
	void controllerSeesFilesAndTempFilesAreGoneAfterTheChain() throws Exception {
		// A one-element array lets the anonymous servlet hand the temp file back to the test,
		// since a captured local must be effectively final.
		File[] seenTemp = new File[1];
		MockFilterChain chain = new MockFilterChain(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest rq, HttpServletResponse rs) {
				try {
					MultipartHttpServletRequest mreq = (MultipartHttpServletRequest) rq;
					// The resolver hands the filter's wrapper back unparsed.
					assertSame(mreq, new DEXTUploadNJMultipartResolver().resolveMultipart(mreq));
					assertEquals("hello", mreq.getParameter("title"));
					MultipartFile upload = mreq.getFile("upload");
					assertEquals("a.txt", upload.getOriginalFilename());
					assertEquals("alpha content", new String(upload.getBytes(), StandardCharsets.UTF_8));
					// The temp file is kept so the test can check, after the chain, where it was
					// and that it was deleted.
					seenTemp[0] = ((DEXTUploadNJMultipartFile) upload).getTempFile();
					assertTrue(seenTemp[0].exists());
				} catch (Exception e) {
					// service cannot throw checked exceptions, so failures are wrapped in an
					// AssertionError, which passes out through doFilter and fails the test.
					throw new AssertionError(e);
				}
			}
		});
		MockHttpServletRequest req = TestSupport.multipart(
				TestSupport.field("title", "hello"), TestSupport.file("upload", "a.txt", "alpha content"));

		filter.doFilter(req, new MockHttpServletResponse(), chain);

		assertInstanceOf(DEXTUploadNJMultipartHttpServletRequest.class, chain.getRequest());
		// The temp file was created in the configured temp repository; canonical paths are
		// compared so symbolic links do not affect the result.
		assertEquals(temp.toFile().getCanonicalFile(), seenTemp[0].getParentFile().getCanonicalFile());
		assertFalse(seenTemp[0].exists());
		assertEquals(0, TestSupport.tempFiles(temp).length);
		// The filter leaves no result attribute on the original request after the chain.
		assertNull(req.getAttribute("DEXTUploadNJExtensionFileUploadResult"));
	}

	@Test
	void tempFilesAreGoneWhenTheChainThrows() throws Exception {
		MockHttpServletRequest req = TestSupport.multipart(TestSupport.file("upload", "a.txt", "alpha content"));

		// The chain throws right away; the filter must still delete the temp files before the
		// exception reaches the caller.
		assertThrows(IllegalStateException.class, () -> filter.doFilter(req, new MockHttpServletResponse(),
				(rq, rs) -> { throw new IllegalStateException("controller failed"); }));

		assertEquals(0, TestSupport.tempFiles(temp).length);
	}

	@Test
	void otherRequestsPassUnwrapped() throws Exception {
		// A GET has no multipart body, so the chain must receive the very same request object.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/page");
		MockFilterChain chain = new MockFilterChain();

		filter.doFilter(req, new MockHttpServletResponse(), chain);

		assertSame(req, chain.getRequest());
	}
}
