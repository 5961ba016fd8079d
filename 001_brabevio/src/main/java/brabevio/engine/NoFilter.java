package brabevio.engine;

import brabevio.JKException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This filter doesn't have any filter logic. This class is located at the top
 * of the filter list.
 * 
 */
class NoFilter implements FilteredChannel {
    /**
     * Last link of the filter chain and the only one that writes bytes.
     */
    private FileChannel channel;
    private long fileSize;

    /**
     * This class doesn't have any filter logic.
     * 
     * @param channel is {@link FileChannel} object.
     * @param item    is a {@link MultipartItem} object which currently has parsing.
     */
    @Override
    public void setFileChannel(FileChannel channel, MultipartItem item) {
        this.channel = channel;
        // The size restarts at 0 for each file.
        fileSize = 0;
    }

    /**
     * Returns the current size of uploaded file.
     * 
     * @return the current size of the uploaded file.
     */
    @Override
    public long getFileSize() {
        if (null == channel) {
            return 0;
        }

        return fileSize;
    }

    /**
     * Write a given {link ByteBuffer} object to the file.
     * 
     * @param source is a {@link ByteBuffer} object.
     */
    @Override
    public void writeToDiskAfterChecking(ByteBuffer source) {
        if (null != channel) {
            try {
                channel.write(source);
                // Taken from the channel size rather than the bytes written, so for a file opened
                // in append mode it includes the content already on disk.
                fileSize = channel.size();
            } catch (IOException e) {
                throw new JKException(e);
            }
        }
    }
}
