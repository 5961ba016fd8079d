/*
 * Splits a multipart/form-data request body, read from a servlet input stream, at its boundary
 * lines. Each read call first refills a fixed-size cache from the stream, either up to the
 * declared content length or, when loose, until end of stream. It then moves bytes from the cache
 * into the caller's output buffer: readByCRLF stops at a line end and readByBoundary stops at the
 * next part delimiter or the closing delimiter. Bytes not yet decided, such as a delimiter split
 * across reads, stay in the cache for the next call. Counters of lines, parts and terminators feed
 * the error messages and isNotWellFormed.
 */
package brabevio.engine;

import brabevio.JKException;

import jakarta.servlet.ServletInputStream;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class EntityBodyReader implements MultipartReader {

  private static final byte CR = (byte) 0x0d;
  private static final byte LF = (byte) 0x0a;
  private static final byte DASH = (byte) 0x2d;

  private byte[] boundary; // (CR + LF + -- + boundary)
  private byte[] partition; // (CR + LF + -- + boundary + CR + LF)
  private byte[] terminator; // (CR + LF + -- + boundary + -- + CR + LF)

  /**
   * Sizes both buffer and cache; each read asks for at most the cache's free space, so buffer is
   * always large enough.
   */
  private int bufferLenth;
  /**
   * Counts down in strict loading; it goes negative once more bytes arrive than were declared.
   */
  private long remainLength;
  private long entityLength;
  private boolean noMoreRead; // stream.reader < 0
  private boolean noMoreCache; // cache.flip() and no data.
  private ServletInputStream stream;
  /**
   * The terminator flag left here by the last boundary search is what lets checkEndOfEntityLegal
   * pass once the stream has ended.
   */
  private BoundarySearchResult searchResult;

  /**
   * Outcome of includeBoundary; a match with both flags false means a possible delimiter cut off
   * at the window end.
   */
  class BoundarySearchResult {
    public boolean isPartition = false;
    public boolean isTerminator = false;
    public int matchingCount = 0;

    public void clear() {
      matchingCount = 0;
      isPartition = isTerminator = (matchingCount > 0);
    }
  }

  private byte[] buffer;
  private ByteBuffer cache;

  private boolean loosely;
  /**
   * In strict mode, treats the declared length as the end instead of waiting for read to return
   * -1.
   */
  private boolean readByZero;

  private int cntCrlf;
  private int cntPart;
  private int cntTerm;

  /**
   * Example: a 10-byte boundary gives boundary, partition and terminator arrays of 14, 16 and 18
   * bytes.
   */
  public EntityBodyReader(ServletInputStream stream, boolean loosely, long contentLength, byte[] binBoundary, int maxBufferSize,
      boolean readByZero) {
    // make boundary
    boundary = new byte[binBoundary.length + 4];
    boundary[0] = CR;
    boundary[1] = LF;
    boundary[3] = boundary[2] = DASH;

    System.arraycopy(binBoundary, 0, boundary, 4, binBoundary.length);

    // make partition string
    partition = new byte[binBoundary.length + 6];
    partition[0] = CR;
    partition[1] = LF;
    partition[3] = partition[2] = DASH;
    partition[partition.length - 2] = CR;
    partition[partition.length - 1] = LF;

    System.arraycopy(binBoundary, 0, partition, 4, binBoundary.length);

    // make terminate string
    terminator = new byte[binBoundary.length + 8];
    terminator[0] = CR;
    terminator[1] = LF;
    terminator[3] = terminator[2] = DASH;
    terminator[terminator.length - 4] = terminator[terminator.length - 3] = DASH;
    terminator[terminator.length - 2] = CR;
    terminator[terminator.length - 1] = LF;

    System.arraycopy(binBoundary, 0, terminator, 4, binBoundary.length);

    this.bufferLenth = maxBufferSize;
    this.remainLength = contentLength;
    this.entityLength = contentLength;
    // With zero content length the stream is never read.
    this.noMoreRead = (remainLength == 0);
    this.noMoreCache = false;
    this.buffer = new byte[bufferLenth];

    this.cache = ByteBuffer.allocate(this.bufferLenth);

    searchResult = new BoundarySearchResult();
    this.stream = stream;
    this.loosely = loosely;
    this.readByZero=readByZero;

    cntTerm=cntPart=cntCrlf=0;
  }

  private void countCrlf(boolean has) {
    cntCrlf += (has ? 1 : 0);
  }

  private void countPart(boolean has) {
    cntPart += (has ? 1 : 0);
  }

  private void countTerm(boolean has) {
    cntTerm += (has ? 1 : 0);
  }


  /**
   * True once the stream is done and no terminator was seen, while the cache is empty or holds too
   * few bytes to contain one.
   */
  public boolean isNotWellFormed() {
    if (noMoreRead && !noMoreCache && cntTerm == 0) {
      // Between calls the cache is in write mode, so position() is the number of bytes held.
      if (cache.position() < terminator.length) {
        return true;
      }
    }
    if (noMoreRead && noMoreCache && cntTerm == 0) {
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    // Marks the end without reading the rest of the stream.
    noMoreRead = true;
    noMoreCache=true;
  }

  @Override
  public void flush() {
    try {
      // Reads and discards everything left in the stream.
      while (!noMoreRead && stream.read(buffer, 0, bufferLenth) >= 0) {
      }
      noMoreRead = true;
      noMoreCache=true;
    } catch (Exception e2) {
      throw new JKException(e2);
    }
  }

  @Override
  public boolean isEnd() {
    return noMoreRead && noMoreCache;
  }

  @Override
  public boolean readByCRLF(ByteBuffer output) {
    loadCache();

    cache.flip();

    noMoreCache = (cache.limit() == 0);

    boolean hasCRLF = false;

    byte value = 0;
    // The search stops at whichever ends first, the cached bytes or output's limit.
    int limit = Math.min(cache.limit(), output.limit());
    while (cache.position() < limit) {
      value = cache.get();
      // A CR as the last byte cannot be judged yet, so it is left in the cache for the next call;
      // with the stream already ended it can never be completed.
      if (value == CR && cache.position() == limit) {
        if (noMoreRead) {
          throw new JKException(String.format("[JK] The multipart/form-data has an incorrect format inferred from the data in CRLF(%s) PART(%s) TERM(%s) NMR(%s) LAST(0x%H)",
                                              cntCrlf, cntPart, cntTerm, noMoreRead ? "T" : "F", CR));
        }
        cache.position(limit - 1);
        break;
      } else if (value == CR && cache.position() < limit) {
        value = cache.get();
        if (value == LF) {
          output.put(CR);
          output.put(LF);
          hasCRLF = true;
          break;
        } else {
          // A lone CR is data. The byte after it is looked at again, as it may start a CRLF.
          output.put(CR);
          cache.position(cache.position() - 1);
        }
      } else {
        output.put(value);
      }
    } // end of while

    // Compaction moves unread bytes to the front and puts the cache back in write mode for the
    // next load.
    cache.compact();

    countCrlf(hasCRLF);

    return hasCRLF;
  }

  @Override
  public boolean readByBoundary(ByteBuffer output) {
    loadCache();

    cache.flip();

    noMoreCache = (cache.limit() == 0);

    int limit = Math.min(cache.limit(), output.limit());

    searchResult.clear();

    int i = 0;

    while (i < limit) {
      if (includeBoundary(cache, i, limit - i, searchResult)) {
        if (searchResult.isPartition || searchResult.isTerminator) {
          // Copies the bytes before i, then skips the matched delimiter bytes.
          cache.position(0);

          while (cache.position() < i + searchResult.matchingCount) {
            if (cache.position() < i) {
              output.put(cache.get());
            } else {
              cache.get();
            }
          }

          cache.compact();

          countPart(searchResult.isPartition);
          countTerm(searchResult.isTerminator);

          return true;
        } else {
          // A possible delimiter that cannot be completed because the stream ended and too few
          // bytes remain; the rest is shown with CRLF marked.
          if (noMoreRead && (cache.remaining() < terminator.length)) {
            String remained=null;
            byte[] bRest=new byte[cache.remaining()];
            cache.get(bRest);
            try {
              remained = new String(bRest, "UTF-8");
            } catch (UnsupportedEncodingException ue) {
              remained = new String(bRest);
            }
            remained=remained.replace("\r\n", "[CRLF]");
            
            throw new JKException(String.format("[JK] The multipart/form-data has an incorrect format inferred from the data in CRLF(%s) PART(%s) TERM(%s) NMR(%s) LAST(%s)",
                                                cntCrlf, cntPart, cntTerm, noMoreRead ? "T" : "F", remained));
          }

          // Only bytes before the possible delimiter go out; it stays cached to be checked again
          // with more data.
          cache.position(0);

          // ensure move data from cache to output
          while (cache.position() < i) {
            output.put(cache.get());
          }

          cache.compact();

          return false;
        }
      } else {
        i++;
      }
    } // end of while

    // Only the searched bytes go out; any bytes past limit stay cached for the next call.
    output.put(cache.array(), 0, limit);
    cache.position(limit);

    cache.compact();

    return false;
  }

  /**
   * Matches the boundary prefix at s, within len bytes. A full match is then classed by what
   * follows, "--" plus CRLF or just CRLF. A match cut off by the window end returns true with
   * neither flag set.
   */
  private boolean includeBoundary(ByteBuffer source, int s, int len, BoundarySearchResult searchResult) {
    int mc = 0;
    boolean yes = false;

    int seekingLen = Math.min(len, boundary.length);

    for (int i = 0; i < seekingLen; i++) {
      if (source.get(s + i) != boundary[i]) {
        break;
      }
      mc++;
    }

    if (mc == seekingLen) {
      yes = true;
      searchResult.matchingCount = mc;
      if (mc == boundary.length) {
        if ((mc + 4) <= len) {
          if (
              (source.get(s + mc + 0) == DASH) &&
              (source.get(s + mc + 1) == DASH) &&
              (source.get(s + mc + 2) == CR) &&
              (source.get(s + mc + 3) == LF)) {
            searchResult.isTerminator = true;
            searchResult.matchingCount = searchResult.matchingCount + 4;
          } else if (
              (source.get(s + mc + 0) == CR) &&
              (source.get(s + mc + 1) == LF)) {
            searchResult.isPartition = true;
            searchResult.matchingCount = searchResult.matchingCount + 2;
          } else {
            yes = false;
          }

        } else if ((mc + 2) <= len) {
          // Only 2 or 3 bytes follow the boundary, so only a partition can be confirmed.
          if (
              (source.get(s + mc + 0) == CR) &&
              (source.get(s + mc + 1) == LF)) {
            searchResult.isPartition = true;
            searchResult.matchingCount = searchResult.matchingCount + 2;
          } else if ((source.get(s + mc + 0) != DASH) || (source.get(s + mc + 1) != DASH)) {
            // "--" whose CRLF lies past the window end stays a possible terminator.
            yes = false;
          }
        }
      }
    } // end of if

    return yes;
  }

  /**
   * The end-of-entity check must run before loading, since it relies on the previous call's state.
   */
  private void loadCache() {
    checkEndOfEntityLegal();

    if (loosely) {
      loadCacheLoosely();
    } else {
      loadCacheStrictly();
    }
  }

  private void checkEndOfEntityLegal() {
    if (!noMoreRead) {
      return;
    }

    // The stream and cache are both exhausted but no closing delimiter was found.
    if (noMoreCache && !searchResult.isTerminator) {
      throw new JKException("[JK] The request has no the terminator!");
    }

    if (!noMoreCache && !searchResult.isTerminator && (searchResult.matchingCount == cache.limit())) {
      throw new JKException("[JK] The request is missing part of the terminator!");
    }
  }

  /**
   * Reads until the declared content length is used up, checking the stream against it.
   */
  private void loadCacheStrictly() {
    // Pre-decrement allows at most 9 read attempts per load.
    int acc=10;
    
    int rc = 0;

    while (!noMoreRead && (cache.remaining() > 0) && (--acc>0)) {
      try {
        // The declared length is fully read, so reading stops without waiting for -1.
        if (readByZero && remainLength == 0) {
          noMoreRead = true;
          continue;
        }
        rc = stream.read(buffer, 0, cache.remaining());
        
        if (remainLength > 0 && rc > 0) {
          remainLength -= rc;
          cache.put(buffer, 0, rc);
        }else if (remainLength > 0 && rc == 0) {
          // No data yet; waits briefly, and the attempt still counts.
          Thread.sleep(1);
        }else if(remainLength > 0 && rc == -1){
          throw new JKException(String.format("[JK] The request is end(left = %s, total = %s)!", remainLength, entityLength));
        } else if (remainLength == 0 && rc > 0 || remainLength < 0) {
          // more data than the declared content length
          throw new JKException(String.format("[JK] The request is dirty(body size > %s)!", entityLength));
        } else { // remainLength == 0 && rc <= 0
          break;
        }
      } catch (JKException e1) {
        throw e1;
      } catch (InterruptedException e2) {
      } catch (Exception e3) {
        throw new JKException(String.format("[JK] The request is disconnected(left = %s, total = %s) by Exception!", remainLength, entityLength), e3);
      }
    } // end of while
    
    // End of stream is recorded only after exactly the declared length was read.
    if(!noMoreRead && remainLength==0 && rc==-1){
      noMoreRead=true;
    }
  }
  
  /**
   * Reads until end of stream, ignoring the declared length.
   */
  private void loadCacheLoosely() {
    int acc=10;
    
    int rc = 0;

    while (!noMoreRead && (cache.remaining() > 0) && (--acc>0)) {
      try {
        rc = stream.read(buffer, 0, cache.remaining());
        
        if (rc > 0) {
          cache.put(buffer, 0, rc);
        } else if (rc == 0) {
          Thread.sleep(1);
        } else { // rc == -1
          break;
        }
      } catch (JKException e1) {
        throw e1;
      } catch (InterruptedException e2) {
      } catch (Exception e3) {
        throw new JKException("[JK] The request is disconnected by Exception!", e3);
      }
    } // end of while
    
    if(!noMoreRead && rc==-1){
      noMoreRead=true;
    }
  }
  
} // end of class
