/*
 * Drives JKExtensionUploadFilter through init, doFilter and destroy with mock servlet objects. A
 * normal multipart request is parsed once by the filter, which stores the collection as a request
 * attribute and the Environment as a context attribute; a FileUpload built from the request alone
 * picks both up. Requests carrying a DEXT_EXTENSION_ACTION field follow a resumable protocol: a
 * preparing call returns a key, attaching calls append chunks and answer the size so far, and only
 * the chunk that completes the file reaches the filter chain. Settings come from a properties file
 * and init parameters, and the filter can start a cleaner thread that destroy() stops.
 */
package brabevio.support.common;

import brabevio.MultipartBody;
import brabevio.engine.Environment;
import brabevio.engine.FileItem;
import brabevio.engine.MultipartCollection;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static brabevio.support.common.FileUploadTest.names;
import static org.junit.jupiter.api.Assertions.*;

class JKExtensionUploadFilterTest {

    /**
     * Attribute names under which the filter publishes its parse result on the request and its
     * Environment on the servlet context; the tests read them back with getAttribute.
     */
    private static final String RESULT = "DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT";
    private static final String ENVIRONMENT = "DEXTUPLOADJKEXTENSIONFILEENVIRONMENT";
    /**
     * Used where the filter itself must answer a request; reaching the chain fails the test.
     */
    private static final FilterChain NEVER = (req, res) -> fail("the chain must not run");

    @TempDir
    Path dir;

    /**
     * Every filter created here is destroyed after each test, even one that failed, so a started
     * cleaner thread does not outlive it.
     */
    private final List<JKExtensionUploadFilter> filters = new ArrayList<>();
    private final MockServletContext context = new MockServletContext();

    @AfterEach
    void destroyFilters() {
        filters.forEach(JKExtensionUploadFilter::destroy);
    }

    private Path temp() throws IOException {
        return Files.createDirectories(dir.resolve("temp"));
    }

    /** Init-params: the evaluation licence, the temp folder, then the given name/value pairs. */
    private JKExtensionUploadFilter filter(String... params) throws Exception {
        MockFilterConfig config = new MockFilterConfig(context);
        config.addInitParameter("licenseFilePath", MultipartBody.licence(dir));
        config.addInitParameter("tempRepository", temp().toString());
        // Arguments are read as name/value pairs, two at a time; an odd number of arguments would
        // index past the array's end.
        for (int i = 0; i < params.length; i += 2) {
            config.addInitParameter(params[i], params[i + 1]);
        }
        JKExtensionUploadFilter filter = new JKExtensionUploadFilter();
        filter.init(config);
        filters.add(filter);
        return filter;
    }

    private static MockHttpServletRequest upload(String filename) {
        return new MultipartBody().field("title", "hi")
                .file("file", "filename=\"" + filename + "\"", "alpha".getBytes(StandardCharsets.UTF_8)).request();
    }

    /**
     * The chain runs inside doFilter, so the FileUpload made there finds the filter's collection
     * and Environment and is closed before the filter returns; after that the temp folder is
     * empty.
     */
    @Test
    void parsesOnceAndHandsCollectionAndEnvironmentToFileUpload() throws Exception {
        JKExtensionUploadFilter filter = filter();
        Path out = Files.createDirectories(dir.resolve("out"));
        filter.doFilter(upload("a.txt"), new MockHttpServletResponse(), (req, res) -> {
            try (FileUpload upload = new FileUpload((HttpServletRequest) req)) {
                upload.prepare();
                assertSame(req.getAttribute(RESULT), upload.getMultipartCollection());
                assertSame(context.getAttribute(ENVIRONMENT), upload.getEnvironment());
                assertEquals("hi", upload.getFormItemValue("title"));
                upload.getFileItem("file").save(out.toString());
            }
        });
        assertEquals("alpha", Files.readString(out.resolve("a.txt")));
        assertEquals(List.of(), names(temp()));

        // A GET is passed to the chain as the same request object and is not parsed.
        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/upload");
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(get, new MockHttpServletResponse(), chain);
        assertSame(get, chain.getRequest());
        assertNull(get.getAttribute(RESULT));
    }

