package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import javax.servlet.ServletInputStream;

/**
 * Splits a multipart body from the servlet stream, holding at most maxBufferSize bytes in a cache.
 * Between calls the cache is in write mode; each read call loads it, flips it, consumes from it
 * and compacts it.
 */
public class EntityBodyReader implements MultipartReader {

    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;
    private static final byte DASH = 0x2D;

    private byte[] boundary;
    private byte[] partition;
    private byte[] terminator;
    private int bufferLenth;
    private long remainLength;
    private long entityLength;
    private boolean noMoreRead;
    private boolean noMoreCache;
    private ServletInputStream stream;
    private BoundarySearchResult searchResult;
    private byte[] buffer;
    private ByteBuffer cache;
    private boolean loosely;
    private boolean readByZero;
    private int cntCrlf;
    private int cntPart;
    private int cntTerm;

    /**
     * Outcome of the last delimiter search. matchingCount is how many bytes the matched delimiter
     * takes up.
     */
    class BoundarySearchResult {
        public boolean isPartition;
        public boolean isTerminator;
        public int matchingCount;

        public BoundarySearchResult() {
            this.isPartition = this.isTerminator = false;
            this.matchingCount = 0;
        }

        public void clear() {
            this.isPartition = this.isTerminator = false;
            this.matchingCount = 0;
        }

    }

    /**
     * 새로운 본문 독자 인스턴스를 초기화 합니다.
     * @param stream EntityBody 내용이 담긴 Http 요청입니다. 
     * @param contentLength Http 요청의 목표 데이터 길이입니다.
     * @param binBoundary 본문을 식별할 수 있는 boundary(binary) 입니다.
     * @param maxBufferSize 본문을 캐싱할 최대 바이트 길이입니다.
     * @param loosely 보안이 필요한 본문읽기 여부입니다.
     */
    public EntityBodyReader(ServletInputStream stream, boolean loosely, long contentLength, byte[] binBoundary, int maxBufferSize, boolean readByZero) {

        // initialize boundary reference.
        this.boundary = new byte[binBoundary.length + 4];
        // Every pattern starts with CRLF and "--", so a delimiter only matches when a line break
        // comes before it. For a 2-byte boundary the three patterns are 6, 8 and 10 bytes long.
        this.boundary[0] = CR;
        this.boundary[1] = LF;
        this.boundary[2] = this.boundary[3] = DASH;
        System.arraycopy(binBoundary, 0, this.boundary, 4, binBoundary.length);

        // initialize partition reference.
        this.partition = new byte[binBoundary.length + 6];
        this.partition[0] = CR;
        this.partition[1] = LF;
        this.partition[2] = this.partition[3] = DASH;
        this.partition[this.partition.length - 2] = CR;
        this.partition[this.partition.length - 1] = LF;
        System.arraycopy(binBoundary, 0, this.partition, 4, binBoundary.length);

        // initialize terminator reference.
        this.terminator = new byte[binBoundary.length + 8];
        this.terminator[0] = CR;
        this.terminator[1] = LF;
        this.terminator[2] = this.terminator[3] = DASH;
        // The terminator ends in "--" followed by CRLF.
        this.terminator[this.terminator.length - 4] = DASH;
        this.terminator[this.terminator.length - 3] = DASH;
        this.terminator[this.terminator.length - 2] = CR;
        this.terminator[this.terminator.length - 1] = LF;
        System.arraycopy(binBoundary, 0, this.terminator, 4, binBoundary.length);

        // set member properties.
        this.bufferLenth = maxBufferSize;
        this.remainLength = contentLength;
        this.entityLength = contentLength;
        // A zero content length means there is nothing to read from the start.
        this.noMoreRead = (this.remainLength == 0);
        this.noMoreCache = false;
        // Buffer and cache share one size, and each read asks for no more than the cache has free,
        // so a copied read always fits.
        this.buffer = new byte[this.bufferLenth];
        this.cache = ByteBuffer.allocate(this.bufferLenth);
        this.searchResult = new BoundarySearchResult();
        this.stream = stream;
        this.loosely = loosely;
        this.readByZero = readByZero;
        this.cntTerm = 0;
        this.cntPart = 0;
        this.cntCrlf = 0;
    }

    private void countCrlf(boolean has) {
        cntCrlf += (has == true ? 1 : 0);
    }

    private void countPart(boolean has) {
        cntPart += (has == true ? 1 : 0);
    }

    private void countTerm(boolean has) {
        cntTerm += (has == true ? 1 : 0);
    }

    /**
     * True once input is exhausted with no terminator seen, and the cache is either drained or
     * holds fewer bytes than a terminator.
     */
    public boolean isNotWellFormed() {
        if (this.noMoreRead == true && this.noMoreCache == false && cntTerm == 0 && cache.position() < this.terminator.length) {
            return true;
        }

        if (this.noMoreRead == true && this.noMoreCache == true && cntTerm == 0) {
            return true;
        }

        return false;
    }

