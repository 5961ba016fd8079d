/*
 * Renders each download view into a mock response and checks status, headers and body.
 * JKFileDownloadView sends a file with range support and answers a missing file with 404.
 * JKStreamDownloadView copies a stream, and the two zip views build a temporary archive in a set
 * repository, send it and delete it. The request and response are instance fields, and JUnit
 * creates a new instance per test method, so each test starts with fresh ones.
 */
package brabevio.support.spring;

import static org.junit.jupiter.api.Assertions.*;

import brabevio.JKException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class JKDownloadViewsTest {

	@TempDir
	Path dir;
	final MockHttpServletRequest req = new MockHttpServletRequest("GET", "/download");
	final MockHttpServletResponse res = new MockHttpServletResponse();

	/**
	 * Creates parent folders first, so nested paths such as in/a.dat can be written directly.
	 */
	private File write(Path path, String content) throws Exception {
		Files.createDirectories(path.getParent());
		return Files.writeString(path, content).toFile();
	}

	/** Reads the response body as a zip: entry name to content. */
	private Map<String, String> zipEntries() throws Exception {
		// A sorted map, so equality with Map.of ignores entry order; a directory entry such as
		// sub/ maps to an empty string.
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(res.getContentAsByteArray()))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;)
				entries.put(e.getName(), new String(zin.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	/**
	 * The views' temporary archives are recognised by the JKZIP prefix; none should remain after
	 * render.
	 */
	private String[] zipsIn(Path repo) {
		return repo.toFile().list((d, n) -> n.startsWith("JKZIP"));
	}

	@Test
	void fileViewSendsTheFile() throws Exception {
		File file = write(dir.resolve("data.bin"), "0123456789");

		// The second and third arguments give the download name and content type; the source file
		// is only read, not removed.
		new JKFileDownloadView(file, "report.txt", "text/plain").render(Map.of(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("attachment; filename=\"report.txt\";", res.getHeader("Content-Disposition"));
		assertEquals("10", res.getHeader("Content-Length"));
		assertEquals("0123456789", res.getContentAsString());
		assertTrue(file.exists());
	}

	@Test
	void fileViewAnswersARangeWithIfRangeWith206() throws Exception {
		File file = write(dir.resolve("data.bin"), "0123456789");
		// 1,700,000,000,000 ms is a whole second, so the RFC 1123 If-Range value, which has second
		// precision, matches the file time exactly and the range is honoured.
		assertTrue(file.setLastModified(1_700_000_000_000L));
		req.addHeader("Range", "bytes=2-5");
		req.addHeader("If-Range", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));

		new JKFileDownloadView(file).render(Map.of(), req, res);

		// The range 2-5 is inclusive: four bytes, 2345, out of a total of 10.
		assertEquals(206, res.getStatus());
		assertEquals("bytes 2-5/10", res.getHeader("Content-Range"));
		assertEquals("2345", res.getContentAsString());
	}

	@Test
	void fileViewAnswersAMissingFileWith404() throws Exception {
		new JKFileDownloadView(dir.resolve("gone.bin").toFile()).render(Map.of(), req, res);

		assertEquals(404, res.getStatus());
		assertEquals(0, res.getContentAsByteArray().length);
	}

	@Test
	void streamViewSendsTheStreamInline() throws Exception {
		byte[] data = "stream body".getBytes(StandardCharsets.UTF_8);

		// The last argument, true, gives an inline disposition; no Content-Length is sent for the
		// stream.
		new JKStreamDownloadView(new ByteArrayInputStream(data), "s.txt", "text/plain", true).render(Map.of(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("inline; filename=\"s.txt\";", res.getHeader("Content-Disposition"));
		assertNull(res.getHeader("Content-Length"));
		assertArrayEquals(data, res.getContentAsByteArray());

		JKStreamDownloadView unnamed = new JKStreamDownloadView(new ByteArrayInputStream(data));
		// A stream view without a file name is refused at render.
		assertThrows(JKException.class, () -> unnamed.render(Map.of(), req, new MockHttpServletResponse()));
	}

	@Test
	void filesToZipViewSendsTheEntriesAndRemovesTheTempZip() throws Exception {
		Path repo = Files.createDirectory(dir.resolve("zips"));
		File a = write(dir.resolve("in/a.dat"), "alpha");
		File b = write(dir.resolve("in/b.dat"), "beta");
		// Entry names are taken from the second list in order; the download name comes from the
		// first of them, with one.txt becoming one.zip.
		JKFilesToZipDownloadView view = new JKFilesToZipDownloadView(List.of(a, b), List.of("one.txt", "two.txt"), null);
		view.setTempZipRepositoryPath(repo.toString());

		view.render(Map.of(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("attachment; filename=\"one.zip\";", res.getHeader("Content-Disposition"));
		assertTrue(res.getContentType().startsWith("application/x-zip-compressed"));
		assertEquals(Map.of("one.txt", "alpha", "two.txt", "beta"), zipEntries());
		assertEquals(0, zipsIn(repo).length);
		assertTrue(a.exists() && b.exists());
	}

	@Test
	void directoryToZipViewSendsTheTreeAndRefusesAFile() throws Exception {
		Path repo = Files.createDirectory(dir.resolve("zips"));
		write(dir.resolve("docs/a.txt"), "alpha");
		write(dir.resolve("docs/sub/b.txt"), "beta");
		// The archive is named after the folder and keeps paths relative to it, with a separate
		// entry for the subfolder.
		JKDirectoryToZipDownloadView view = new JKDirectoryToZipDownloadView(dir.resolve("docs").toString());
		view.setTempZipRepositoryPath(repo.toString());

		view.render(Map.of(), req, res);

		assertEquals(200, res.getStatus());
		assertEquals("attachment; filename=\"docs.zip\";", res.getHeader("Content-Disposition"));
		assertEquals(Map.of("a.txt", "alpha", "sub/", "", "sub/b.txt", "beta"), zipEntries());
		assertEquals(0, zipsIn(repo).length);

		// A path to a plain file is refused.
		JKDirectoryToZipDownloadView notDir = new JKDirectoryToZipDownloadView(dir.resolve("docs/a.txt").toString());
		assertThrows(JKException.class, () -> notDir.render(Map.of(), req, new MockHttpServletResponse()));
	}
}
