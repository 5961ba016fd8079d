package brabevio.support.common;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.JKStringUtil;
import brabevio.engine.Environment;
import brabevio.engine.EnvironmentInitializer;
import brabevio.engine.EnvironmentProvider;
import brabevio.engine.FileItem;
import brabevio.engine.FilterAction;
import brabevio.engine.MultipartCollection;
import brabevio.engine.MultipartFileItem;
import brabevio.engine.MultipartFormDataParser;
import brabevio.engine.MultipartFormItem;
import brabevio.engine.MultipartItem;
import brabevio.engine.MultipartType;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;

/**
 * The type jk extension upload filter.
 */
public class JKExtensionUploadFilter implements Filter {

    /**
     * The constant DEXT_EXTENSION_ACTION is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION = "DEXT_EXTENSION_ACTION";
    /**
     * The constant DEXT_EXTENSION_ACTION_TYPE_PREPARING is Value for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_TYPE_PREPARING = "preparing";
    /**
     * The constant DEXT_EXTENSION_ACTION_TYPE_ATTACHING is Value for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_TYPE_ATTACHING = "attaching";
    /**
     * The constant DEXT_EXTENSION_ACTION_TYPE is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_TYPE = "type";
    /**
     * The constant DEXT_EXTENSION_ACTION_KEY is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_KEY = "key";
    /**
     * The constant DEXT_EXTENSION_ACTION_NAME is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_NAME = "name";
    /**
     * The constant DEXT_EXTENSION_ACTION_LOCAL is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_LOCAL = "local";
    /**
     * The constant DEXT_EXTENSION_ACTION_SIZE is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_SIZE = "size";
    /**
     * The constant DEXT_EXTENSION_ACTION_MODIFIED is Key for ExtensionStatus.
     */
    private static final String DEXT_EXTENSION_ACTION_MODIFIED = "modified";
    /**
     * The Environment.
     */
    protected final Environment environment = new Environment();
    /**
     * The Cleaner.
     */
    private ExtensionCleaner cleaner;

    /**
     * Instantiates a new jk extension upload filter.
     */
    public JKExtensionUploadFilter() {
    }

    /**
     * Initialize this Filter
     * {@inheritDoc}
     */
    public void init(final FilterConfig config) throws ServletException {
        // set initialize parameter
        environment.setMaxFileSize(0);
        environment.setMaxTotalSize(0);
        environment.setTempRepository(System.getProperty("java.io.tmpdir"));

        // initialize for User environment
        initFromFileProperties(config);
        // Filter parameters are applied after the properties file, so they take effect last.
        initFromFilterParameters(config);

        // override some properties
        environment.setFilterAction(FilterAction.Error);
        environment.setCompact(false);          // The compact property is ignored in the filter.

        // Other components look up the environment in the servlet context under this attribute
        // name.
        config.getServletContext().setAttribute("DEXTUPLOADJKEXTENSIONFILEENVIRONMENT", this.environment);

        // The cleaner runs while this filter is alive and is stopped in destroy().
        if (this.environment.isEnableCleaner()) {
            // The cleaner runs only when enabled; destroy stops it.
            this.cleaner = new ExtensionCleaner(environment);
            this.cleaner.start();
        }
    }

    /**
     * Destroy this Filter
     * {@inheritDoc}
     */
    public void destroy() {
        try {
            if (null != this.cleaner && this.cleaner.isAlive()) {
                // The stop flag is set before the interrupt, so a cleaner woken from sleep or wait
                // sees it and exits.
                this.cleaner.stopCleaner();
                this.cleaner.interrupt();
            }
        } catch (Exception ignore) {
            // NOP
        }
    }

    /**
     * Initialize from file properties.
     *
     * @param config the config
     * @throws ServletException the servlet exception
     */
    private void initFromFileProperties(final FilterConfig config) throws ServletException {
        InputStream is = null;
        try {
            is = this.getInputStreamFromFileProperties(config);

            if (null != is) {
                EnvironmentProvider provider = new FilePropertiesProvider(is);
                EnvironmentInitializer initializer = new ExtensionEnvironmentInitializer(config.getServletContext(), provider);
                initializer.initialize(this.environment);
            }
        } catch (Exception e) {
            // Any failure, including a configured properties file that cannot be found, aborts
            // filter initialization.
            throw new ServletException(e);
        } finally {
            JKIoUtil.closeIO(is);
        }
    }

