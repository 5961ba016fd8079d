/*
 * Reads a multipart/form-data POST body one part at a time; callers call parseNextItem repeatedly
 * until it returns null. The constructor checks the method, Content-Type and Content-Length, wraps
 * the request stream in an EntityBodyReader that knows the boundary, and builds a chain of size,
 * extension and filename filters whose outer link receives every file byte. Each call scans for a
 * Content-Disposition line and reads that part's headers. It then either decodes a form value in
 * memory or streams the file body through the filter chain into a new temp file or an appended
 * local file. One shared buffer carries every read, and form fields named DEXT_CHECKSUM_HASH fill
 * a queue that later attached file parts consume in order.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.AuthenticationComponent;
import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;
import brarerix.dextuploadnj.support.common.ExtensionActionType;
import brarerix.dextuploadnj.support.common.ExtensionStatus;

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

import javax.servlet.http.HttpServletRequest;

public class MultipartFormDataParser extends AuthenticationComponent implements Closeable, RequestParser {
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String BOUNDARY = "boundary=";
    private static final String CONTENT_DISPOSITION = "Content-Disposition: ";
	private static final String CONTENT_TYPE = "Content-Type: ";

    /**
     * 클라이언트 해쉬값이 저장된 Form field의 이름
     */
    private static final String FIELD_NAME_DEXT_CHECKSUM_HASH = "DEXT_CHECKSUM_HASH";

    /**
     * Source of all body bytes: it finds line ends and boundaries, and its end state decides when
     * parsing stops.
     */
    private MultipartReader reader;
    /**
     * Read size from the environment; it sizes outBuffer and sets the starting capacity of a form
     * value's byte stream.
     */
    private int bsize;
    /**
     * One reusable buffer: each read clears it, fills it through the reader and flips it before
     * use, so its contents are valid only until the next read.
     */
    private ByteBuffer outBuffer;
    /**
     * Charset for header lines, for the boundary bytes and for form values whose part names no
     * charset of its own.
     */
    private Charset charEncoding;
    private Environment environment;

    /**
     * Filter 체인에서 가장 마지막(최상위)에 존재하는 Filter 
     *  - '파일 확장자 필터', '업로드 총량 비교 필터', '파일의 사이즈 필터'를 가지고 있다. 
     * Multipart 요청에서 파일 파트를 읽을 때 사용한다.  
     */
    private FilteredChannel fchannel;

    /**
     * 파일별 사이즈 필터
     */
    private FileSizeFilter fsFilter;

    /**
     * 전체 업로드 총량 비교 필터 
     */
    private TotalSizeFilter tsFilter;

    /**
     * 클라이언트 해쉬값 Queue 
     *  - checksum을 사용할 때만 적용 
     */
    private Queue<Checksum> checksums;

    /**
     * Uses the request's own character encoding; when that is null, getCharsetEncoding falls back
     * to the JVM default charset.
     */
    public MultipartFormDataParser(Environment env, HttpServletRequest request) {
        this(env, request, request.getCharacterEncoding());
    }

    /**
     * Throws DEXTUploadNJDataParseFailedException for a non-POST method, a non-multipart
     * Content-Type, an unsupported charset, a missing boundary, a non-positive Content-Length
     * outside loose mode, or a failure opening the input stream.
     */
    public MultipartFormDataParser(Environment env, HttpServletRequest request, String charsetName) {
        super(env, request.getHeader("Host"));

        this.environment = env;

        String method = request.getMethod().toLowerCase(Locale.ENGLISH);
        if (false == method.equals("post")) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.<init>] The request method is not 'POST'.");
        }

        String contentType = request.getContentType();

        if (false == contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA)) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.<init>] The Content-Type of the request is not 'multipart/form-data' encryption.");
        }

        // The charset is settled first because the boundary is turned into bytes with it.
        this.charEncoding = getCharsetEncoding(charsetName);
        byte[] binBound = getBoundaryArray(contentType, this.charEncoding);

        this.bsize = this.environment.getSocketInputStreamReadBufferSize();

        // In loose mode a zero or unknown length is let through and handed to the reader as it is.
        long contentLength = getContentLength(request);
        if (false == this.environment.isLoosely()) {
            if (contentLength <= 0) {
                throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.<init>] Content-Length is %s.", contentLength));
            }
        }

        try {
            this.reader = new EntityBodyReader(
            		request.getInputStream(),
            	this.environment.isLoosely(),
                contentLength,
                binBound, 
                this.bsize,
                this.environment.isReadOnlyUntilZeroLength()
            );
        } catch (IOException e) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.<init>] Creating the multipart reader failed.", e);
        }
        this.outBuffer = ByteBuffer.allocate(this.bsize);

        //
        // Filter Chain 초기화
        //    : 기본 설정으로 한 후, 이전 상태가 있을 때 업데이트하도록 한다.
        //
        FilterAction action = this.environment.getFilterAction();
        // From innermost to outermost: NoFilter writes to disk, then the filename rule, extension
        // whitelist and per-file size checks wrap it, each with the same FilterAction.
        fsFilter = new FileSizeFilter(this.environment.getMaxFileSize(), action, 
            new FileExtensionFilter(this.environment.getWhiteExtensionArray(), action, 
                new FilenameRuleFilter(this.environment.getLimitFilenameRule(), action, 
                    new NoFilter()
                )
            )
        );

        // The total-size filter is the outermost link. fsFilter and tsFilter are also kept in
        // their own fields so parseFilePart can seed their counters with a local file's size when
        // attaching.
        tsFilter = new TotalSizeFilter(this.environment.getMaxTotalSize(), action, fsFilter);

        fchannel = tsFilter;

        // When checksums are off the queue stays null; parseStringPart and parseFilePart both test
        // that null to skip all checksum work.
        if (this.environment.isChecksumEnable()) {
        	checksums = new LinkedList<Checksum>();
        }
    }

    @Override
    public void close() {
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException e) {
                throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: MultipartFormDataParser.close]", e);
            }
        }
    }

    @Override
    public void flush() {
        if (this.reader != null) {
            this.reader.flush();
        }
    }

    @Override
    public MultipartItem parseNextItem() {
        // Same as passing a null ExtensionStatus, so any file part goes to a new temp file.
        return parseNextItem(null);
    }

    @Override
    public MultipartItem parseNextItem(ExtensionStatus action) {
        // Returns null when the body ends before a complete part header block. Otherwise it
        // returns a MultipartItem whose body has been read up to the next boundary, which leaves
        // the reader positioned for the next call.
        boolean hasCRLF = false;
        String text = null;
        HashMap<String, String> disposition = null;
        // Caps how many CRLF-ended lines, the blank closing line included, are read after
        // Content-Disposition.
        int headerMaxCount = 100;
        MultipartItem part = null;
        String[] tokens = null;

        try {
            // 한 줄씩 Content-Disposition 문자열을 찾을 때 까지 읽는다.
            while (!this.reader.isEnd()) {
                this.outBuffer.clear();
                // A read that reports no CRLF is not treated as a line and is skipped, so only
                // complete lines are compared.
                hasCRLF = this.reader.readByCRLF(this.outBuffer);
                this.outBuffer.flip();
                if (hasCRLF) {
                    text = NJStringUtil.convertEncodedString(this.outBuffer, this.charEncoding).trim();

                    // Content-Disposition를 발견하면 빠져 나간다.
                    if (text.startsWith(CONTENT_DISPOSITION)) {
                        break;
                    }
                }
            }

            // 리턴할 MultipartItem이 없으면 null을 리턴한다.
            if (this.reader.isEnd()) {
                return null;
            }

            // For 'Content-Disposition: form-data; name="a"; filename="x.txt"' the map holds
            // name=a and filename=x.txt, plus the first segment 'Content-Disposition: form-data'
            // as a key with an empty value.
            disposition = parseContentDisposition(text);
            part = new MultipartItem();
            part.setFieldHeader("Content-Disposition", text);
            part.setFieldName(disposition.get("name"));
            while (!this.reader.isEnd() && headerMaxCount > 0) {
                this.outBuffer.clear();
                hasCRLF = this.reader.readByCRLF(this.outBuffer);
                this.outBuffer.flip();
                // Line pieces without a CRLF neither count toward the cap nor end the header
                // block.
                if (!hasCRLF) continue;
                
                text = NJStringUtil.convertEncodedString(this.outBuffer, this.charEncoding).trim();
                headerMaxCount--;
                // A blank line ends the header block; the part body follows it.
                if (!NJStringUtil.isNullOrEmtpy(text)) {
                    tokens = divideHeaderParts(text);
                    // A header line without a colon is stored with an empty value.
                    part.setFieldHeader(tokens[0], tokens.length > 1 ? tokens[1] : ""); 
					
					// Trace: 'Content-Type: text/plain; charset=UTF-8' splits into MIME type
					// 'text/plain' and parameter 'charset=UTF-8', so the part charset becomes
					// UTF-8; with no parameters the charset is set to null.
					if (isContentTypeFieldHeader(text)) {
						tokens = divideHeaderValueParts(tokens[1]);
						part.setContentType(tokens[0]);
						part.setCharset(getCharsetFromContentTypePart(
								tokens.length > 1 ? tokens[1] : null));
					}
                } else {
                    break;
                }
            }

            // 리턴할 MultipartItem이 없으면 null을 리턴한다.
            if (this.reader.isEnd()) {
                return null;
            }

            // filename* is checked first, so a part that has both keys uses the decoded filename*
            // value. The presence of either key, even with an empty value, makes the part a file.
            if (disposition.containsKey("filename*")) {
                // 파일 파트인 경우, 파일을 읽어서 File Repository에 저장한다. (filename*이 우선)
                part.setItemType(MultipartType.File);
                part.setFilename(NJIoUtil.getFilename(NJStringUtil.decodeMultipartHeaderString(disposition.get("filename*"))));
                parseFilePart(part, this.fchannel, action);
            }
            else if (disposition.containsKey("filename")) {
                // 파일 파트인 경우, 파일을 읽어서 File Repository에 저장한다.
                part.setItemType(MultipartType.File);
                part.setFilename(NJIoUtil.getFilename(disposition.get("filename")));
                parseFilePart(part, this.fchannel, action);
            }
            else {
                // 문자열 파트인 경우, 문자열을 읽어서 MultipartItem에 설정한다.
                part.setItemType(MultipartType.Form);
                parseStringPart(part);
            }
        } finally {
        }
        return part;
    }

    /**
     * Collects the whole value in memory until the reader reports the boundary, then decodes it
     * once, so a multibyte character split across two reads still decodes correctly. The part's
     * own Content-Type charset takes precedence over the request charset. If the body ends with no
     * boundary, an exception naming the field is thrown.
     */
    private void parseStringPart(MultipartItem part) {
        boolean hasBoundary = false;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream(this.bsize);

            while (!this.reader.isEnd() && !hasBoundary) {
                this.outBuffer.clear();
                hasBoundary = this.reader.readByBoundary(this.outBuffer);
                this.outBuffer.flip();
                while (this.outBuffer.hasRemaining()) {
                    baos.write(this.outBuffer.get());
                }
                if (hasBoundary) {
                    Charset cs = null;
                    if (null != part.getCharset()) {
                        if (false == Charset.isSupported(part.getCharset())) {
                            throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.parseStringPart] Not supported charset: %1$s", part.getCharset()));
                        }
                        cs = Charset.forName(part.getCharset());
                    } else {
                        cs = this.charEncoding;
                    }

                    try {
                        part.setValue(baos.toString(cs.name()));
                        
                        // 클라이언트 해쉬값을 받았을 경우 값을 설정한다. (해쉬값이 맞는지 확인은 모든 파일을 받고 한다.)
                        if (null != this.checksums && part.getFieldName().equals(FIELD_NAME_DEXT_CHECKSUM_HASH)) {
                        	Checksum chksm = new Checksum();
                        	chksm.setClientHash(part.getValue());
                        	
                        	this.checksums.offer(chksm);
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.parseStringPart] Not supported charset: %1$s", cs.name()));
                    }
                }
            }
            if (!hasBoundary) {
                throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseStringPart] It can't find the boundary of the '%s' field!", part.getFieldName()));
            }
        } finally {
            NJIoUtil.closeIO(baos);
        }
    }

    /**
     * Streams one file body through filterChannel into a file. For an Attaching action the bytes
     * are appended to the local file path the action names; otherwise a new DEXT*.DXT temp file is
     * made in the temp repository, and the directory is created first if needed. The part's temp
     * path is set, and its stored and original sizes are set once the boundary is found.
     */
    private void parseFilePart(MultipartItem part, 
    		                   FilteredChannel filterChannel,
    		                   ExtensionStatus action) {
        FileOutputStream fos = null;
        FileChannel channel = null;
        File tempFile = null;
        boolean hasBoundary = false;
        boolean completed = false;
        long originSize = 0;

        // Only an Attaching action changes behaviour; a null action or any other type writes a new
        // temp file.
        boolean isExtension = (null != action && action.getActionType() == ExtensionActionType.Attaching);
        // Checksums apply only to attached files, and only when the queue exists.
        boolean mustChecksum = null != this.checksums && isExtension;
        
        Checksum chksm = null;

        try {
        	if (mustChecksum) {
        		// Takes the oldest client hash, so the DEXT_CHECKSUM_HASH field for this file must
        		// come earlier in the body; an empty queue fails the part before any file is
        		// opened.
        		chksm = this.checksums.poll();
        		if (null == chksm) {
                	throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] The Checksum object doesn't exist for the current file(%s).", part.getFilename()));
        		} 
        	}
            
        	if (isExtension) {
                tempFile = new File(action.getLocalFilePath());
                fos = new FileOutputStream(tempFile, true);
        	} else {
        		File tempDir = new File(this.environment.getTempRepository());
        		if (false == tempDir.exists()) {
        			if (false == tempDir.mkdirs()) {
        				throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] The temporary directory[%1$s] creation failed!", tempDir.getAbsolutePath()));
        			}
        		}
        		
        		tempFile = File.createTempFile("DEXT", ".DXT", tempDir);
                fos = new FileOutputStream(tempFile);
        	}
            
            channel = fos.getChannel();
            
            // Binding at the outer link passes the channel and item down the chain;
            // TotalSizeFilter restarts its checking here and NoFilter restarts its count.
            filterChannel.setFileChannel(channel, part);
            part.setTempFilePath(tempFile.getAbsolutePath());
            // Seeding with the local file's size makes the limits count bytes already on disk. For
            // example, with a 40-byte local file, the running total is set to 40, and 70 more
            // bytes bring the total-size filter to 110.
            if (isExtension) {
                this.fsFilter.setCurrentSize(action.getLocalFileSize());
                this.tsFilter.setAccumulatedSize(action.getLocalFileSize());
            }

            while (!this.reader.isEnd() && !hasBoundary) {
                this.outBuffer.clear();
                hasBoundary = this.reader.readByBoundary(this.outBuffer);
                this.outBuffer.flip();
                // After flip, limit() is the byte count of this read; it is counted whether or not
                // a filter later drops those bytes.
                originSize += this.outBuffer.limit();
                // The hash covers every byte read, before any filtering, so it reflects what the
                // client sent rather than what was stored.
                if (mustChecksum) {
                	// 해쉬 생성
                	chksm.makeHash(this.outBuffer);
                }
                filterChannel.writeToDiskAfterChecking(this.outBuffer);

                // Sizes are recorded only when the boundary is found; the stored size comes from
                // the filter chain, and TotalSizeFilter reports 0 for a part it has filtered.
                if (hasBoundary) {
                    part.setFileSize(filterChannel.getFileSize()); // 저장된 파일의 크기
                    part.setOriginalFileSize(originSize);          // 원본 파일의 크기
                }
            }

            if (false == hasBoundary) {
                throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] It can't find the '%s' boundary of the '%s' field!", part.getFilename(), part.getFieldName()));
            }
            
            if (mustChecksum) {
            	// The comparison runs only after the whole body has been hashed and the boundary
            	// found.
            	if (false == chksm.check()) {
                    throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: MultipartFormDataParser.parseFilePart] The checksum of the '%s' is not valid.", part.getFilename()));
            	}
            }
            completed = true;
        } catch (DEXTUploadNJException ex) {
            // DEXTUploadNJException instances pass through unchanged; anything else, such as an
            // IOException from creating the file, is wrapped in
            // DEXTUploadNJDataParseFailedException.
            throw ex;
        } catch (Exception ex) {
            throw new DEXTUploadNJDataParseFailedException(ex);
        } finally {
            // The streams are closed first so the file can be deleted afterwards.
            NJIoUtil.closeIO(channel, fos);
            // A new temp file of a part that failed is never handed out, so it is removed here. The
            // local file of an Attaching action stays.
            if (false == completed && false == isExtension && null != tempFile) {
                NJIoUtil.tryToDeleteFile(tempFile);
            }
        }
    }

    /**
     * HttpServletRequest가 POST 요청이고 Content-Type이 MULTIPART_FORM_DATA인지 판단한다. 
     * 
     * @param request HttpServletRequest
     * @return MultipartFormDataParser가 분석할 수 있는 HttpServletRequest인 경우 true, 그렇지 않은 경우 false
     */
    public static boolean isMultipartFromData(HttpServletRequest request) {
        // Makes the same method and type tests as the constructor, but tolerates nulls and returns
        // false instead of throwing; Content-Length and the boundary are not checked.
        String contentType = request.getContentType();
        String method = request.getMethod();
        return (method != null) &&
            method.toLowerCase(Locale.ENGLISH).equals("post") &&
            (contentType != null) &&
            contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA);
    }

    /**
     * A null name falls back to the JVM default charset; a name the JVM does not support raises
     * DEXTUploadNJDataParseFailedException.
     */
    private Charset getCharsetEncoding(String charsetName) {
        if (charsetName == null) {
            return Charset.defaultCharset(); 
        }

        if (Charset.isSupported(charsetName)) {
            return Charset.forName(charsetName);
        }

        throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.getCharsetEncoding] Not supported charset: %1$s", charsetName));
    }

    /**
     * BOUNDARY를 추출한다.
     * 
     * @param contentType HttpServletRequest의 Content-Type
     * @return boundary의 byte[]
     */
    private byte[] getBoundaryArray(String contentType, Charset charEncoding) {
        // The boundary is the value after the last "boundary=", up to a following parameter. For
        // example, 'multipart/form-data; boundary="xyz"' gives xyz. Quotes are removed only when
        // they wrap both ends, and a header without it has an empty boundary.
        int index = contentType.toLowerCase(Locale.ENGLISH).lastIndexOf(BOUNDARY);
        String strBoundary = (index < 0) ? "" : contentType.substring(index + BOUNDARY.length()).split("\\s*;", 2)[0];
        if (1 > strBoundary.length()) {
            throw new DEXTUploadNJDataParseFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: MultipartFormDataParser.getBoundaryArray] The boundary dose not exist. Content-Type: %1$s", contentType));
        }
        if (strBoundary.startsWith("\"") && strBoundary.endsWith("\"")) {
            strBoundary = strBoundary.substring(1, strBoundary.length() - 1);
        } else if (strBoundary.startsWith("'") && strBoundary.endsWith("\'")) {
            strBoundary = strBoundary.substring(1, strBoundary.length() - 1);
        }
        // The boundary is encoded in the request charset, the same one used to decode header
        // lines.
        return strBoundary.getBytes(charEncoding);
    }

    /**
     * Content-Length 값을 읽는다.<br>
     * request.getContentLength()가 음수이면 Content-Length 헤더 값을 사용한다.<br>
     * NULL 값으로 long으로 변환 시 exception이 발생한다.<br>
     *  
     * @param req HttpServeltRequest
     * @return long의 Content-Length
     */
    private long getContentLength(HttpServletRequest req) {
        // getContentLength returns an int and gives -1 when the length is unknown, which is when
        // the header value is read instead.
        long contentLength = req.getContentLength();
        if (contentLength < 0) {
            try {
                contentLength = Long.parseLong(req.getHeader("Content-Length"));
            } catch (NumberFormatException e) {
                // A missing or non-numeric header makes parseLong throw NumberFormatException,
                // which becomes 0; the constructor then rejects the request unless loose mode is
                // on.
                contentLength = 0;
            }
        }
        return contentLength;
    }

    /**
     * Content-Disposition 헤더 값을 파싱한다.
     * 
     * @param source 파싱할 대상
     * @return 파라미터 이름과 값의 맵
     */
    private HashMap<String, String> parseContentDisposition(String source) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Segments are split at ';' with surrounding spaces trimmed. Each segment splits only at
        // its first '=', so a value may contain '='. Every double quote in a value is removed, not
        // just the outer pair, and a later duplicate key replaces an earlier one.
        String[] parts = source.split("\\s*;\\s*");

        for (String p : parts) {
            String[] pair = p.split("=", 2);
            if (pair.length == 2) {
                pair[1] = pair[1].replace("\"", "");
            }
            parameters.put(pair[0], 2 == pair.length ? pair[1] : "");
        }

        return parameters;
    }
    
    /**
     * Content-Type 로우 헤더 확인 (MultipartItem 인 경우, CharSet 확인) 
     * 
     * @return Content-Type이 맞으면 true, 아니면 false
     */
    private boolean isContentTypeFieldHeader(String line) {
        if (null == line) {
            return false;
        }
        // The match is case-sensitive and needs one space after the colon, so a 'content-type:'
        // line is still stored as a header but sets no content type or charset.
        return (0 == line.indexOf(CONTENT_TYPE));
    }
    
    /**
     * 필드 라인을 Field Name, Field Value로 분리 
     * 
     * @param line
     * @return Field Name, Field Value
     */
    private String[] divideHeaderParts(String line) {
        // Splits at the first colon only and trims spaces around it, so 'X-A: b:c' gives 'X-A' and
        // 'b:c'.
        return line.split("\\s*:\\s*", 2);
    }
    
    /**
     * Content-Type의 해더값을 분리 (MIME, 기타) 
     * 
     * @param headerValue
     * @return Field Values
     */
    private String[] divideHeaderValueParts(String headerValue) {
        // Only the first ';' separates, so all remaining parameters stay in the second element for
        // getCharsetFromContentTypePart to scan.
        return headerValue.split("\\s*;\\s*", 2);
    }
    
    /**
     * 헤더 라인에서 Charset 값을 추출한다. 
     * 
     * @param part
     * @return Charset 문자열
     */
    private String getCharsetFromContentTypePart(String part) {
        if (null == part) {
            return null;
        }
        // "charset=UTF-8" gives "UTF-8". Other parameters are passed over, and without a charset
        // parameter the result is null.
        for (String parameter : part.split("\\s*;\\s*")) {
            String[] tokens = parameter.split("\\s*=\\s*", 2);
            // The parameter name is matched case-insensitively; the value is returned as written,
            // with any quotes kept.
            if (tokens.length == 2 && tokens[0].equalsIgnoreCase("charset")) {
                return tokens[1];
            }
        }
        return null;
    }
}
