package brabevio.engine;

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * Specify the reading behavior by byte type such as ServletInputStream, File,
 * Channel, Stream, byte, and etc.
 * 
 */
interface MultipartReader extends Closeable {

    /**
     * Flush the remaining data of this reader.
     */
    void flush();

    /**
     * Indicate that this reading class is end of reading.
     * 
     * @return true if the reading has ended.
     */
    boolean isEnd();

    /**
     * Read bytes to a given writer by specifying the CRLF mark.
     * 
     * @param writer specifies a writer object.
     * @return true if found the CRLF mark.
     */
    boolean readByCRLF(ByteBuffer writer);

    /**
     * Read bytes to a given writer by specifying the boundary mark.
     * 
     * @param writer specifies a writer object.
     * @return true if found the boundary mark.
     */
    boolean readByBoundary(ByteBuffer writer);
}