    @Test
    void readsPropertiesFileThenInitParams() throws Exception {
        // The properties file sets a temp folder and an exe white list, while the init parameters
        // set txt and no temp folder.
        Path props = dir.resolve("upload.properties");
        Path temp2 = Files.createDirectories(dir.resolve("temp2"));
        Files.writeString(props, "brabevio.uploadFilter.tempRepository=" + temp2
                + "\nbrabevio.uploadFilter.whiteExtensions=exe\n");
        MockFilterConfig config = new MockFilterConfig(context);
        config.addInitParameter("licenseFilePath", MultipartBody.licence(dir));
        config.addInitParameter("filterConfigLocation", props.toString());
        config.addInitParameter("whiteExtensions", "txt");
        JKExtensionUploadFilter filter = new JKExtensionUploadFilter();
        filter.init(config);
        filters.add(filter);

        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(upload("a.txt"), new MockHttpServletResponse(), chain);
        MultipartCollection collection = (MultipartCollection) chain.getRequest().getAttribute(RESULT);
        // The temp folder comes from the properties file because no init parameter sets it; paths
        // are compared in canonical form so different spellings of the same folder still match.
        assertEquals(temp2.toFile().getCanonicalFile(), collection.getFileItem(0).getTempFile().getParentFile().getCanonicalFile());
        // whiteExtensions is given in both places and the init parameter's txt wins, so a.exe is
        // refused; the filter wraps the parse error in a ServletException.
        assertTrue(assertThrows(ServletException.class,
                () -> filter.doFilter(upload("a.exe"), new MockHttpServletResponse(), new MockFilterChain()))
                .getCause().getMessage().contains("extension name"));
    }

    @Test
    void readsTheClasspathPropertiesAndSkipsOnlyAMalformedSetting() throws Exception {
        // Without filterConfigLocation, the classpath default properties are still read, as the
        // etc value shows; naming that classpath location explicitly gives the same result.
        filter();
        assertEquals("from the default properties", ((Environment) context.getAttribute(ENVIRONMENT)).getEtc());
        filter("filterConfigLocation", "classpath:/brabevio/brabevio-uploadfilter-default.properties");
        assertEquals("from the default properties", ((Environment) context.getAttribute(ENVIRONMENT)).getEtc());

        // timeAgo cannot be read as a number, yet the setting after it still applies: a.exe is
        // refused by the txt white list.
        JKExtensionUploadFilter filter = filter("timeAgo", "soon", "whiteExtensions", "txt");
        assertTrue(assertThrows(ServletException.class,
                () -> filter.doFilter(upload("a.exe"), new MockHttpServletResponse(), new MockFilterChain()))
                .getCause().getMessage().contains("extension name"));
    }

    /**
     * Builds the action field's body as newline-separated key=value lines giving the step, the
     * key, the client's file name and path, the total size and a modification stamp.
     */
    private static String action(String type, String key, long size) {
        return "type=" + type + "\nkey=" + key + "\nname=big.bin\nlocal=C:\\data\\big.bin\nsize=" + size
                + "\nmodified=20240101120000";
    }

    /**
     * Each given hash is added as its own DEXT_CHECKSUM_HASH field before the file part; with no
     * hashes, no checksum field is sent.
     */
    private static MockHttpServletRequest chunk(String key, long size, String data, String... hash) {
        MultipartBody body = new MultipartBody().field("DEXT_EXTENSION_ACTION", action("attaching", key, size));
        for (String h : hash) {
            body.field("DEXT_CHECKSUM_HASH", h);
        }
        return body.file("file", "filename=\"big.bin\"", data.getBytes(StandardCharsets.US_ASCII)).request();
    }

