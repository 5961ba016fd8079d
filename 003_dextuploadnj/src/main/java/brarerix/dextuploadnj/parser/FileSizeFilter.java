package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Link that rejects an item once the bytes offered for it exceed limitSize. A limitSize of 0 turns
 * the check off.
 */
class FileSizeFilter implements FilteredChannel {

    private FilterAction action;
    private FilteredChannel filter;

    // inner working cache for acceptance items.
    private FilterActionStatus status;
    private long limitSize;
    private String filename;
    private MultipartItem current;
    private long currentSize;

    /**
     * 새로운 파일크기 필터 채널 연결기를 초기화합니다.
     * @param size 허용하는 크기의 이내 범위입니다.
     * @param action 필터가 동작한 후 수행할 동작입니다.
     * @param filter 필터를 연결할 다음 채널 연결입니다.
     */
    FileSizeFilter(long size, FilterAction action, FilteredChannel filter) {
        this.limitSize = size;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
        this.filter = filter;
        this.currentSize = 0L;
    }

    /**
     * 업로드중인 파일의 현재 크기를 얻거나 설정합니다.
     */
    public long getCurrentSize() {
        return this.currentSize;
    }
    public void setCurrentSize(long size) {
        this.currentSize = size;
    }

    /**
     * 서브 채널의 대상으로 연결할 채널을 설정합니다.
     * @param channel 연결된 파일채널을 설정합니다.
     * @param item 연결된 파일채널에 해당하는 아이템입니다.
     */
    public void setFileChannel(FileChannel channel, MultipartItem item) {

        this.filter.setFileChannel(channel, item);
        this.current = item;
        this.filename = this.current.getFilename();
        // Each new item restarts the count.
        this.status = (0L == this.limitSize ? FilterActionStatus.NoAction : FilterActionStatus.Checking);
        this.currentSize = 0L;
    }

    /**
     * 필터링된 경우 0을, 아니면 서브 채널의 파일 크기를 얻습니다.
     * @return 서브 채널로 연결하여 디스크 용량을 얻습니다.
     */
    @Override
    public long getFileSize() {
        if (FilterActionStatus.Filtered == this.status) {
            return 0L;
        }
        return this.filter.getFileSize();
    }

    /**
     * 디스크에 쓰기전에 지정한 크기보다 작은 용량이어야 합니다.
     * @param source 신규로 디스크에 쓸 데이터블록 입니다.
     */
    @Override
    public void writeToDiskAfterChecking(ByteBuffer source) {

        if (this.status == FilterActionStatus.Checking) {
            int remaining = source.remaining();
            // The count includes the current block before the test, and only exceeding the limit
            // fails. With a limit of 100, a total of 100 passes and 101 is filtered. Blocks before
            // the crossing one have already gone to the next link.
            this.currentSize += remaining;
            this.status = (this.limitSize < this.currentSize ? FilterActionStatus.Filtered : FilterActionStatus.Checking);
        }

        // Once filtered, the item stays filtered until the next setFileChannel, so later blocks
        // are neither counted nor written.
        if (this.status == FilterActionStatus.Filtered) {
            this.current.setFiltered(true);
            switch (this.action) {
                case Error: {
                    throw new DEXTUploadNJFilteredException(String.format("[DEXTNJ: FileSizeFilter.writeToDiskAfterChecking] The size of the file[%s] exceeds the limit(>%s) condition.", this.filename, this.limitSize));
                }
                default: {
                    // nothing to do..
                } break;
            }
        }
        else {
            this.filter.writeToDiskAfterChecking(source);
        }
    }

}