    /**
     * Initialize from filter parameters.
     *
     * @param config the config
     */
    private void initFromFilterParameters(final FilterConfig config) {
        EnvironmentProvider provider = new FilterParamsProvider(config);
        EnvironmentInitializer initializer = new ExtensionEnvironmentInitializer(config.getServletContext(), provider);
        initializer.initialize(this.environment);
    }

    /**
     * Get InputStream from properties
     * @param config the FilterConfig
     * @return File Properties Input Stream
     * @throws IOException if a file search input error occurs on the classpath or context path
     */
    private InputStream getInputStreamFromFileProperties(final FilterConfig config) throws IOException {
        /*
        1. Classpath Specified init-param name = filterConfigLocation value = classpath:/brabevio/brabevio-uploadfilter-custom.properties
        <init-param>
            <param-name>filterConfigLocation</param-name>
            <param-value>classpath:/brabevio/brabevio-uploadfilter-custom.properties</param-value>
        </init-param>

        2. Context Path Specified init-param name = filterConfigLocation value = /WEB-INF/brabevio-uploadfilter-custom.properties
        <init-param>
            <param-name>filterConfigLocation</param-name>
            <param-value>/WEB-INF/brabevio-uploadfilter-custom.properties</param-value>
        </init-param>

        3. Without the init-param, the default properties on the classpath are used.
        */

        InputStream is = null;
        String key = null;
        String configPath = null;
        Enumeration<String> iterator = config.getInitParameterNames();
        while (iterator.hasMoreElements()) {
            key = iterator.nextElement();
            // Only the filterConfigLocation parameter selects the properties source; other
            // parameters are read by FilterParamsProvider.
            if (key.equals("filterConfigLocation")) {
                configPath = config.getInitParameter("filterConfigLocation");
                break;
            }
        }

        if (null != configPath) {
            File fileConfig = new File(configPath);
            if (fileConfig.isAbsolute()) {
                // An absolute path must exist and be readable, otherwise initialization fails.
                if (true == fileConfig.exists() && true == fileConfig.canRead()) {
                    is = new FileInputStream(fileConfig);
                } else {
                    throw new JKException(String.format(Locale.ENGLISH, "[JK] The %s file was not found, or we don't have permission to read it.", configPath));
                }
            } else {
                String resourcePath = null;
                if (configPath.startsWith("classpath:")) {
                    // The "classpath:" prefix and a leading slash are stripped and the rest is looked
                    // up through the class loader, which returns null when nothing is found.
                    resourcePath = configPath.substring("classpath:".length()).replaceFirst("^/", "");
                    is = this.getClass().getClassLoader().getResourceAsStream(resourcePath);
                } else {
                    // A relative path without the prefix is resolved against the web application
                    // root. FileInputStream throws FileNotFoundException on a missing file, so the
                    // null check below only catches the class loader case.
                    resourcePath = config.getServletContext().getRealPath(configPath);
                    is = new FileInputStream(resourcePath);
                }
                if (null == is) {
                    throw new JKException(String.format(Locale.ENGLISH, "[JK] The %s file was not found, or we don't have permission to read it.", configPath));
                }
            }
        } else {
            is = this.getClass().getClassLoader().getResourceAsStream("brabevio/brabevio-uploadfilter-default.properties");
        }
        // This can be null when the default resource is absent; the caller then skips the
        // properties file.
        return is;
    }