    private static String send(JKExtensionUploadFilter filter, MockHttpServletRequest req, FilterChain chain) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        filter.doFilter(req, res, chain);
        return res.getContentAsString();
    }

    /**
     * A preparing action with an empty key must be answered directly as text/plain with a fresh
     * key and size 0, and it leaves a DEXT….DXT.EXTENSION file in the temp folder; later chunks
     * use the returned key.
     */
    private String prepare(JKExtensionUploadFilter filter, long size) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        filter.doFilter(new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", size)).request(), res, NEVER);
        assertTrue(res.getContentType().startsWith("text/plain"));
        Matcher m = Pattern.compile("key=(.+);size=0").matcher(res.getContentAsString());
        assertTrue(m.matches(), res.getContentAsString());
        assertTrue(names(temp()).stream().anyMatch(n -> n.startsWith("DEXT") && n.endsWith(".DXT.EXTENSION")));
        return m.group(1);
    }

    @Test
    void resumableUploadSendsTheWholeFileDownOnceComplete() throws Exception {
        JKExtensionUploadFilter filter = filter();
        String key = prepare(filter, 10);
        // After the first 4 of 10 bytes, the answer reports size=4.
        assertEquals("key=" + key + ";size=4", send(filter, chunk(key, 10, "0123"), NEVER));
        // A chunk whose declared total (11) differs from the prepared 10 is refused and not
        // appended, since the completed content below is exactly 0123456789.
        assertTrue(assertThrows(ServletException.class, () -> send(filter, chunk(key, 11, "45"), NEVER))
                .getCause().getMessage().contains("does not correspond"));

        List<String> seen = new ArrayList<>();
        // The 6 remaining bytes bring the total to 10, so this time the chain runs and sees one
        // whole file under the client's name.
        send(filter, chunk(key, 10, "456789"), (req, res) -> {
            try (FileUpload upload = new FileUpload((HttpServletRequest) req)) {
                upload.prepare();
                assertEquals(1, upload.getFileItemCount());
                FileItem item = upload.getFileItem();
                seen.add(item.getFilename());
                seen.add(new String(item.get(false), StandardCharsets.US_ASCII));
            }
        });
        assertEquals(List.of("big.bin", "0123456789"), seen);
        // Finishing the upload leaves no chunk or state file in the temp folder.
        assertEquals(List.of(), names(temp()));
    }

    /** The hash the client sends: bytes summed into 128 wrapping slots, Base64 encoded. */
    private static String hash(String data) {
        // Uses wrapping byte addition: for abcd, slots 0 to 3 hold 97, 98, 99 and 100 and the
        // other 124 stay 0; a 129th byte would add into slot 0 again.
        byte[] sum = new byte[128];
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) {
            sum[i % 128] += bytes[i];
        }
        return Base64.getEncoder().encodeToString(sum);
    }

    @Test
    void checksumOfAttachedChunksIsChecked() throws Exception {
        JKExtensionUploadFilter filter = filter("checksumEnable", "true");
        String key = prepare(filter, 12);
        // The hash matches the chunk, so the chunk is accepted.
        assertEquals("key=" + key + ";size=4", send(filter, chunk(key, 12, "abcd", hash("abcd")), NEVER));
        // A hash computed from other data is refused with a checksum error; with checksums on, a
        // chunk sent without any hash is refused as well.
        assertTrue(assertThrows(ServletException.class, () -> send(filter, chunk(key, 12, "efgh", hash("wxyz")), NEVER))
                .getCause().getMessage().contains("checksum"));
        assertTrue(assertThrows(ServletException.class, () -> send(filter, chunk(key, 12, "ijkl"), NEVER))
                .getCause().getMessage().contains("Checksum object doesn't exist"));
    }

    /** The cleaner wakes once a minute (a fixed constant), so this waits for its first pass. */
    @Test
    void cleanerStartedByTheFilterDeletesStaleTempFilesAndStopsOnDestroy() throws Exception {
        Path temp = temp();
        // 2 × 3,600,000 ms is two hours; every file except DEXT2.DXT is backdated by that much.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600_000L;
        for (String name : List.of("DEXT1.DXT", "DEXT1.DXT.EXTENSION", "DEXT2.DXT", "other.DXT")) {
            Files.writeString(temp.resolve(name), "x");
            if (!name.equals("DEXT2.DXT")) {
                assertTrue(temp.resolve(name).toFile().setLastModified(twoHoursAgo));
            }
        }
        // The filter starts the cleaner as a thread of its own, found here by type among all live
        // threads.
        JKExtensionUploadFilter filter = filter("enableCleaner", "true", "timeAgo", "1");
        ExtensionCleaner cleaner = Thread.getAllStackTraces().keySet().stream()
                .filter(ExtensionCleaner.class::isInstance).map(ExtensionCleaner.class::cast)
                .findFirst().orElseThrow();
        // Waits up to 150 × 500 ms = 75 seconds for the first pass to remove the backdated state
        // file.
        for (int i = 0; i < 150 && Files.exists(temp.resolve("DEXT1.DXT.EXTENSION")); i++) {
            Thread.sleep(500);
        }
        // Only the backdated DEXT files are gone: DEXT2.DXT is too recent, and other.DXT, though
        // just as old, is kept.
        assertEquals(Set.of("DEXT2.DXT", "other.DXT"),
                Arrays.stream(temp.toFile().listFiles()).map(File::getName).collect(Collectors.toSet()));

        // destroy() must end the cleaner thread; join waits up to 5 seconds for it.
        filter.destroy();
        cleaner.join(5000);
        assertFalse(cleaner.isAlive());
    }
}
