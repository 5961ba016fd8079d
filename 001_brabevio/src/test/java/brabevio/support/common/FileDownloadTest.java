/*
 * Exercises FileDownload against mock requests and responses. It covers plain file downloads with
 * disposition and length, a missing file, weak and strict byte ranges, ETag and Last-Modified
 * validators, stream downloads, and zip downloads of a file list and a directory tree. Each zip
 * download must leave its temp zip deleted.
 */
package brabevio.support.common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class FileDownloadTest {

    /**
     * Ten bytes, so every length and range below counts byte indexes 0 to 9.
     */
    private static final byte[] DATA = "0123456789".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    /**
     * Writes DATA to report.txt in the temp directory, replacing any earlier copy.
     */
    private File file() throws IOException {
        return Files.write(dir.resolve("report.txt"), DATA).toFile();
    }

    /**
     * Headers come as alternating name and value. An odd count fails with
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static MockHttpServletRequest get(String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/download");
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    @Test
    void sendsFileWithDispositionAndLength() throws IOException {
        MockHttpServletResponse res = new MockHttpServletResponse();
        // The last argument is the name the client sees, quoted in the disposition. The file on
        // disk stays report.txt.
        new FileDownload().download(get(), res, file(), "saved name.txt");
        assertEquals(200, res.getStatus());
        assertEquals("attachment; filename=\"saved name.txt\";", res.getHeader("Content-Disposition"));
        assertEquals("10", res.getHeader("Content-Length"));
        assertArrayEquals(DATA, res.getContentAsByteArray());
    }

    @Test
    void missingFileIs404() throws IOException {
        MockHttpServletResponse res = new MockHttpServletResponse();
        // A file that doesn't exist gives a 404 status rather than an exception.
        new FileDownload().download(get(), res, dir.resolve("none.txt").toFile());
        assertEquals(404, res.getStatus());
    }

    @Test
    void weakRangeGives206AndRangePastTheEnd416() throws IOException {
        File file = file();
        FileDownload download = new FileDownload();
        // Weak ranges are served without If-Range. The strict default refuses them, as
        // clientCacheAndIfRangeGoByTheETag shows.
        download.setAllowingWeakRange(true);
        MockHttpServletResponse res = new MockHttpServletResponse();
        // Both ends are inclusive, so 2-5 gives 4 bytes, "2345".
        download.download(get("Range", "bytes=2-5"), res, file);
        assertEquals(206, res.getStatus());
        assertEquals("bytes 2-5/10", res.getHeader("Content-Range"));
        assertEquals("4", res.getHeader("Content-Length"));
        assertEquals("2345", res.getContentAsString());

        res = new MockHttpServletResponse();
        // Start 10 lies past the last index 9, so the range can't be met and the status is 416.
        download.download(get("Range", "bytes=10-"), res, file);
        assertEquals(416, res.getStatus());

        res = new MockHttpServletResponse();
        // A suffix of 20 is longer than the 10-byte file, so it is clipped to 0-9 and the whole
        // file is sent.
        download.download(get("Range", "bytes=-20"), res, file);
        assertEquals(206, res.getStatus());
        assertEquals("bytes 0-9/10", res.getHeader("Content-Range"));
        assertArrayEquals(DATA, res.getContentAsByteArray());
    }

    /** Last-Modified carries whole seconds, so the client's own copy of it must match the file. */
    @Test
    void clientCacheDatesMatchTheSentLastModified() throws IOException {
        File file = file();
        // The extra 123 ms make the file time fall between whole seconds, which the header can't
        // carry.
        assertTrue(file.setLastModified(1_700_000_000_123L));
        FileDownload download = new FileDownload();
        MockHttpServletResponse res = new MockHttpServletResponse();
        download.download(get(), res, file, "report.txt", "text/plain", false, true);
        String lastModified = res.getHeader("Last-Modified");

        res = new MockHttpServletResponse();
        // 200 is expected only if the 123 ms are dropped before the header date is compared with
        // the file time.
        download.download(get("If-Unmodified-Since", lastModified), res, file, "report.txt", "text/plain", false, true);
        assertEquals(200, res.getStatus());
        res = new MockHttpServletResponse();
        // The same date as If-Range must let the strict range through as 206.
        download.download(get("Range", "bytes=0-1", "If-Range", lastModified), res, file);
        assertEquals(206, res.getStatus());
    }

    @Test
    void clientCacheAndIfRangeGoByTheETag() throws IOException {
        File file = file();
        FileDownload download = new FileDownload();
        MockHttpServletResponse res = new MockHttpServletResponse();
        download.download(get(), res, file, "report.txt", "text/plain", false, true);
        // The ETag from the first response is replayed below as the client's validator.
        String etag = res.getHeader("ETag");
        assertNotNull(etag);
        assertArrayEquals(DATA, res.getContentAsByteArray());

        res = new MockHttpServletResponse();
        // A matching If-None-Match gives 304 with an empty body.
        download.download(get("If-None-Match", etag), res, file, "report.txt", "text/plain", false, true);
        assertEquals(304, res.getStatus());
        assertEquals(0, res.getContentAsByteArray().length);

        // Strict ranges: no If-Range is refused, a matching ETag gives the range, another gives all.
        res = new MockHttpServletResponse();
        download.download(get("Range", "bytes=-3"), res, file);
        assertEquals(416, res.getStatus());
        res = new MockHttpServletResponse();
        download.download(get("Range", "bytes=-3", "If-Range", etag), res, file);
        assertEquals(206, res.getStatus());
        // A suffix of 3 on 10 bytes starts at 10 - 3 = 7, giving 7-9.
        assertEquals("bytes 7-9/10", res.getHeader("Content-Range"));
        assertEquals("789", res.getContentAsString());
        res = new MockHttpServletResponse();
        download.download(get("Range", "bytes=-3", "If-Range", "\"other\""), res, file);
        assertEquals(200, res.getStatus());
        assertArrayEquals(DATA, res.getContentAsByteArray());
    }

    @Test
    void sendsStreamWithoutLengthOrRange() throws IOException {
        MockHttpServletResponse res = new MockHttpServletResponse();
        // A stream has no known length. The response is expected with status 200, an inline
        // disposition and the given type, no Content-Length, no Content-Range despite the Range
        // header, and all ten bytes.
        new FileDownload().download(get("Range", "bytes=0-1"), res, new ByteArrayInputStream(DATA),
                "data.bin", "application/pdf", true);
        assertEquals(200, res.getStatus());
        assertEquals("inline; filename=\"data.bin\";", res.getHeader("Content-Disposition"));
        assertTrue(res.getContentType().startsWith("application/pdf"));
        assertNull(res.getHeader("Content-Length"));
        assertNull(res.getHeader("Content-Range"));
        assertArrayEquals(DATA, res.getContentAsByteArray());
    }

    /**
     * Reads each zip entry into a name-sorted map of UTF-8 contents. Directory entries map to
     * empty text.
     */
    private static Map<String, String> entries(MockHttpServletResponse res) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.getContentAsByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void zipsFileListAndDirectoryAndDeletesTheTempZip() throws IOException {
        // Creates docs and docs/sub in one call.
        Path docs = Files.createDirectories(dir.resolve("docs/sub"));
        File a = Files.writeString(dir.resolve("docs/a.txt"), "A").toFile();
        File b = Files.writeString(docs.resolve("b.txt"), "BB").toFile();
        Path temp = Files.createDirectories(dir.resolve("ziptemp"));

        MockHttpServletResponse res = new MockHttpServletResponse();
        FileDownload download = new FileDownload();
        // The names rename the entries, and the non-ASCII second name checks that UTF-8 entry
        // names survive. The download is named after the first name, with .zip in place of .txt.
        download.downloadZip(get(), res, null, List.of(a, b), List.of("first.txt", "둘째.txt"),
                temp.toString(), "UTF-8", false);
        assertEquals("attachment; filename=\"first.zip\";", res.getHeader("Content-Disposition"));
        assertEquals(Map.of("first.txt", "A", "둘째.txt", "BB"), entries(res));
        // The temp directory must be empty again, so the zip made there is gone after sending.
        assertEquals(List.of(), FileUploadTest.names(temp));
        download.download(get(), new MockHttpServletResponse(), a);
        assertTrue(a.exists(), "a plain download after a zip keeps the file");

        res = new MockHttpServletResponse();
        // With true, the entries sit under docs/, with their own entries for docs/ and docs/sub/,
        // and the download is named docs.zip.
        new FileDownload().downloadZip(get(), res, null, dir.resolve("docs").toString(), true,
                temp.toString(), "UTF-8", false);
        assertEquals("attachment; filename=\"docs.zip\";", res.getHeader("Content-Disposition"));
        assertEquals(Map.of("docs/", "", "docs/a.txt", "A", "docs/sub/", "", "docs/sub/b.txt", "BB"), entries(res));
        assertEquals(List.of(), FileUploadTest.names(temp));
    }
}
