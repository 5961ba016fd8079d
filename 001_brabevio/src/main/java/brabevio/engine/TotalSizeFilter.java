package brabevio.engine;

import brabevio.JKException;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The total size filtering is implemented. The accumulated size can be set in
 * advance when a file is appended to.
 * 
 */
class TotalSizeFilter implements FilteredChannel {
    private long limitSize;
    /**
     * Running total over every file of the request. setFileChannel does not reset it; only
     * setAccumulatedSize replaces it.
     */
    private long totalSize;

    private FilterAction action;
    private FilterActionStatus status;

    private FilteredChannel filter;
    private MultipartItem current;

    /**
     * This class checks the total size of the uploaded file(s). If the total size
     * of the uploaded file(s) exceed the limit, the filtering action will be
     * executed by the setting value parameter.
     * 
     * @param limitSize the limit size of total sum of uploaded file(s).
     * @param action    is the filtering action.
     * @param filter    is the next filter in the chain.
     */
    TotalSizeFilter(long limitSize, FilterAction action, FilteredChannel filter) {
        this.limitSize = limitSize;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
        this.totalSize = 0;
        this.filter = filter;
    }

    /**
     * Gets current accumulated file size.
     * 
     * @return An accumulated size.
     */
    public long getAccumulatedSize() {
        return this.totalSize;
    }

    /**
     * Sets current accumulated file size.
     * 
     * @param size is a given accumulated size.
     */
    public void setAccumulatedSize(long size) {
        this.totalSize = size;
    }

    /**
     * Change the current file channel and item.
     * 
     * @param channel is {@link FileChannel} object.
     * @param item    is a {@link MultipartItem} object which currently has parsing.
     */
    @Override
    public void setFileChannel(FileChannel channel, MultipartItem item) {
        this.filter.setFileChannel(channel, item);
        this.current = item;
        // A limit of 0 disables the check. Otherwise checking restarts for each file.
        this.status = (0 == this.limitSize) ? FilterActionStatus.NoAction : FilterActionStatus.Checking;
    }

    /**
     * Returns the current size of uploaded file.
     * 
     * @return the current size of the uploaded file.
     */
    @Override
    public long getFileSize() {
        if (FilterActionStatus.Filtered == this.status) {
            // A filtered file reports 0, even though chunks written before the limit was crossed
            // may already be on disk.
            return 0;
        }

        return this.filter.getFileSize();
    }

    /**
     * Write a given {link ByteBuffer} object to the file.
     * 
     * @param source is a {@link ByteBuffer} object.
     */
    @Override
    public void writeToDiskAfterChecking(ByteBuffer source) {
        if (this.status == FilterActionStatus.Checking) {
            int remaining = source.remaining();

            this.totalSize += remaining;
            // The limit is compared after adding the chunk, so the chunk that crosses it is
            // dropped whole. With limit 100, total 90 and a chunk of 20, the total becomes 110 and
            // the file is filtered; reaching exactly 100 passes. The total keeps the dropped
            // chunk, so later files are filtered at their first chunk.
            this.status = (this.limitSize < this.totalSize) ? FilterActionStatus.Filtered : FilterActionStatus.Checking;
        }

        // Once filtered, the status stays so for the rest of the file, and later chunks are
        // neither counted nor written.
        if (this.status == FilterActionStatus.Filtered) {
            this.current.setFiltered(true);

            // The Error action aborts the request. Any other action drops the bytes silently and
            // leaves the item marked filtered.
            if (this.action == FilterAction.Error) {
                throw new JKException(
                        String.format("[JK] The total size of files exceeded the limit(>%s) condition.",
                                this.limitSize));
            }
        } else {
            this.filter.writeToDiskAfterChecking(source);
        }
    }
}