    /**
     * 더 이상 읽지 않도록 종료 상태로 설정합니다.
     */
    @Override
    public void close() {
        this.noMoreRead = true;
        this.noMoreCache = true;
    }

    /**
     * Http 요청에 남은 버퍼 내용을 읽기 버퍼로 비웁니다.
     */
    @Override
    public void flush() {
        // Reads and drops whatever is left until the stream reports its end, then marks the reader
        // finished.
        try {
            int rc = 0;
            while(this.noMoreRead == false) {
                rc = this.stream.read(this.buffer, 0, this.bufferLenth);
                if (rc < 0) {
                    break;
                }
            }
            this.noMoreRead = true;
            this.noMoreCache = true;
        } catch (Exception error) {
            throw new DEXTUploadNJDataParseFailedException(error);
        }
    }

    /**
     * Http 요청에 남은 버퍼 내용이 있는지 유무를 얻습니다.
     * @return 요청에 남은 버퍼의 내용이 없는 경우 값은 true 이고 그 반대의 경우는 false 입니다.
     */
    @Override
    public boolean isEnd() {
        return this.noMoreRead == true && this.noMoreCache == true;
    }

    /**
     * 입력받은 바이트 버퍼에 크래프 복귀(\r\n)를 기준으로 읽어서 채웁니다.
     * @param output 목적지 바이트 버퍼입니다. 
     * @return 입력받은 바이트 버퍼에 캐핑인 CRLF를(\r\n) 발견하면 true가 아니면 false를 반환합니다.
     */
    @Override
    public boolean readByCRLF(ByteBuffer output) {

        // Fills output up to and including the next CRLF. Returns false when the line did not end
        // within the available data, leaving the rest for the next call.
        this.loadCache();
        this.cache.flip();
        // An empty cache after loading marks the cache as used up.
        this.noMoreCache = (this.cache.limit() == 0);

        byte b;
        boolean hasCRLF = false;
        int limit = Math.min(this.cache.limit(), output.limit());

        while(this.cache.position() < limit) {

            // stop loading routine before a carriage return(0x0D) work as a fence.
            b = this.cache.get();
            // A CR as the last available byte can't be judged yet, so it stays in the cache for
            // the next call. If no more input will come, the body ends inside a line and parsing
            // fails.
            if (b == EntityBodyReader.CR && this.cache.position() == limit) {
                if (this.noMoreRead == true) {
                    throw new DEXTUploadNJDataParseFailedException(String.format(
                        "[DEXTNJ: EntityBodyReader.readByCRLF] The multipart/form-data has an incorrect format inferred from the data in CRLF(%s) PART(%s) TERM(%s) NMR(%s) LAST(0x%H)", 
                        cntCrlf, cntPart, cntTerm, (this.noMoreRead == true ? "T" : "F"), EntityBodyReader.CR));
                }
                this.cache.position(limit - 1);
                break;
            }

            // stop loading routine after a line feed(0x0A).
            if (b != EntityBodyReader.CR || this.cache.position() >= limit) {
                output.put(b);
                continue;
            }
            b = this.cache.get();
            // A CR followed by LF ends the line, and both bytes go to output.
            if (b == EntityBodyReader.LF) {
                output.put(EntityBodyReader.CR);
                output.put(EntityBodyReader.LF);
                hasCRLF = true;
                break;
            }
            // A lone CR is data. The byte after it is looked at again, as it may start a CRLF.
            output.put(EntityBodyReader.CR);
            this.cache.position(this.cache.position() - 1);
        }

        // Keeps unread bytes at the front and returns the cache to write mode for the next load.
        this.cache.compact();
        countCrlf(hasCRLF);
        return hasCRLF;
    }