    /**
     * Process Request specially.
     *
     * @param req the req
     * @param res the res
     * @return Returns whether to perform Filter Chain or not, True runs Filter Chain.
     * @throws IOException      the io exception
     * @throws ServletException the servlet exception
     */
    protected boolean process(final ServletRequest req, final ServletResponse res)
            throws IOException, ServletException {
        boolean callChain = true;
        HttpServletRequest request = (HttpServletRequest) req;
        // Lowercasing uses a fixed locale, so the comparison does not depend on the server's
        // default locale.
        String method = request.getMethod().toLowerCase(Locale.ENGLISH);

        if ((true == method.equals("post")) && (true == MultipartFormDataParser.isMultipartFromData(request))) {
            // Extension Filter handles only multi-part form data POST.
            // other methods or other data formats are ignored.
            MultipartCollection collection = new MultipartCollection();
            ExtensionStatus status = null;

            try {
                status = this.parseData(this.environment, request, collection);
            } catch (JKException e) {
                throw new ServletException(e);
            }
            // Preparing and Attaching are answered directly to the client. Done, or a request with
            // no action field, continues down the chain.
            switch (status.getActionType()) {
                case Preparing:
                case Attaching: {
                    // The status is written to its status file before replying, so the next
                    // request can restore it through the key.
                    ExtensionStatus.serialize(status);
                    String responseData = status.toResponseString();

                    HttpServletResponse response = (HttpServletResponse) res;
                    String encoding = this.environment.getCharEncoding();

                    // UTF-8 is used when no character encoding is configured.
                    if (null == encoding)
                        encoding = "UTF-8";

                    // Content-Type: text/plain; charset=UTF-8
                    response.setCharacterEncoding(encoding);
                    response.setContentType("text/plain");
                    response.getWriter().write(responseData);
                    // The response has been written, so the chain must not run for this request.
                    callChain = false;
                }
                break;
                default:
                    // Downstream components read the parsed items under this attribute name.
                    request.setAttribute("DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT", collection);
                    request.setAttribute("DEXTUPLOADJKEXTENSIONFILEENVIRONMENT", this.environment);
                    callChain = true;
                    break;
            }
        } else {
            // Other method requests and NOT multi-part form data requests
            // do file upload filter chain.
            callChain = true;
        }
        return callChain;
    }

    /**
     * Do module Processing filter.
     * {@inheritDoc}
     */
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException, ServletException {
        if (true == this.process(req, res)) {
            chain.doFilter(req, res);
        }
    }

