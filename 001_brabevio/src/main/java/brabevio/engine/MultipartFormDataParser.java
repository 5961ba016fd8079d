package brabevio.engine;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.JKStringUtil;
import brabevio.license.AuthenticationComponent;
import brabevio.support.common.ExtensionActionType;
import brabevio.support.common.ExtensionStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * This is the {@link RequestParser} implementation class for HTTPRequest with
 * content-type == "multipart/form-data".
 * 
 */
public class MultipartFormDataParser extends AuthenticationComponent implements Closeable, RequestParser {
    private final static String MULTIPART_FORM_DATA = "multipart/form-data";
    private final static String BOUNDARY = "boundary=";
    private final static String CONTENT_DISPOSITION = "Content-Disposition: ";
    private final static String CONTENT_TYPE = "Content-Type: ";

    private final static String FIELD_NAME_DEXT_CHECKSUM_HASH = "DEXT_CHECKSUM_HASH";

    private MultipartReader reader;
    private int bsize;
    private ByteBuffer outBuffer;
    private Charset charEncoding;
    private Environment environment;

    private FilteredChannel fchannel;

    private FileSizeFilter fsFilter;
    private TotalSizeFilter tsFilter;

    private Queue<Checksum> checksums;

    /**
     * Create a new instance to parse a given {@link HttpServletRequest}.
     * 
     * @param env     is an {@link Environment} object.
     * @param request is an {@link HttpServletRequest} object.
     * @throws JKException if some errors were occurred.
     */
    public MultipartFormDataParser(Environment env, HttpServletRequest request) {
        // Uses the request's own character encoding; when the request declares none,
        // getCharsetEncoding falls back to the JVM default charset.
        this(env, request, request.getCharacterEncoding());
    }

    /**
     * Create a new instance to parse a given {@link HttpServletRequest} with an
     * encoding information.
     * 
     * @param env         is an {@link Environment} object.
     * @param request     is an {@link HttpServletRequest} object.
     * @param charsetName specify the character encoding which is used for parsing
     *                    request.
     * @throws JKException if some errors were occurred.
     */
    public MultipartFormDataParser(Environment env, HttpServletRequest request, String charsetName) {
        super(env, request.getHeader("Host"));

        // ---------------------------------------------------------------------------------
        // Checking Request Method and Content-Type
        // ---------------------------------------------------------------------------------
        environment = env;

        // Lower-casing with Locale.ENGLISH keeps the comparison independent of the server's
        // default locale, where some languages map 'I' to a different lowercase letter.
        String method = request.getMethod().toLowerCase(Locale.ENGLISH);
        if (false == method.equals("post")) {
            throw new JKException("[JK] The request method is not 'POST'.");
        }

        String contentType = request.getContentType();
        // Only the prefix is compared, so the parameters after the media type, such as the
        // boundary, are allowed.
        if (false == contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA)) {
            throw new JKException("[JK] The Content-Type of the request is not 'multipart/form-data' encryption.");
        }

        // ---------------------------------------------------------------------------------
        // Parsing a boundary
        // ---------------------------------------------------------------------------------
        charEncoding = getCharsetEncoding(charsetName);
        // The boundary is encoded with the same charset that later decodes header lines, so both
        // use one encoding.
        byte[] binBound = getBoundaryArray(contentType, charEncoding);

        // This size is used for both the reader's buffer and outBuffer, so each readByCRLF or
        // readByBoundary call hands back at most this many bytes.
        bsize = environment.getSocketInputStreamReadBufferSize();
        long contentLength = getContentLength(request);

        // Outside loose mode a positive length is required. getContentLength yields 0 when neither
        // the servlet nor the header gives a usable value, so such requests stop here.
        if (false == environment.isLoosely() && 0 >= contentLength) {
            throw new JKException(String.format(Locale.ENGLISH, "[JK] Content-Length is %s.", contentLength));
        }

        try {
            this.reader = new EntityBodyReader(request.getInputStream(),
                    environment.isLoosely(),
                    contentLength,
                    binBound,
                    bsize,
                    environment.isReadOnlyUntilZeroLength());
        } catch (IOException e) {
            throw new JKException("[JK] Creating the multipart reader failed.", e);
        }

        // One buffer is shared by every read of this parser: each use clears it before reading and
        // flips it before consuming.
        this.outBuffer = ByteBuffer.allocate(bsize);