    /**
     * 입력받은 바이트 버퍼에 바운더리 키워드를 기준으로 읽어서 채웁니다.
     * @param output 목적지 바이트 버퍼입니다. 
     * @return 입력받은 바이트 버퍼에 캐핑인 바운더리 키워드를 발견하면 true가 아니면 false를 반환합니다.
     */
    @Override
    public boolean readByBoundary(ByteBuffer output) {

        // Copies data into output up to the next partition or terminator and consumes the
        // delimiter itself. Returns true only when one was found.
        this.loadCache();
        this.cache.flip();
        this.noMoreCache = (this.cache.limit() == 0);

        int limit = Math.min(this.cache.limit(), output.limit());
        this.searchResult.clear();

        // A match at offset i is checked against only the limit - i bytes left, so a delimiter cut
        // off by the end of the data comes back as a match with no kind set.
        for(int i = 0;i < limit;i += 1) {
            if (this.includeBoundary(this.cache, i, limit - i, this.searchResult) == true) {
                // The delimiter may continue past the available data. Bytes before it go to
                // output, and the rest stays cached until more arrives. With input exhausted and
                // too few bytes left for a terminator, it can never complete, so parsing fails.
                if (this.searchResult.isPartition == false && this.searchResult.isTerminator == false) {
                    if (this.noMoreRead == true && this.cache.remaining() < this.terminator.length) {
                        String remained = null;
                        byte[] bRest = new byte[this.cache.remaining()];
                        this.cache.get(bRest);
                        try {
                            remained = new String(bRest, "UTF-8");
                        } catch (UnsupportedEncodingException error) {
                            remained = new String(bRest);
                        }
                        remained = remained.replace("\r\n", "[CRLF]");
                        throw new DEXTUploadNJDataParseFailedException(String.format(
                            "[DEXTNJ: EntityBodyReader.readByBoundary] The multipart/form-data has an incorrect format inferred from the data in CRLF(%s) PART(%s) TERM(%s) NMR(%s) LAST(%s)", 
                            cntCrlf, cntPart, cntTerm, (this.noMoreRead == true ? "T" : "F"), remained));
                    }
                    this.cache.position(0);
                    for(;this.cache.position() < i;) {
                        output.put(this.cache.get());
                    }
                    this.cache.compact();
                    return false;
                }
                // Bytes before the delimiter go to output; the matchingCount delimiter bytes are
                // read and dropped.
                this.cache.position(0);
                for(;this.cache.position() < i + this.searchResult.matchingCount;) {
                    if (this.cache.position() < i) {
                        output.put(this.cache.get());
                        continue;
                    }
                    this.cache.get();
                }
                this.cache.compact();
                // The counters appear in error messages, and cntTerm also decides isNotWellFormed.
                countPart(this.searchResult.isPartition);
                countTerm(this.searchResult.isTerminator);
                return true;
            }
        }

        // No delimiter starts in the searched bytes, so they go to output; any bytes past limit stay
        // cached for the next call.
        output.put(this.cache.array(), 0, limit);
        this.cache.position(limit);
        this.cache.compact();
        return false;
    }

    /**
     * 바이트 버퍼 데이터와 바운더리 키워드와 일치여부를 읽습니다.
     * @param source 검사할 소스 버퍼 데이터입니다.
     * @param s 소스 버퍼의 기준위치입니다.
     * @param len len 소스 버퍼의 길이입니다.
     * @param searchResult 검사한 결과를 피드백 받을 개체입니다.
     * @return 바운더리 키워드 일치여부입니다. 바운더리, 파티션, 터미네이터 키워드와 일치하면 true 아니면 false 입니다.
     */
    private boolean includeBoundary(ByteBuffer source, int s, int len, BoundarySearchResult searchResult) {

        // Compares up to boundary.length bytes at s. Returns true for a full partition or
        // terminator, and also when the data runs out while still matching, so the caller can wait
        // for more. Example: boundary "AB" with "\r\n--AB\r\n" at s and len 8. Six bytes match,
        // fewer than ten remain, and the next two are CRLF, so it is a partition with
        // matchingCount 8.
        int mc = 0;
        boolean yes = false;
        int seekingLen = Math.min(len, this.boundary.length);

        for(int i = 0;i < seekingLen;) {
            if (source.get(s + i) == this.boundary[i]) {
                mc += 1;
                i += 1;
                continue;
            }
            break;
        }

        if (mc == seekingLen) {
            yes = true;
            searchResult.matchingCount = mc;

            // With four bytes after the boundary, "--" CRLF is tried first; with only two or three
            // bytes, CRLF is tried and "--" stays a possible terminator.
            if (mc == this.boundary.length) {
                if (mc + 4 <= len) {
                    if ((source.get(s + mc + 0) == DASH) &&
                        (source.get(s + mc + 1) == DASH) &&
                        (source.get(s + mc + 2) == CR) &&
                        (source.get(s + mc + 3) == LF)) {
                        searchResult.isTerminator = true;
                        searchResult.matchingCount += 4;
                    }
                    else if ((source.get(s + mc + 0) == CR) &&
                             (source.get(s + mc + 1) == LF)) {
                        searchResult.isPartition = true;
                        searchResult.matchingCount += 2;
                    }
                    else {
                        // Boundary text followed by anything else is ordinary data.
                        yes = false;
                    }
                }
                else if (mc + 2 <= len) {
                    if ((source.get(s + mc + 0) == CR) &&
                        (source.get(s + mc + 1) == LF)) {
                        searchResult.isPartition = true;
                        searchResult.matchingCount += 2;
                    }
                    else if ((source.get(s + mc + 0) != DASH) || (source.get(s + mc + 1) != DASH)) {
                        // "--" whose CRLF lies past the window end stays a possible terminator.
                        yes = false;
                    }
                }
            }
        }
        return yes;
    }