    /**
     * Parses the multipart request, handling the DEXT_EXTENSION_ACTION field and the attached file parts.
     *
     * @param environment   the environment of uploadfilter environment
     * @param request       the HttpServletRequest of request
     * @param collection    the MultipartCollection of result collection
     * @return the ExtensionStatus of the current extension file upload
     * @throws IOException if an error in I/O processing occurs
     */
    private ExtensionStatus parseData(final Environment environment, final HttpServletRequest request, final MultipartCollection collection) throws IOException {
        FileItem file = null;
        MultipartItem item = null;
        MultipartFormDataParser ps = null;

        String charsetName = environment.getCharEncoding();
        String fieldName = null;
        String fieldValue = null;
        try {
            ExtensionStatus status = new ExtensionStatus();
            if (null == charsetName) {
                // Without a configured charset, the parser's own default is used.
                ps = new MultipartFormDataParser(environment, request);
            } else {
                ps = new MultipartFormDataParser(environment, request, charsetName);
            }
            // The current status is passed on every call, so parts after the action field see the
            // status object replaced below.
            while (null != (item = ps.parseNextItem(status))) {
                fieldName = item.getFieldName();
                // Parts without a field name are skipped.
                if (null != fieldName) {
                    if (MultipartType.Form == item.getItemType()) {
                        fieldValue = item.getValue();

                        if (fieldName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION)) {
                            Scanner scn = new Scanner(fieldValue);
                            String[] tokens = null;
                            String keyName = null, keyValue = null;
                            while (true == scn.hasNextLine()) {
                                // The limit of 2 keeps any further "=" in the value. For example,
                                // "name=a=b.txt" gives key "name" and value "a=b.txt". A line with
                                // no "=" gets an empty value. Values are trimmed; keys are not.
                                tokens = scn.nextLine().split("=", 2);
                                keyName = tokens[0];
                                keyValue = (tokens.length == 2) ? tokens[1].trim() : "";
                                // Lines are applied in order, so a repeated key overwrites the
                                // earlier one. Unknown keys and unknown type values are ignored.
                                if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_TYPE) && true == keyValue.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_TYPE_PREPARING)) {
                                    status.setActionType(ExtensionActionType.Preparing);
                                } else if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_TYPE) && true == keyValue.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_TYPE_ATTACHING)) {
                                    status.setActionType(ExtensionActionType.Attaching);
                                } else if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_KEY)) {
                                    status.setKey(keyValue);
                                } else if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_NAME)) {
                                    status.setFilename(keyValue);
                                } else if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_LOCAL)) {
                                    status.setRemotePath(keyValue);
                                } else if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_SIZE)) {
                                    // An empty or non-numeric size throws NumberFormatException.
                                    status.setFileSize(Long.parseLong(keyValue));
                                } else if (true == keyName.equals(JKExtensionUploadFilter.DEXT_EXTENSION_ACTION_MODIFIED)) {
                                    status.setModified(keyValue);
                                }
                            }
                            scn.close();

                            if (status.getActionType() == ExtensionActionType.Preparing) {
                                // An empty key marks the first Preparing request. A non-empty key
                                // asks to resume from the stored status.
                                if (status.getKey().isEmpty()) {
                                    status = makeNewPreparingStatus(environment, status);
                                } else {
                                    status = updateExtensionStatus(environment, status);
                                }
                            } else if (status.getActionType() == ExtensionActionType.Attaching) {
                                status = updateExtensionStatus(environment, status);
                            } else {
                                // the action field was sent without a known action type.
                                throw new JKException("[JK] There is a extension file upload request but the data to DEXT_EXTENSION_ACTION_TYPE is omitted.");
                            }

                        } else {
                            // The action field itself is never added to the collection; only other
                            // form fields are.
                            collection.addItem(new MultipartFormItem(item));
                        }
                    } else if (MultipartType.File == item.getItemType()) {
                        file = new MultipartFileItem(environment, item);

                        // The action field must come before the file part in the body. If it comes
                        // later, the status is not yet Attaching and the file is added as an
                        // ordinary upload.
                        if (ExtensionActionType.Attaching == status.getActionType()) {
                            status.setLocalFileSize(file.getFileSize());
                            // The file goes into the collection only once the upload is complete.
                            // Setting Done makes process hand the collection to the chain instead
                            // of answering the client.
                            if (status.isDone()) {
                                status.setActionType(ExtensionActionType.Done);
                                collection.addItem(file);
                            }
                        } else {
                            collection.addItem(file);
                        }
                    }
                }
            }
            return status;
        } finally {
            // The parser is closed even when parsing throws.
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Make new ExtensionStatus for preparing state and return.
     * @param environment  the Environment of uploadfilter environment
     * @param requestStatus       the ExtensionStatus of received by client request
     * @return the new ExtensionStatus to show current uploading status
     */
    private ExtensionStatus makeNewPreparingStatus(final Environment environment, final ExtensionStatus requestStatus) {
        ExtensionStatus status = new ExtensionStatus();
        try {
            // create the temporary file(*.DXT) in the temporary repository,
            // and the path of a status(*.DXT.EXTENSION) file to keep the status between requests.
            File tempDir = new File(environment.getTempRepository());
            // The directory is created on demand. Failure is reported only when the directory
            // still does not exist afterwards.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                throw new JKException(String.format(Locale.ENGLISH, "[JK] The temporary directory[%s] creation failed!", tempDir.getAbsolutePath()));
            }
            File tempFile = File.createTempFile("DEXT", ".DXT", tempDir);
            // The status file is named after the temporary file, for example DEXT123.DXT becomes
            // DEXT123.DXT.EXTENSION. Only its path is set here; it is written when process
            // serializes the status.
            File statusFilePath = new File(tempDir, tempFile.getName().concat(".EXTENSION"));
            status.setLocalFilePath(tempFile.getCanonicalPath());
            // A freshly created temporary file is empty, so this is 0.
            status.setLocalFileSize(tempFile.length());
            status.setStatusFilePath(statusFilePath.getCanonicalPath());

            status.setFilename(requestStatus.getFilename());
            status.setFileSize(requestStatus.getFileSize());
            status.setRemotePath(requestStatus.getRemotePath());
            status.setActionType(ExtensionActionType.Preparing);
            status.setModified(requestStatus.getModified());
            // The key is the encoded status file path(*.DXT.EXTENSION).
            status.setKey(ExtensionCryptor.encode(statusFilePath.getCanonicalPath()));
            return status;
        } catch (IOException e) {
            // JKException is thrown here without a throws clause, so it is unchecked and
            // propagates out of parseData.
            throw new JKException(e);
        }
    }

    /**
     * Update ExtensionStatus.
     * @param environment  the Environment of uploadfilter environment
     * @param requestStatus       the ExtensionStatus of received by client request
     * @return the new ExtensionStatus to show current uploading status
     */
    private ExtensionStatus updateExtensionStatus(final Environment environment, final ExtensionStatus requestStatus) {
        // The status is restored from the status file.
        ExtensionStatus status = new ExtensionStatus();
        try {
            // If the status carries no status file path, the path is recovered by decoding the
            // key.
            String statusFilePath = JKStringUtil.isNullOrWhiteSpace(requestStatus.getStatusFilePath()) ?
                    ExtensionCryptor.decode(requestStatus.getKey()) : requestStatus.getStatusFilePath();

            // The path comes from decoding the client-sent key, so it must resolve inside the
            // temporary repository. A path outside it is handled like a missing status file:
            // Preparing starts over and Attaching fails.
            if (false == this.isInTempRepository(environment, statusFilePath)) {
                throw new FileNotFoundException(String.valueOf(statusFilePath));
            }
            status = ExtensionStatus.deserialize(statusFilePath);
            // values from the client request
            status.setKey(requestStatus.getKey());
            status.setActionType(requestStatus.getActionType());
        } catch (FileNotFoundException e) {
            // When no status is stored, Preparing falls back to a fresh upload, while Attaching
            // cannot continue.
            if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
                status = makeNewPreparingStatus(environment, requestStatus);
                return status;
            } else if (ExtensionActionType.Attaching == requestStatus.getActionType()) {
                throw new JKException(String.format(Locale.ENGLISH, "[JK] File cannot be appended because the status information does not exist for the key(%s).", requestStatus.getKey()));
            }
        }

        // If the stored and requested file metadata differ, the file has changed since
        // preparation. Preparing then restarts; Attaching fails.
        if (false == this.validStatus(status, requestStatus)) {
            if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
                status = makeNewPreparingStatus(environment, requestStatus);
            } else if (ExtensionActionType.Attaching == requestStatus.getActionType()) {
                throw new JKException(String.format(Locale.ENGLISH, "[JK] File cannot be appended because the status information does not correspond for the key(%s).", requestStatus.getKey()));
            }
        } else {
            // The local size is re-read from disk so the client resumes at the byte count actually
            // stored. A missing temporary file counts as 0 bytes.
            File tempFile = new File(status.getLocalFilePath());
            if (tempFile.exists()) {
                status.setLocalFileSize(tempFile.length());
            } else {
                status.setLocalFileSize(0);
            }
        }

        return status;
    }

    /**
     * Checks whether the path is located inside the temporary repository.
     * @param environment the Environment of uploadfilter environment
     * @param path        the path of a status file
     * @return true if the path is inside the temporary repository.
     */
    private boolean isInTempRepository(final Environment environment, final String path) {
        if (null == path || null == environment.getTempRepository()) {
            return false;
        }
        try {
            String base = new File(environment.getTempRepository()).getCanonicalPath();
            // Both sides are canonicalized first, so ".." segments and symbolic links are resolved
            // before the prefix comparison.
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a sibling directory sharing the prefix does not
            // match. For example, with base /tmp/up, the path /tmp/upload2/x fails, while
            // /tmp/up/x passes.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Validate status.
     * @param source   the Status of ready status
     * @param target the Status of current status
     * @return if it's same are true.
     */
    private boolean validStatus(final ExtensionStatus source, final ExtensionStatus target) {
        boolean bSize = source.getFileSize() == target.getFileSize();
        boolean bFilename = source.getFilename().equals(target.getFilename());
        boolean bRemotePath = source.getRemotePath().equals(target.getRemotePath());
        boolean bModified = source.getModified().equals(target.getModified());
        // All four fields must match; a difference in any one invalidates the stored status.
        return bSize && bFilename && bRemotePath && bModified;
    }
}
