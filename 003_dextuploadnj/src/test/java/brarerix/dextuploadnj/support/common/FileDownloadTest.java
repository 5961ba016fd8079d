/*
 * Exercises FileDownload on a 1000-byte file with a non-ASCII download name. It covers whole-file
 * responses and 404s, single byte ranges with weak and strict If-Range handling, conditional GETs
 * answering 304 or 412, streams of unknown length, and zip bundles built from a file list or a
 * directory tree. Each zip is staged in a temp directory that must be empty afterwards.
 */
package brarerix.dextuploadnj.support.common;

import org.junit.jupiter.api.BeforeEach;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class FileDownloadTest {

    @TempDir
    Path dir;

    private File file;
    private byte[] data;

    @BeforeEach
    void writeFile() throws IOException {
        data = new byte[1000];
        // Byte i holds i mod 256, so any range can be checked against a slice of this array.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        file = Files.write(dir.resolve("data.bin"), data).toFile();
        // Milliseconds that an HTTP date cannot carry.
        assertTrue(file.setLastModified(1_700_000_000_123L));
    }

    /**
     * The arguments are header name-value pairs in order.
     */
    private static MockHttpServletRequest get(String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/download");
        for (int i = 0; i < headers.length; i += 2) request.addHeader(headers[i], headers[i + 1]);
        return request;
    }

    private MockHttpServletResponse download(FileDownload fd, MockHttpServletRequest request, boolean cache) throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        // The last argument turns on the ETag and Last-Modified validators; the other flag stays
        // false throughout.
        fd.download(request, response, file, "보고서.bin", "application/octet-stream", false, cache);
        return response;
    }

    @Test
    void sendsTheWholeFileAsAttachment() throws IOException {
        MockHttpServletResponse response = download(new FileDownload(), get(), false);
        assertEquals(200, response.getStatus());
        // The header string carries the UTF-8 bytes of the name as ISO-8859-1 characters, so
        // re-decoding them yields the Korean file name.
        String disposition = new String(response.getHeader("Content-Disposition").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        assertEquals("attachment; filename=\"보고서.bin\";", disposition);
        assertEquals("1000", response.getHeader("Content-Length"));
        assertArrayEquals(data, response.getContentAsByteArray());

        MockHttpServletResponse missing = new MockHttpServletResponse();
        // A file that does not exist is answered with status 404.
        new FileDownload().download(get(), missing, new File(dir.toFile(), "none.bin"));
        assertEquals(404, missing.getStatus());
    }

    @Test
    void singleRangesAnswer206Or416() throws IOException {
        FileDownload weak = new FileDownload();
        // Weak ranges are served without an If-Range validator.
        weak.setAllowingWeakRange(true);
        // The range 100-199 is inclusive, which gives 100 bytes.
        MockHttpServletResponse part = download(weak, get("Range", "bytes=100-199"), false);
        assertEquals(206, part.getStatus());
        assertEquals("bytes 100-199/1000", part.getHeader("Content-Range"));
        assertEquals("100", part.getHeader("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), part.getContentAsByteArray());
        // A start of 1000 equals the file length, so no byte can be served and the answer is 416.
        assertEquals(416, download(weak, get("Range", "bytes=1000-"), false).getStatus());

        // By default a Range is honoured only with a matching If-Range, so a cached request first
        // obtains the ETag.
        FileDownload strict = new FileDownload();
        String eTag = download(strict, get(), true).getHeader("ETag");
        assertNotNull(eTag);
        // The suffix -200 asks for the last 200 bytes, which are 800-999.
        MockHttpServletResponse tail = download(strict, get("Range", "bytes=-200", "If-Range", eTag), false);
        assertEquals(206, tail.getStatus());
        assertEquals("bytes 800-999/1000", tail.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 800, 1000), tail.getContentAsByteArray());
        // A stale validator sends the whole file; a Range without If-Range is refused.
        assertEquals(200, download(strict, get("Range", "bytes=0-9", "If-Range", "\"0stale\""), false).getStatus());
        assertEquals(416, download(strict, get("Range", "bytes=0-9"), false).getStatus());
    }

    @Test
    void clientCacheAnswers304And412() throws IOException {
        FileDownload fd = new FileDownload();
        MockHttpServletResponse first = download(fd, get(), true);
        assertEquals(200, first.getStatus());
        String eTag = first.getHeader("ETag");
        String lastModified = first.getHeader("Last-Modified");
        assertNotNull(eTag);
        assertEquals(304, download(fd, get("If-None-Match", eTag), true).getStatus());
        assertEquals(304, download(fd, get("If-Modified-Since", lastModified), true).getStatus());
        // A different entity tag does not match, so the full file is sent.
        assertEquals(200, download(fd, get("If-None-Match", "\"0other\""), true).getStatus());
        // The date equals Last-Modified only if the file's extra 123 ms are ignored; otherwise the
        // file would look newer and the answer would be 412.
        assertEquals(200, download(fd, get("If-Unmodified-Since", lastModified), true).getStatus());
        MockHttpServletRequest unmodified = get();
        // A date 10 s before the file's modification time fails the precondition.
        unmodified.addHeader("If-Unmodified-Since", first.getDateHeader("Last-Modified") - 10_000);
        assertEquals(412, download(fd, unmodified, true).getStatus());
    }

    @Test
    void sendsAStreamWithoutLength() throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new FileDownload().download(get(), response, new ByteArrayInputStream(data), "s.bin", "application/octet-stream");
        assertEquals(200, response.getStatus());
        assertEquals("attachment; filename=\"s.bin\";", response.getHeader("Content-Disposition"));
        // A stream's length is not known beforehand, so no Content-Length is sent.
        assertNull(response.getHeader("Content-Length"));
        assertArrayEquals(data, response.getContentAsByteArray());
    }

    private static Map<String, String> entries(MockHttpServletResponse response) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        // Entry names are read as UTF-8 and collected in a sorted map, so the comparison does not
        // depend on entry order.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()), StandardCharsets.UTF_8)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void zipsAFileListAndADirectoryAndDeletesTheTempZip() throws IOException {
        Path docs = Files.createDirectories(dir.resolve("docs/sub"));
        Files.writeString(dir.resolve("docs/a.txt"), "alpha");
        Files.writeString(docs.resolve("b.txt"), "beta");
        Files.writeString(dir.resolve("docs/.hidden"), "secret");
        Path temp = Files.createDirectories(dir.resolve("temp"));

        MockHttpServletResponse list = new MockHttpServletResponse();
        FileDownload fd = new FileDownload();
        // Each file is stored under the matching name from the second list, and a name may place
        // it in a folder such as 둘/.
        fd.downloadZip(get(), list, "bundle.zip",
                List.of(dir.resolve("docs/a.txt").toFile(), docs.resolve("b.txt").toFile()),
                List.of("첫째.txt", "둘/b.txt"), temp.toString(), "UTF-8", false);
        assertEquals("attachment; filename=\"bundle.zip\";", list.getHeader("Content-Disposition"));
        assertEquals(Map.of("첫째.txt", "alpha", "둘/b.txt", "beta"), entries(list));
        assertEquals(0, temp.toFile().list().length);
        download(fd, get(), false);
        // The zip's temp file is deleted after sending, while a later plain download on the same
        // instance leaves its source file in place.
        assertTrue(file.exists(), "a plain download after a zip keeps the file");

        MockHttpServletResponse tree = new MockHttpServletResponse();
        // A null name makes the zip take the directory's name.
        new FileDownload().downloadZip(get(), tree, null, dir.resolve("docs").toString(), true, temp.toString(), "UTF-8", false);
        assertEquals("attachment; filename=\"docs.zip\";", tree.getHeader("Content-Disposition"));
        // Folders get their own entries, and the dot file .hidden is left out.
        assertEquals(Map.of("docs/", "", "docs/a.txt", "alpha", "docs/sub/", "", "docs/sub/b.txt", "beta"), entries(tree));
        assertEquals(0, temp.toFile().list().length);
    }
}