    /**
     * 캐싱할 공간이 있다면 Http 요청에서 캐시로 내용을 이동합니다.
     */
	private void loadCache() {

        // End-of-input checks run before any new read.
        this.checkEndOfEntityLegal();

        if (this.loosely == true) {
            this.loadCacheLoosely();
        }
        else {
            this.loadCacheStrictly();
        }
	}

    /**
     * 본문 작업이 종료되었다면 잘못된 본문 입력이 아닌지를 체크합니다.
     */
    private void checkEndOfEntityLegal() {

        // Applies only after the stream has been fully read. With the cache drained, the last
        // search must have found the terminator. With data left, a last match as long as the cache
        // limit without a terminator also fails.
        if (this.noMoreRead == false) {
            return;
        }

        if (this.noMoreCache == true && this.searchResult.isTerminator == false) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: EntityBodyReader.checkEndOfEntityLegal] The request has no the terminator!");
        }

        if (this.noMoreCache == false && this.searchResult.isTerminator == false && this.searchResult.matchingCount == this.cache.limit()) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: EntityBodyReader.checkEndOfEntityLegal] The request is missing part of the terminator!");
        }
    }

    /**
     * 엄격한 보안 매커니즘으로 Http 요청본문을 읽습니다.
     */
	private void loadCacheStrictly() {
		// Makes at most 9 reads per call, since acc counts down from 10. A body that ends before
		// the declared contentLength, or runs past it, throws.
		int acc = 10, rc = 0;
        while(this.noMoreRead == false && this.cache.remaining() > 0 && --acc > 0) {
            try {

                // check end of reading http-request by zero size.
                if (this.readByZero == true && this.remainLength == 0) {
                    this.noMoreRead = true;
                    continue;
                }

                // read http-request.
                rc = this.stream.read(this.buffer, 0, this.cache.remaining());

                // check end of reading http-request by spin comparing first.
                if (this.remainLength > 0 && rc <= 0) {
                    if (rc == 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    if (rc == -1) {
                        throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: EntityBodyReader.loadCacheStrictly] The request is end(left = %s, total = %s)!", this.remainLength, this.entityLength));
                    }
                }

                // copy buffer[0..rc] to cache[cache.position()..]
                if (this.remainLength > 0 && rc > 0) {
                    this.remainLength -= rc;
                    this.cache.put(this.buffer, 0, rc);
                    continue;
                }

                // enhanced protect dirty data
                if ((this.remainLength == 0 && rc > 0) || (this.remainLength < 0)) {
                    throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: EntityBodyReader.loadCacheStrictly] The request is dirty(body size > %s)!", this.entityLength));
                }
            }
            catch (DEXTUploadNJDataParseFailedException error) {
                throw error;
            }
            catch (InterruptedException error) {
                continue;
            }
            catch (Exception error) {
                throw new DEXTUploadNJDataParseFailedException(String.format("[DEXTNJ: EntityBodyReader.loadCacheStrictly] The request is disconnected(left = %s, total = %s) by Exception!", this.remainLength, this.entityLength), error);
            }
            // Reached only when no branch continued: the declared length is used up and the read
            // gave no data.
            break;
        }

        // check end of reading http-request by spin comparing secondary.
        if (this.noMoreRead == false && this.remainLength == 0 && rc == -1) {
            this.noMoreRead = true;
        }
	}

    /**
     * 관대한 보안 매커니즘으로 Http 요청본문을 읽습니다.
     */
	private void loadCacheLoosely() {
		// Same loop with no length accounting. readByZero is not consulted, extra or missing bytes
		// go undetected, and input ends only when a read returns -1.
		int acc = 10, rc = 0;
        while(this.noMoreRead == false && this.cache.remaining() > 0 && --acc > 0) {
            try {

                // read http-request.
                rc = this.stream.read(this.buffer, 0, this.cache.remaining());

                // check end of reading http-request by spin comparing first.
                if (rc <= 0) {
                    if (rc == 0) {
                        Thread.sleep(1L);
                        continue;
                    }
                }

                // copy buffer[0..rc] to cache[cache.position()..]
                if (rc > 0) {
                    this.cache.put(this.buffer, 0, rc);
                    continue;
                }
            }
            catch (DEXTUploadNJDataParseFailedException error) {
                throw error;
            }
            catch (InterruptedException error) {
                continue;
            }
            catch (Exception error) {
                throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: EntityBodyReader.loadCacheLoosely] The request is disconnected by Exception!", error);
            }
            break;
        }

        // check end of reading http-request by spin comparing secondary.
        if (this.noMoreRead == false && rc == -1) {
            this.noMoreRead = true;
        }
	}


}
