/*
 * Innermost link of the filter chain: it checks nothing and writes each buffer straight to the
 * bound file channel, keeping the channel's size as the file size.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.MultipartItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class NoFilter implements FilteredChannel {
    private FileChannel channel;
    private long fileSize;
    
    @Override
    public void setFileChannel(FileChannel channel, MultipartItem item) {
        this.channel = channel;
        // A new binding restarts the count at 0 until the first write.
        this.fileSize = 0;
    }
    
    @Override
    public long getFileSize() {
        // With no channel bound the size is 0 and writes are ignored.
        if (null == this.channel) {
            return 0;
        }
        return this.fileSize;
    }
    
    @Override
    public void writeToDiskAfterChecking(ByteBuffer source) {
        if (null != this.channel) {
            try {
                this.channel.write(source);
                // Using channel.size() instead of summing the writes means a file opened for
                // appending also counts its existing bytes.
                this.fileSize = this.channel.size();
            } catch (IOException e) {
                throw new DEXTUploadNJFilteredException("[DEXTNJ: NoFilter.writeToDiskAfterChecking]", e);
            }
        }
    }
}
