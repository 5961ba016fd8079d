/*
 * Tests FileUpload end to end against in-memory multipart requests built with MultipartBody, each
 * inside a JUnit temp directory. Every test gets a fresh Environment from env(), which points at a
 * licence file and a temp repository under that directory, and then changes limits, filters or
 * repositories before it constructs FileUpload. The usual order is construct, prepare to parse the
 * body, read fields and files, save, and close through try-with-resources. Other tests expect
 * prepare or flush to throw DEXTUploadNJException, and some list the temp repository afterwards to
 * show that close removed the parser's temp files.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartBody;
import brarerix.dextuploadnj.NamingRules;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class FileUploadTest {

    /**
     * JUnit injects a new directory for each test, so files written by one test never show up in
     * another test's listings.
     */
    @TempDir
    Path dir;

    private Environment env() throws IOException {
        Environment env = new Environment();
        // Uses the licence path that MultipartBody.licence produces for this test's directory, so
        // the environment needs no file outside the temp directory.
        env.setLicenseFilePath(MultipartBody.licence(dir));
        // The temp repository is created under its own name so tests can list it on its own and
        // check that it is empty after close.
        env.setTempRepository(Files.createDirectories(dir.resolve("temp")).toString());
        return env;
    }

    static List<String> names(Path d) throws IOException {
        try (Stream<Path> s = Files.list(d)) {
            // The names are sorted so tests can compare them with a fixed List.of in a known
            // order, whatever order the file system returns.
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void parsesFieldsAndFilesAndSavesCopies() throws IOException {
        // One plain field, one field with non-ASCII text, one file with a quoted filename and one
        // with an RFC 5987 filename* value; the assertions below give the names the parser must
        // produce.
        MockHttpServletRequest request = new MultipartBody()
                .field("title", "hello").field("memo", "한글 메모")
                .file("file1", "filename=\"a.txt\"", bytes("alpha"))
                .file("file2", "filename*=UTF-8''%ED%95%9C%EA%B8%80.txt", bytes("beta"))
                .request();
        Path out = Files.createDirectories(dir.resolve("out"));
        Environment env = env();
        // The default repository is set to the same folder that saveAll targets, which matters for
        // the relative path asserted after the saves.
        env.setDefaultRepository(out.toString());
        List<FileItem> files;
        try (FileUpload upload = new FileUpload(request, env)) {
            upload.prepare();
            assertEquals("hello", upload.getFormItemValue("title"));
            assertEquals("한글 메모", upload.getFormItemValue("memo"));
            files = upload.getFileItems();
            assertEquals(2, files.size());
            assertEquals("a.txt", upload.getFileItem("file1").getFilename());
            assertEquals("한글.txt", upload.getFileItem("file2").getFilename());
            // get(false) returns the file's bytes from the temp copy while the upload is still
            // open.
            assertArrayEquals(bytes("beta"), upload.getFileItem("file2").get(false));

            // The first call stores a.txt and 한글.txt, and the second call into the same folder
            // stores a second copy of each with a (0) suffix; the next assertion shows the later
            // name is what getLastRelativeSavedFilePath reports.
            upload.saveAll(out.toString(), false, true);
            upload.saveAll(out.toString(), false, true);
            assertEquals("a(0).txt", upload.getFileItem("file1").getLastRelativeSavedFilePath());
            Path sibling = Files.createDirectories(dir.resolve("out2"));
            // Saving into a folder that is not the default repository makes
            // getLastRelativeSavedFilePath return the canonical absolute path, as the assertion
            // below checks, instead of a name relative to the repository.
            upload.getFileItem("file1").save(sibling.toString(), false, true);
            assertEquals(sibling.resolve("a.txt").toFile().getCanonicalPath(),
                    upload.getFileItem("file1").getLastRelativeSavedFilePath());
            // Two copies of each file after two saveAll calls; the save into out2 adds nothing
            // here.
            assertEquals(List.of("a(0).txt", "a.txt", "한글(0).txt", "한글.txt"), names(out));
            assertEquals("alpha", Files.readString(out.resolve("a(0).txt")));
            assertEquals("beta", Files.readString(out.resolve("한글.txt")));
            // The temp file still exists after three saves, so saving copies from it and does not
            // move it away while the upload is open.
            assertTrue(files.get(0).getTempFile().exists());
        }
        // Checked after the try block, so this proves that close deleted the parser's temp files.
        assertEquals(List.of(), names(dir.resolve("temp")));
    }

    @Test
    void refusesRequestsThatAreNotMultipartPosts() throws IOException {
        // The content type is url-encoded, so prepare must refuse the request even though it is a
        // POST.
        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/upload");
        form.setContentType("application/x-www-form-urlencoded");
        form.setContent(bytes("a=b"));
        Environment env = env();
        assertThrows(DEXTUploadNJException.class, () -> new FileUpload(form, env).prepare());
        // The body is valid multipart, so the only reason for the refusal here is the GET method.
        MockHttpServletRequest get = new MultipartBody().field("a", "b").request();
        get.setMethod("GET");
        assertThrows(DEXTUploadNJException.class, () -> new FileUpload(get, env).prepare());
    }

    /**
     * Two 5-byte files, 10 bytes in all; the limit tests below are sized against these numbers.
     */
    private static MockHttpServletRequest twoFiles() {
        return new MultipartBody().file("f1", "filename=\"one.txt\"", bytes("11111"))
                .file("f2", "filename=\"two.txt\"", bytes("22222")).request();
    }

    private static String refusal(MockHttpServletRequest request, Environment env) {
        // Returns the exception message so each check can match a substring that names the rule
        // that was broken.
        return assertThrows(DEXTUploadNJException.class, () -> new FileUpload(request, env).prepare()).getMessage();
    }

    @Test
    void errorActionRefusesOffendingFiles() throws IOException {
        Environment size = env();
        // A limit of 4 bytes is below each 5-byte file, so the per-file size check fails.
        size.setMaxFileSize(4);
        assertTrue(refusal(twoFiles(), size).contains("exceeds the limit"));
        Environment total = env();
        // A limit of 8 is at or above each 5-byte file but below their 10-byte total, so only the
        // total-size check can fail.
        total.setMaxTotalSize(8);
        assertTrue(refusal(twoFiles(), total).contains("total size"));
        Environment ext = env();
        // With only bin on the white list, the .txt files fail the extension check.
        ext.setWhiteExtensions("bin");
        assertTrue(refusal(twoFiles(), ext).contains("extension name"));
        Environment rule = env();
        // The Windows naming rule rejects the | character, so a.txt-like names containing it are
        // refused.
        rule.setLimitFilenameRule(NamingRules.Windows);
        MockHttpServletRequest bad = new MultipartBody().file("f", "filename=\"a|b.txt\"", bytes("x")).request();
        assertTrue(refusal(bad, rule).contains("unallowable file name"));
    }

    @Test
    void decodesEncodedFileNames() throws IOException {
        // The q and b parts use encoded-word forms; in Q encoding an underscore stands for a
        // space, which gives the expected "my report.txt". Two adjacent B words are expected to
        // join into one name, and the x part checks that a name with several dots passes through
        // whole.
        MockHttpServletRequest request = new MultipartBody()
                .file("q", "filename*==?UTF-8?Q?my_report=2Etxt?=", bytes("q"))
                .file("b", "filename*==?UTF-8?B?7ZWc6riA?= =?UTF-8?B?LnR4dA==?=", bytes("b"))
                .file("x", "filename*=UTF-8''my-report.tar.gz", bytes("x"))
                .request();
        try (FileUpload upload = new FileUpload(request, env())) {
            upload.prepare();
            assertEquals("my report.txt", upload.getFileItem("q").getFilename());
            assertEquals("한글.txt", upload.getFileItem("b").getFilename());
            assertEquals("my-report.tar.gz", upload.getFileItem("x").getFilename());
        }
    }

    /**
     * One file passes both filters, one fails only the extension white list and one fails only the
     * Windows naming rule.
     */
    private static MockHttpServletRequest mixed() {
        return new MultipartBody()
                .file("ok", "filename=\"ok.txt\"", bytes("fine"))
                .file("ext", "filename=\"bad.exe\"", bytes("xx"))
                .file("name", "filename=\"a|b.txt\"", bytes("yy"))
                .request();
    }

    @Test
    void flushingMarksOffendingFilesSaveAllSkipsThemAndCompactDropsThem() throws IOException {
        Environment env = env();
        // The pattern t*t matches txt, and .png shows that a leading dot and spaces after the
        // comma are accepted; exe matches neither entry.
        env.setWhiteExtensions("t*t, .png");
        env.setLimitFilenameRule(NamingRules.Windows);
        // With Flushing, filtered files are marked instead of making prepare throw, so all three
        // items are still listed.
        env.setFilterAction(FilterAction.Flushing);
        Path out = Files.createDirectories(dir.resolve("out"));
        try (FileUpload upload = new FileUpload(mixed(), env)) {
            upload.prepare();
            assertEquals(3, upload.getFileItemCount());
            assertFalse(upload.getFileItem("ok").isFiltered());
            assertTrue(upload.getFileItem("ext").isFiltered());
            assertTrue(upload.getFileItem("name").isFiltered());
            // saveAll writes only the unfiltered item, as the folder listing below shows.
            upload.saveAll(out.toString());
        }
        assertEquals(List.of("ok.txt"), names(out));

        // The same Environment is reused after the first upload was closed; with compact on, the
        // filtered items are dropped during prepare, leaving one item.
        env.setCompact(true);
        try (FileUpload upload = new FileUpload(mixed(), env)) {
            upload.prepare();
            assertEquals(1, upload.getFileItemCount());
            // getFileItem with no name returns the single item left after compaction.
            assertEquals("ok.txt", upload.getFileItem().getFilename());
        }
    }

    @Test
    void flushReadsTheBodyAwayAndIsRefusedAfterPrepare() throws IOException {
        MockHttpServletRequest request = twoFiles();
        // flush is called without prepare and no close is needed: the body is read and thrown
        // away, the stream is left at its end and no temp file is written.
        new FileUpload(request, env()).flush();
        assertEquals(-1, request.getInputStream().read());
        assertEquals(List.of(), names(dir.resolve("temp")));

        try (FileUpload upload = new FileUpload(twoFiles(), env())) {
            upload.prepare();
            // Once prepare has consumed the body, flush refuses to run.
            assertThrows(DEXTUploadNJException.class, upload::flush);
        }
    }

    /** Regression: the 32 KB read window ended inside the terminator, right before its CRLF. */
    @Test
    void readsFilePartEndingAtTheReadWindowEdge() throws IOException {
        // Each size builds and parses its own request, and the upload is closed before the next
        // size is tried.
        for (int size : new int[] {32751, 32752}) {
            byte[] data = new byte[size];
            Arrays.fill(data, (byte) 'x');
            MockHttpServletRequest request = new MultipartBody().file("f", "filename=\"w.bin\"", data).request();
            try (FileUpload upload = new FileUpload(request, env())) {
                upload.prepare();
                // The size is put into the message so a failure shows which of the two cases
                // broke.
                assertArrayEquals(data, upload.getFileItem().get(false), "size " + size);
            }
        }
    }
}
