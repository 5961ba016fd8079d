/*
 * Outer link of the filter chain; it caps the sum of file bytes across every file part a parser
 * sends through it. The running total is kept across setFileChannel calls, so once the limit is
 * crossed every later file part is filtered too; a limit of 0 turns checking off. Buffers that
 * pass go to the wrapped filter, while a filtered part's buffers are dropped, or an exception is
 * thrown under FilterAction.Error.
 */
package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class TotalSizeFilter implements FilteredChannel {
    private FilterAction action;
    private FilteredChannel filter;
    private FilterActionStatus status;
    private long limitSize;
    /**
     * Never reset by setFileChannel; only the constructor and setAccumulatedSize set it.
     */
    private long totalSize;
    private MultipartItem current;

    TotalSizeFilter(long limitSize, FilterAction action, FilteredChannel filter) {
        this.limitSize = limitSize;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
        this.totalSize = 0;
        this.filter = filter;
    }
    
    public long getAccumulatedSize() {
        return this.totalSize;
    }

    public void setAccumulatedSize(long size) {
        this.totalSize = size;
    }
    
    @Override
    public void setFileChannel(FileChannel channel, MultipartItem item) {
        this.filter.setFileChannel(channel, item);
        this.current = item;
        // Each new part starts checking again unless the limit is 0.
        this.status = (0 == this.limitSize) ? FilterActionStatus.NoAction : FilterActionStatus.Checking;
    }

    @Override
    public long getFileSize() {
        if (FilterActionStatus.Filtered == status) {
            // A filtered part reports 0 bytes stored, even if some bytes were written before the
            // limit was crossed.
            return 0;
        }
        return this.filter.getFileSize();
    }
    
    @Override
    public void writeToDiskAfterChecking(ByteBuffer source) {
        if ((this.status == FilterActionStatus.Checking)) {
            int remaining = source.remaining();
            this.totalSize += remaining;
            // Trace: with limit 100 and total 90, a 20-byte buffer gives 110 > 100, so this buffer
            // and the rest of the part are dropped. The next part starts at 110 and is filtered on
            // its first write. A total exactly equal to the limit still passes.
            this.status = (this.limitSize < this.totalSize) ? FilterActionStatus.Filtered : FilterActionStatus.Checking;
        }
        
        if (this.status == FilterActionStatus.Filtered) {
            // The item is marked filtered before any Error exception is thrown, so the mark is set
            // in either case.
            this.current.setFiltered(true);
            if (this.action == FilterAction.Error) {
                throw new DEXTUploadNJFilteredException(String.format("[DEXTNJ: TotalSizeFilter.writeToDiskAfterChecking] The total size of files exceeded the limit(>%s) condition.", this.limitSize));
            }
        } else {
            this.filter.writeToDiskAfterChecking(source);
        }
    }
}
