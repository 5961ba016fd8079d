/*
 * Tests the four Spring download views by rendering each into a MockHttpServletResponse and
 * checking the status, the headers and the body. The file and stream views send one item, and the
 * two zip views build a temp zip in a repository set by setTempZipRepositoryPath, send it and
 * remove it. zipEntries reads the response back as a zip, and zipsIn lists the leftover temp zips.
 * Each test also renders a view that lacks what it needs and expects DEXTUploadNJException.
 */
package brarerix.dextuploadnj.support.spring;

import static org.junit.jupiter.api.Assertions.*;

import brarerix.dextuploadnj.DEXTUploadNJException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class DEXTUploadNJDownloadViewsTest {

	@TempDir
	Path dir;
	/**
	 * With JUnit's default lifecycle of one instance per test method, each test starts with a new
	 * request and response.
	 */
	final MockHttpServletRequest req = new MockHttpServletRequest("GET", "/download");
	final MockHttpServletResponse res = new MockHttpServletResponse();

	private File write(Path path, String content) throws Exception {
		Files.createDirectories(path.getParent());
		// Creates the parent folders first so nested paths such as in/a.dat and docs/sub/b.txt can
		// be written in one call.
		return Files.writeString(path, content).toFile();
	}

	/** Reads the response body as a zip: entry name to content. */
	private Map<String, String> zipEntries() throws Exception {
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(res.getContentAsByteArray()))) {
			// readAllBytes reads only the current entry, so each map value is that entry's
			// content, and a directory entry gets an empty string.
			for (ZipEntry e; (e = zin.getNextEntry()) != null;)
				entries.put(e.getName(), new String(zin.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	private String[] zipsIn(Path repo) {
		// Temp zips in the repository are recognised by the NJZIP prefix.
		return repo.toFile().list((d, n) -> n.startsWith("NJZIP"));
	}

	@Test
	void fileViewSendsTheFileAndRefusesANullFile() throws Exception {
		File file = write(dir.resolve("data.bin"), "0123456789");

		// No name is set on the empty model map; the view takes the file, download name and
		// content type from its constructor.
		new DEXTUploadNJFileDownloadView(file, "report.txt", "text/plain").render(Collections.emptyMap(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("attachment; filename=\"report.txt\";", res.getHeader("Content-Disposition"));
		// Content-Length is the file size, 10 bytes for the ten digits written above.
		assertEquals("10", res.getHeader("Content-Length"));
		assertEquals("0123456789", res.getContentAsString());
		// The source file is left in place after it is sent.
		assertTrue(file.exists());

		DEXTUploadNJFileDownloadView empty = new DEXTUploadNJFileDownloadView();
		// The no-argument view has no file, so rendering it must fail, and a new response is used
		// to keep the first test's output apart.
		assertThrows(DEXTUploadNJException.class, () -> empty.render(Collections.emptyMap(), req, new MockHttpServletResponse()));
	}

	@Test
	void streamViewSendsTheStreamInlineAndNeedsAName() throws Exception {
		byte[] data = "stream body".getBytes(StandardCharsets.UTF_8);

		// The final true makes the view send the stream inline, as the Content-Disposition
		// assertion shows.
		new DEXTUploadNJStreamDownloadView(new ByteArrayInputStream(data), "s.txt", "text/plain", true)
				.render(Collections.emptyMap(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("inline; filename=\"s.txt\";", res.getHeader("Content-Disposition"));
		// A stream's length is not known before it is read, so no Content-Length header is set.
		assertNull(res.getHeader("Content-Length"));
		assertArrayEquals(data, res.getContentAsByteArray());

		// Only a stream is given, with no download name, so render refuses it.
		DEXTUploadNJStreamDownloadView unnamed = new DEXTUploadNJStreamDownloadView(new ByteArrayInputStream(data));
		assertThrows(DEXTUploadNJException.class, () -> unnamed.render(Collections.emptyMap(), req, new MockHttpServletResponse()));
	}

	@Test
	void filesToZipViewSendsTheEntriesAndRemovesTheTempZip() throws Exception {
		Path repo = Files.createDirectory(dir.resolve("zips"));
		File a = write(dir.resolve("in/a.dat"), "alpha");
		File b = write(dir.resolve("in/b.dat"), "beta");
		DEXTUploadNJFilesToZipDownloadView view = new DEXTUploadNJFilesToZipDownloadView(
				List.of(a, b), List.of("one.txt", "two.txt"), null);
		view.setTempZipRepositoryPath(repo.toString());

		view.render(Collections.emptyMap(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("attachment; filename=\"one.zip\";", res.getHeader("Content-Disposition"));
		assertTrue(res.getContentType().startsWith("application/x-zip-compressed"));
		// The entry names come from the name list, not from the source files a.dat and b.dat.
		assertEquals(Map.of("one.txt", "alpha", "two.txt", "beta"), zipEntries());
		// The temp zip is deleted after it is sent, while the source files stay.
		assertEquals(0, zipsIn(repo).length);
		assertTrue(a.exists() && b.exists());

		// An empty file list has nothing to zip, so render refuses it.
		DEXTUploadNJFilesToZipDownloadView none = new DEXTUploadNJFilesToZipDownloadView(List.of());
		assertThrows(DEXTUploadNJException.class, () -> none.render(Collections.emptyMap(), req, new MockHttpServletResponse()));
	}

	@Test
	void directoryToZipViewSendsTheTreeAndRefusesAFile() throws Exception {
		Path repo = Files.createDirectory(dir.resolve("zips"));
		write(dir.resolve("docs/a.txt"), "alpha");
		write(dir.resolve("docs/sub/b.txt"), "beta");
		// The zip is named after the folder, docs.zip, and entry paths are relative to it,
		// including an empty "sub/" entry for the subfolder.
		DEXTUploadNJDirectoryToZipDownloadView view = new DEXTUploadNJDirectoryToZipDownloadView(dir.resolve("docs").toString());
		view.setTempZipRepositoryPath(repo.toString());

		view.render(Collections.emptyMap(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("attachment; filename=\"docs.zip\";", res.getHeader("Content-Disposition"));
		assertEquals(Map.of("a.txt", "alpha", "sub/", "", "sub/b.txt", "beta"), zipEntries());
		assertEquals(0, zipsIn(repo).length);

		// The path is a regular file, not a folder, so this view refuses it.
		DEXTUploadNJDirectoryToZipDownloadView notDir = new DEXTUploadNJDirectoryToZipDownloadView(dir.resolve("docs/a.txt").toString());
		assertThrows(DEXTUploadNJException.class, () -> notDir.render(Collections.emptyMap(), req, new MockHttpServletResponse()));
	}
}