        FilterAction action = environment.getFilterAction();

        // The chain runs TotalSizeFilter, FileSizeFilter, FileExtensionFilter, FilenameRuleFilter,
        // NoFilter, and only NoFilter writes to disk. fsFilter and tsFilter are kept as fields so
        // that appended uploads can seed their sizes.
        fsFilter = new FileSizeFilter(environment.getMaxFileSize(),
                action,
                new FileExtensionFilter(environment.getWhiteExtensionArray(),
                        action,
                        new FilenameRuleFilter(environment.getLimitFilenameRule(), action, new NoFilter())));

        tsFilter = new TotalSizeFilter(environment.getMaxTotalSize(), action, fsFilter);

        // fchannel is the head of the chain, so every write passes the total-size check first.
        fchannel = tsFilter;

        if (this.environment.isChecksumEnable()) {
            // The queue doubles as the checksum switch. When checksums are disabled it stays null
            // and both part parsers skip hashing.
            this.checksums = new LinkedList<>();
        }
    }

    /**
     * Close and release currently used resources.
     * 
     * @throws JKException if some errors were occurred.
     */
    @Override
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                throw new JKException(e);
            }
        }
    }

    /**
     * Flush remaining data of the underlying reader.
     */
    @Override
    public void flush() {
        if (reader != null) {
            reader.flush();
        }
    }

    /**
     * Parse the current position and create the next item.
     * 
     * @return An MultipartItem object which represents current Item. This method
     *         will return null if it reaches the end of a request, if it has
     *         trouble moving the cursor.
     * @throws JKException if parsing some error was occurred.
     */
    @Override
    public MultipartItem parseNextItem() {
        return this.parseNextItem(null);
    }

    /**
     * Parse the current position and create the next item.
     * 
     * @param action is a {@link ExtensionStatus} constant to handle large files.
     *               This parameter can be null.
     * @return An MultipartItem object which represents current Item. This method
     *         will return null if it reaches the end of a request, if it has
     *         trouble moving the cursor.
     * @throws JKException if parsing some error was occurred.
     */
    @Override
    public MultipartItem parseNextItem(ExtensionStatus action) {
        // ---------------------------------------------------------------------------------
        // Phase 01: Verify Content-Disposition, actual value
        // ---------------------------------------------------------------------------------
        boolean hasCRLF = false;
        String text = null;
        HashMap<String, String> disposition = null;

        // Caps the header lines read after Content-Disposition at 100. When the cap is used up,
        // header scanning stops and the body is read. Only complete CRLF lines count.
        int headerMaxCount = 100;
        MultipartItem part = null;
        String[] tokens = null;

        while (true) {
            // first, Move to next PartItem.
            if (reader.isEnd() == false) {
                outBuffer.clear();
                hasCRLF = reader.readByCRLF(this.outBuffer);
                outBuffer.flip();

                if (hasCRLF) {
                    text = JKStringUtil.convertEncodedString(outBuffer, charEncoding).trim();
                } else {
                    // A chunk without CRLF is a line that did not end within this read. Its bytes
                    // are dropped and scanning goes on.
                    continue;
                }

                // If it's a next part, parse 'Content-Disposition'.
                if (text.startsWith(CONTENT_DISPOSITION) == false) {
                    // Preamble, boundary lines and anything else before a Content-Disposition line
                    // are skipped. The match is case-sensitive and needs exactly one space after
                    // the colon.
                    continue;
                }
            }
            // 접근: 경계선 감지 or InputStream 감지!
            if (reader.isEnd()) {
                return null;
            }

            // Here text is always the Content-Disposition line found above, because the
            // end-of-stream case has already returned.
            disposition = parseContentDisposition(text);

            part = new MultipartItem();
            part.setFieldHeader("Content-Disposition", text);
            part.setFieldName(disposition.get("name"));
            break;
        }

        // ---------------------------------------------------------------------------------
        // Phase 02: Content-Type or extra fields
        // ---------------------------------------------------------------------------------
        while (true) {
            if (reader.isEnd() == false && headerMaxCount > 0) {
                outBuffer.clear();
                hasCRLF = reader.readByCRLF(this.outBuffer);
                outBuffer.flip();

                if (hasCRLF) {
                    text = JKStringUtil.convertEncodedString(outBuffer, charEncoding).trim();
                } else {
                    continue;
                }
                headerMaxCount--;

                // (이상 반환 조건은 reader.isEnd()==true임) 비어 있을 수 있는 Content-Type, Content-Disposition 필드 헤더 검사
                if (JKStringUtil.isNullOrEmpty(text) == false) {
                    // Splits at the first colon only, so colons inside the value survive. A line
                    // without a colon is stored with an empty value.
                    tokens = divideHeaderParts(text);

                    // 비어있는 경우 여기서부터는 오류일 가능성이 커짐.. 또는 실제 Content 검사로 바로 넘어 감.
                    part.setFieldHeader(tokens[0], (tokens.length > 1) ? tokens[1] : "");

                    // A match guarantees tokens[1]: the line was trimmed, so something other than
                    // spaces follows 'Content-Type: '.
                    if (isContentTypeFieldHeader(text)) {
                        // Content-Type: text/plain; charset=EUC-KR을 처리
                        tokens = divideHeaderValueParts(tokens[1]);

                        part.setContentType(tokens[0]);
                        // 'text/plain; charset=EUC-KR' gives content type 'text/plain' and charset
                        // 'EUC-KR'. Without a parameter the charset stays null.
                        part.setCharset(getCharsetFromContentTypePart((tokens.length > 1) ? tokens[1] : null));
                    }
                } else {
                    // An empty line ends the part headers, as the multipart format requires, and
                    // the body starts on the next line.
                    break;
                }
            } else {
                break;
            }
        }

        // 감지: 경계선 감지 or InputStream 감지!
        if (reader.isEnd()) {
            // A part whose headers run into the end of the stream has no body and yields no item.
            return null;
        }

        // ---------------------------------------------------------------------------------
        // Phase 03: Gathering content
        // ---------------------------------------------------------------------------------
        if (disposition.containsKey("filename*")) {
            part.setItemType(MultipartType.File);
            part.setFilename(
                    JKIoUtil.getFilename(JKStringUtil.decodeMultipartHeaderString(disposition.get("filename*"))));

            parseFilePart(part, fchannel, action);
            return part;
        } else if (disposition.containsKey("filename")) {
            part.setItemType(MultipartType.File);
            part.setFilename(JKIoUtil.getFilename(disposition.get("filename")));

            parseFilePart(part, fchannel, action);
            return part;
        } else {
            // It being handled as a string type.
            part.setItemType(MultipartType.Form);
            // A part without any filename parameter is read fully into memory as text.
            parseStringPart(part);

            return part;
        }
    }

    /**
     * Reads a form field up to its boundary. The bytes are collected first and decoded once, so a
     * multibyte character split across two reads decodes whole. The part's own charset wins over
     * the request encoding.
     */
    private void parseStringPart(MultipartItem part) {
        boolean hasBoundary = false;

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(bsize);

            while (reader.isEnd() == false && hasBoundary == false) {
                outBuffer.clear();
                hasBoundary = this.reader.readByBoundary(this.outBuffer);
                outBuffer.flip();

                while (outBuffer.hasRemaining()) {
                    baos.write(outBuffer.get());
                }

                if (hasBoundary) {
                    Charset cs = null;

                    // charset이 있는 경우와 그렇지 않은 경우가 있음.
                    if (part.getCharset() != null) {
                        if (false == Charset.isSupported(part.getCharset())) {
                            throw new JKException(
                                    String.format(Locale.ENGLISH, "[JK] Not supported charset: %1$s", part.getCharset()));
                        }
                        cs = Charset.forName(part.getCharset());
                    } else {
                        cs = charEncoding;
                    }

                    try {
                        part.setValue(baos.toString(cs.name()));

                        // Each DEXT_CHECKSUM_HASH field queues one client hash, and file parts
                        // consume them in arrival order. A hash field must therefore come before
                        // the file part it covers.
                        if (this.checksums != null && part.getFieldName().equals(FIELD_NAME_DEXT_CHECKSUM_HASH)) {
                            Checksum chksm = new Checksum();
                            chksm.setClientHash(part.getValue());
                            this.checksums.offer(chksm);
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new JKException(String.format(Locale.ENGLISH, "[JK] Not supported charset: %1$s",
                                cs.name()));
                    }
                }
            }

            // Reaching the end of the stream before the boundary means the field is truncated.
            if (hasBoundary == false) {
                throw new JKException(
                        String.format("[JK] It can't find the boundary of the '%s' field!", part.getFieldName()));
            }
        } finally {
            JKIoUtil.closeIO(baos);
        }
    }

    /**
     * Streams a file part through the filter chain. The bytes go into a new temporary file, or are
     * appended to the local file named by an Attaching action.
     */
    private void parseFilePart(MultipartItem part, FilteredChannel filterChannel, ExtensionStatus action) {
        FileOutputStream fos = null;
        FileChannel channel = null;
        File tempFile = null;
        boolean hasBoundary = false;
        boolean completed = false;
        long originSize = 0L;

        boolean isExtension = (action != null && action.getActionType() == ExtensionActionType.Attaching);
        // Checksums are verified only for appended data, and only when checksum support is
        // enabled.
        boolean mustChecksum = (this.checksums != null && isExtension);
        Checksum chksm = null;

        try {
            if (mustChecksum) {
                chksm = this.checksums.poll();

                // An empty queue means no DEXT_CHECKSUM_HASH field came before this file part.
                if (chksm == null) {
                    throw new JKException(String.format(
                            "[JK] The Checksum object doesn't exist for the current file(%s).", part.getFilename()));
                }
            }

            if (isExtension) {
                tempFile = new File(action.getLocalFilePath());
                // Append mode, so the new bytes extend the partial file already on disk.
                fos = new FileOutputStream(tempFile, true);
            } else {
                File tempDir = new File(environment.getTempRepository());

                // 임시디렉토리가 만들어 지지 않았다면 만들어 줌.
                if (tempDir.exists() == false && tempDir.mkdirs() == false) {
                    throw new JKException(String.format("[JK] The temporary directory[%1$s] creation failed!",
                            tempDir.getAbsolutePath()));
                }

                tempFile = File.createTempFile("DEXT", ".DXT", tempDir);
                fos = new FileOutputStream(tempFile);
            }

            channel = fos.getChannel();
            // Must run before any write: it hands the new channel to the chain and re-initialises
            // the chain's per-file state.
            filterChannel.setFileChannel(channel, part);

            part.setTempFilePath(tempFile.getAbsolutePath());

            if (isExtension) {
                // For appended data both limits start from the size already on disk. This must
                // follow setFileChannel, which re-initialises the chain. tsFilter's running total
                // is replaced, not increased.
                fsFilter.setCurrentSize(action.getLocalFileSize());
                tsFilter.setAccumulatedSize(action.getLocalFileSize());
            }

            while (reader.isEnd() == false && hasBoundary == false) {
                outBuffer.clear();
                hasBoundary = this.reader.readByBoundary(outBuffer);
                outBuffer.flip();
                // originSize counts every received byte, including chunks the filters drop. The
                // item's file size comes from the chain and is 0 when the total-size filter
                // discarded the file.
                originSize += outBuffer.limit();

                if (mustChecksum) {
                    // The hash is fed the raw chunk before the filters see it.
                    chksm.makeHash(outBuffer);
                }

                filterChannel.writeToDiskAfterChecking(outBuffer);

                if (hasBoundary) {
                    // Sizes are recorded only once the boundary is found; otherwise the exception
                    // below is thrown.
                    part.setFileSize(filterChannel.getFileSize());
                    part.setOriginalFileSize(originSize);
                }
            } // while

            if (hasBoundary == false) {
                throw new JKException(
                        String.format("[JK] It can't find the '%s' boundary of the '%s' field!", part.getFilename(),
                                part.getFieldName()));
            }

            if (mustChecksum) {
                if (false == chksm.check()) {
                    throw new JKException(
                            String.format("[JK] The checksum of the '%s' is not valid.", part.getFilename()));
                }
            }
            completed = true;
        } catch (JKException ex) {
            // Rethrown unchanged so a JKException is not wrapped twice. Other exceptions, such as
            // I/O failures creating the file, are wrapped below.
            throw ex;
        } catch (Exception ex) {
            throw new JKException(ex);
        } finally {
            JKIoUtil.closeIO(channel, fos);
            // A new temp file of a part that failed is never handed out, so it is removed here. The
            // local file of an Attaching action stays.
            if (false == completed && false == isExtension && tempFile != null) {
                JKIoUtil.tryToDeleteFile(tempFile);
            }
        }
    }

    /**
     * Check a given {@link HttpServletRequest} is multipart/form-data or not.
     * 
     * @param request is an {@link HttpServletRequest} object.
     * @return true only if a given {@link HttpServletRequest} is multipart/form-data
     *         with "POST" method.
     */
    public static boolean isMultipartFromData(HttpServletRequest request) {
        String contentType = request.getContentType();
        String method = request.getMethod();

        // Same checks as the constructor, but null-safe: it returns false instead of throwing.
        return (method != null
                && method.toLowerCase(Locale.ENGLISH).equals("post") && contentType != null
                && contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA));
    }

    private Charset getCharsetEncoding(String charsetName) {
        // A missing encoding name falls back to the JVM default charset.
        if (charsetName == null) {
            return Charset.defaultCharset();
        }

        if (Charset.isSupported(charsetName)) {
            return Charset.forName(charsetName);
        }

        throw new JKException(String.format(Locale.ENGLISH, "[JK] Not supported charset: %1$s", charsetName));
    }

    private byte[] getBoundaryArray(String contentType, Charset charEncoding) {
        // The value after the last 'boundary=' is taken, up to a following parameter. The search is
        // case-insensitive, and a header without it has an empty boundary.
        int index = contentType.toLowerCase(Locale.ENGLISH).lastIndexOf(BOUNDARY);
        String strBoundary = (index < 0) ? "" : contentType.substring(index + BOUNDARY.length()).split("\\s*;", 2)[0];

        if (1 > strBoundary.length()) {
            throw new JKException(String.format(Locale.ENGLISH, "[JK] The boundary dose not exist. Content-Type: %1$s",
                    contentType));
        } else {
            // One pair of matching quotes is removed: boundary="abc" gives abc.
            if (strBoundary.startsWith("\"") && strBoundary.endsWith("\"")) {
                strBoundary = strBoundary.substring(1, strBoundary.length() - 1);
            } else if (strBoundary.startsWith("'") && strBoundary.endsWith("'")) {
                strBoundary = strBoundary.substring(1, strBoundary.length() - 1);
            }
        }

        return strBoundary.getBytes(charEncoding);
    }

    private long getContentLength(HttpServletRequest request) {
        // getContentLength() returns an int and reports -1 both for an unknown length and for one
        // over Integer.MAX_VALUE. Parsing the header as a long then allows larger bodies.
        long contentLength = request.getContentLength();

        // Fall back to the Content-Length header when the request reports an unknown length.
        if (contentLength < 0L) {
            try {
                contentLength = Long.parseLong(request.getHeader("Content-Length"));
            } catch (NumberFormatException e) {
                // A missing header makes parseLong(null) throw NumberFormatException; that case
                // and a non-numeric value both yield 0.
                contentLength = 0L;
            }
        }

        return contentLength;
    }

    /**
     * 'Content-Disposition: form-data; name="f"; filename="a.txt"' gives the key
     * 'Content-Disposition: form-data' with an empty value, name mapped to f and filename mapped
     * to a.txt. Only the first '=' splits, and every double quote in a value is removed.
     */
    private HashMap<String, String> parseContentDisposition(String source) {
        HashMap<String, String> parameters = new HashMap<>();

        String[] parts = source.split("\\s*;\\s*");
        String[] pair = null;

        for (String p : parts) {
            pair = p.split("=", 2);

            if (pair.length == 2) {
                pair[1] = pair[1].replace("\"", "");
            }

            parameters.put(pair[0], (2 == pair.length) ? pair[1] : "");
        }

        return parameters;
    }

    private boolean isContentTypeFieldHeader(String line) {
        if (line == null) {
            return false;
        }

        // Case-sensitive match at the start of the line, with exactly one space after the colon.
        return (line.indexOf(CONTENT_TYPE) == 0);
    }

    private String[] divideHeaderParts(String line) {
        return line.split("\\s*:\\s*", 2);
    }

    private String[] divideHeaderValueParts(String headerValue) {
        return headerValue.split("\\s*;\\s*", 2);
    }

    private String getCharsetFromContentTypePart(String part) {
        if (part == null) {
            return null;
        }

        // 'charset=EUC-KR' gives EUC-KR. Other parameters are passed over, and without a charset
        // parameter the result is null.
        for (String parameter : part.split("\\s*;\\s*")) {
            String[] tokens = parameter.split("\\s*=\\s*", 2);

            if (tokens.length == 2 && tokens[0].equalsIgnoreCase("charset")) {
                return tokens[1];
            }
        }

        return null;
    }
}
