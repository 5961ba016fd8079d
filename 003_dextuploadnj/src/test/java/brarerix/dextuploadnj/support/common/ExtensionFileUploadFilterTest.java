/*
 * Drives ExtensionFileUploadFilter through mock requests and a chain that builds a FileUpload from
 * whatever request reaches it. It checks the parsed result and the Environment handed down,
 * settings read from a properties file or init parameters, and the extension whitelist. The
 * resumable protocol runs as a preparing action that returns a key, then attaching actions that
 * append chunks. The chain runs only once the declared size is reached. Chunk metadata,
 * status-file location and optional per-chunk checksums are all checked. Refusals surface as
 * ServletException with the cause's message inspected.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.MultipartBody;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class ExtensionFileUploadFilterTest {

    @TempDir
    Path dir;

    private String licence;
    private Path temp;
    private MockServletContext context;
    /**
     * Collects each FileUpload the chain prepares. An empty list proves the filter answered a
     * request itself without passing it on.
     */
    private final List<FileUpload> downstream = new ArrayList<>();
    /** The application behind the filter: a FileUpload on the request it is handed. */
    private final FilterChain chain = (req, res) -> {
        // No Environment is passed here, so the upload has to pick up the one the filter
        // published.
        FileUpload upload = new FileUpload((HttpServletRequest) req);
        upload.prepare();
        downstream.add(upload);
    };

    @BeforeEach
    void setUp() throws IOException {
        licence = MultipartBody.licence(dir);
        temp = Files.createDirectories(dir.resolve("temp"));
        context = new MockServletContext();
    }

    /**
     * The arguments are name-value pairs in order. Each call builds a new filter whose init reads
     * them.
     */
    private ExtensionFileUploadFilter filter(String... params) throws ServletException {
        MockFilterConfig config = new MockFilterConfig(context, "upload");
        for (int i = 0; i < params.length; i += 2) config.addInitParameter(params[i], params[i + 1]);
        ExtensionFileUploadFilter filter = new ExtensionFileUploadFilter();
        filter.init(config);
        return filter;
    }

    private ExtensionFileUploadFilter filter() throws ServletException {
        return filter("licenseFilePath", licence, "tempRepository", temp.toString());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void parsesOnceAndHandsTheResultAndEnvironmentToFileUpload() throws Exception {
        ExtensionFileUploadFilter filter = filter();
        MockHttpServletRequest request = new MultipartBody().field("title", "hello")
                .file("file", "filename=\"a.txt\"", bytes("alpha")).request();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        try (FileUpload upload = downstream.get(0)) {
            // The filter stores its Environment as a servlet context attribute, and the downstream
            // upload uses that very object.
            assertSame(context.getAttribute("DEXTUploadNJExtensionFileEnvironment"), upload.getEnvironment());
            assertEquals("hello", upload.getFormItemValue("title"));
            assertArrayEquals(bytes("alpha"), upload.getFileItem().get(false));
            assertTrue(upload.getFileItem().getTempFile().toPath().startsWith(temp));
            // The filter has already consumed the multipart body, so the request stream reads end
            // of input.
            assertEquals(-1, request.getInputStream().read());
        }

        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/page");
        MockFilterChain passing = new MockFilterChain();
        filter.doFilter(get, new MockHttpServletResponse(), passing);
        // A GET is not multipart, so the filter passes the same request object on and sets no
        // result attribute.
        assertSame(get, passing.getRequest());
        assertNull(get.getAttribute("DEXTUploadNJExtensionFileUploadResult"));
    }

    @Test
    void readsAPropertiesFileAndLetsInitParamsOverrideIt() throws Exception {
        Path other = Files.createDirectories(dir.resolve("other"));
        Path props = Files.writeString(dir.resolve("upload.properties"),
                "dextuploadnj.uploadFilter.licenseFilePath=" + licence + "\n"
                + "dextuploadnj.uploadFilter.tempRepository=" + other + "\n"
                + "dextuploadnj.uploadFilter.whiteExtensions=txt\n");
        // The properties file sets the temp repository and whitelists txt; the init parameter
        // overrides the whitelist to bin only.
        ExtensionFileUploadFilter filter = filter("filterConfigLocation", props.toString(), "whiteExtensions", "bin");
        filter.doFilter(new MultipartBody().file("f", "filename=\"x.bin\"", bytes("x")).request(), new MockHttpServletResponse(), chain);
        try (FileUpload upload = downstream.get(0)) {
            // The temp repository from the file still applies, because no init parameter replaces
            // it.
            assertTrue(upload.getFileItem().getTempFile().toPath().startsWith(other));
        }
        ServletException refused = assertThrows(ServletException.class, () -> filter.doFilter(
                new MultipartBody().file("f", "filename=\"x.txt\"", bytes("x")).request(), new MockHttpServletResponse(), chain));
        assertTrue(refused.getCause().getMessage().contains("extension name"));

        // Naming a properties file that does not exist makes init fail.
        assertThrows(ServletException.class, () -> filter("filterConfigLocation", dir.resolve("none.properties").toString()));
    }

    @Test
    void aMalformedSettingKeepsTheOthers() throws Exception {
        // timeAgo is not a number, yet the whitelist given beside it must still take effect.
        ExtensionFileUploadFilter filter = filter("licenseFilePath", licence, "tempRepository", temp.toString(),
                "timeAgo", "soon", "whiteExtensions", "txt");
        ServletException refused = assertThrows(ServletException.class, () -> filter.doFilter(
                new MultipartBody().file("f", "filename=\"x.exe\"", bytes("x")).request(), new MockHttpServletResponse(), chain));
        assertTrue(refused.getCause().getMessage().contains("extension name"));
    }

    /**
     * Builds the newline-separated key=value action field that a client sends with each request.
     */
    private static String action(String type, String key, long size) {
        return "type=" + type + "\nkey=" + key + "\nname=big.bin\nlocal=C:\\data\\big.bin\nsize=" + size
                + "\nmodified=2024-01-01 10:00:00";
    }

    private String send(ExtensionFileUploadFilter filter, MultipartBody body) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(body.request(), response, chain);
        // Preparing and non-final attaching requests are answered by the filter in plain text
        // instead of reaching the chain.
        assertTrue(response.getContentType().startsWith("text/plain"));
        return response.getContentAsString();
    }

    private static String key(String answer) {
        // Cuts the key out of a reply such as key=K;size=4. It takes the last ";size=" so the key
        // text ends there.
        return answer.substring("key=".length(), answer.lastIndexOf(";size="));
    }

    private static MultipartBody chunk(String action, byte[] data) {
        return new MultipartBody().field("DEXT_EXTENSION_ACTION", action).file("file", "filename=\"big.bin\"", data);
    }

    private static List<String> names(Path d) throws IOException {
        return FileUploadTest.names(d);
    }

    @Test
    void resumableUploadPreparesAttachesChunksAndHandsTheWholeFileDown() throws Exception {
        ExtensionFileUploadFilter filter = filter();
        byte[] data = bytes("0123456789");
        // An empty key asks for a new upload; the reply carries the new key and size 0.
        String prepared = send(filter, new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", 10)));
        String key = key(prepared);
        assertEquals("key=" + key + ";size=0", prepared);
        List<String> files = names(temp);
        // Preparing creates two temp files: a DEXT data file and a status file of the same name
        // plus .EXTENSION.
        assertEquals(2, files.size());
        assertTrue(files.get(0).matches("DEXT.*\\.DXT") && files.get(1).equals(files.get(0) + ".EXTENSION"), files::toString);

        // The size in the reply is the byte count stored so far, here the 4 bytes just sent.
        assertEquals("key=" + key + ";size=4", send(filter, chunk(action("attaching", key, 10), Arrays.copyOf(data, 4))));
        // Preparing again with the key resumes where the stored bytes end.
        assertEquals("key=" + key + ";size=4", send(filter, new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", key, 10))));
        assertTrue(downstream.isEmpty());

        MockHttpServletResponse last = new MockHttpServletResponse();
        // These 6 bytes bring the stored total to the declared 10. The filter then sends no reply
        // body and hands the chain an upload holding the whole file.
        filter.doFilter(chunk(action("attaching", key, 10), Arrays.copyOfRange(data, 4, 10)).request(), last, chain);
        assertEquals("", last.getContentAsString());
        try (FileUpload upload = downstream.get(0)) {
            assertEquals(1, upload.getFileItemCount());
            assertEquals("big.bin", upload.getFileItem().getFilename());
            assertArrayEquals(data, upload.getFileItem().get(false));
            // The protocol's action field is removed before the request reaches the application.
            assertNull(upload.getFormItem("DEXT_EXTENSION_ACTION"));
        }
        // Closing the upload leaves the temp repository empty, so neither the data file nor the
        // status file remains.
        assertEquals(List.of(), names(temp));
    }

    @Test
    void attachingIsRefusedForChangedMetadataOrAStatusOutsideTheTempRepository() throws Exception {
        ExtensionFileUploadFilter filter = filter();
        String key = key(send(filter, new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", 10))));
        // The declared size of 11 differs from the 10 given at preparing, so the chunk is refused.
        ServletException changed = assertThrows(ServletException.class,
                () -> send(filter, chunk(action("attaching", key, 11), bytes("0123"))));
        assertTrue(changed.getCause().getMessage().contains("does not correspond"));

        String status = names(temp).get(1);
        Path outside = Files.copy(temp.resolve(status), dir.resolve(status));
        // The key encodes a path to a real copy of the status file outside the temp repository.
        // The filter still reports it as not existing.
        String foreign = ExtensionCryptor.encode(outside.toString());
        ServletException missing = assertThrows(ServletException.class,
                () -> send(filter, chunk(action("attaching", foreign, 10), bytes("0123"))));
        assertTrue(missing.getCause().getMessage().contains("does not exist"));
        assertTrue(downstream.isEmpty());
    }

    /** The sum parser/Checksum keeps: 128 byte slots, each chunk byte added into slot index % 128. */
    private static String hash(byte[] chunk) {
        byte[] sum = new byte[128];
        // Byte addition wraps modulo 256. For 500 bytes, slot 0 sums bytes 0, 128, 256 and 384.
        for (int i = 0; i < chunk.length; i++) sum[i % 128] += chunk[i];
        return Base64.getEncoder().encodeToString(sum);
    }

    @Test
    void checksumFieldIsCheckedForEachChunk() throws Exception {
        // checksumEnable makes the filter compare DEXT_CHECKSUM_HASH against each chunk it
        // receives.
        ExtensionFileUploadFilter filter = filter("licenseFilePath", licence, "tempRepository", temp.toString(), "checksumEnable", "true");
        byte[] data = new byte[500];
        // Values i × 7 truncated to a byte, so the chunks differ and so do their sums.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        String key = key(send(filter, new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", 500))));
        byte[] first = Arrays.copyOf(data, 300);
        assertEquals("key=" + key + ";size=300", send(filter, new MultipartBody()
                .field("DEXT_EXTENSION_ACTION", action("attaching", key, 500)).field("DEXT_CHECKSUM_HASH", hash(first))
                .file("file", "filename=\"big.bin\"", first)));
        byte[] second = Arrays.copyOfRange(data, 300, 500);
        // The second chunk is sent with the first chunk's sum, so the mismatch must refuse it.
        ServletException wrong = assertThrows(ServletException.class, () -> send(filter, new MultipartBody()
                .field("DEXT_EXTENSION_ACTION", action("attaching", key, 500)).field("DEXT_CHECKSUM_HASH", hash(first))
                .file("file", "filename=\"big.bin\"", second)));
        assertTrue(wrong.getCause().getMessage().contains("checksum"));
        assertTrue(downstream.isEmpty());
    }
}
