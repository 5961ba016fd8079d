package brarerix.dextuploadnj.parser;

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * Both read methods fill dstBuffer with at most its free space. True means the chunk ended at a
 * CRLF or at the boundary; false means the buffer filled or the stream ended first.
 */
interface MultipartReader extends Closeable {
    /**
     * 스트림에 데이터가 있어도 버퍼에 데이터가 있는 지 확인하여 상태를 변경한다.
     */
    void flush();

    /**
     * 모든 데이터를 읽었는 지 확인한다.
     * 
     * @return 데이터의 끝 여부
     */
    boolean isEnd();

    /**
     * 버퍼에 데이터가 없을 때만 스트림에서 데이터를 읽어 들인 후, 줄바꿈이 있는 지를 판단한다.
     * 
     * @return CRLF가 있으면 true, 그렇지 않으면 false
     */
    boolean readByCRLF(ByteBuffer dstBuffer);

    /**
     * 버퍼에 데이터가 없을 때만 스트림에서 데이터를 읽어 들인 후, 바운더리가 있는지를 판단한다.
     * 
     * @return boundary가 있으면 true, 그렇지 않으면 false
     */
    boolean readByBoundary(ByteBuffer dstBuffer);
}
