package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * One link in a filter chain; each item's status is decided in setFileChannel from its file
 * extension. Blocks of allowed items go to the next link, and blocks of rejected items throw or
 * are dropped, depending on the action.
 */
class FileExtensionFilter implements FilteredChannel {

    private String[] extensions;
    private FilterAction action;
    private FilteredChannel filter;

    // inner working cache for acceptance items.
    private FilterActionStatus status;
    private String filename;

    /**
     * 새로운 확장명식별 필터 채널 연결기를 초기화합니다.
     * @param extensions 허용하는 파일의 확장명입니다.
     * @param action 필터가 동작한 후 수행할 동작입니다.
     * @param filter 필터를 연결할 다음 채널 연결입니다.
     */
    FileExtensionFilter(String[] extensions, FilterAction action, FilteredChannel filter) {
        this.extensions = extensions;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
        this.filter = filter;
    }

    /**
     * 설정한 특정 확장명에 대해서만 업로드를 허용한다.
     * @param permitted 업로드할때 허용할 확장명입니다.
     * @param source 업로드할 파일에서 추출한 확장명입니다.
     * @return 업로드할 파일의 확장명이 허용한 경우 값은 true 그렇지 않은 경우는 false 입니다.
     */
    private boolean isPermittedExtension(String[] permitted, String source) {
        // A null or empty list allows every extension. Otherwise an empty extension is rejected,
        // and the rest must equal one entry, ignoring case.
        if (null == permitted || 0 == permitted.length) {
            return true;
        }
        if (true == source.isEmpty()) {
            return false;
        }
        for(String next : permitted) {
            if (next.equalsIgnoreCase(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 확장명식별 허용여부를 얻습니다.
     * @param permitted 업로드할때 허용할 확장명입니다.
     * @param source 업로드할 파일에서 추출한 확장명입니다.
     * @return 업로드할 파일의 확장명이 허용한 경우 값은 true 그렇지 않은 경우는 false 입니다.
     */
    private boolean availableExtension(String[] permitted, String source) {

        // check if any extension is available.
        if (null == permitted || 0 == permitted.length) {
            return true;
        }

        // check whether permitted.
        if (NJStringUtil.isNullOrWhiteSpace(source) == false) {
            for(String next : permitted) {
                if (NJStringUtil.equalsStringsWithWildcard(next, source, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 서브 채널의 대상으로 연결할 채널을 설정합니다.
     * @param channel 연결된 파일채널을 설정합니다.
     * @param item 연결된 파일채널에 해당하는 아이템입니다.
     */
    @Override
    public void setFileChannel(FileChannel channel, MultipartItem item) {

        // The next link is set first, so it is prepared even for an item this link rejects. Status
        // is reset here for every item.
        this.filter.setFileChannel(channel, item);
        this.filename = item.getFilename();
        // Items with no filename are never filtered by extension.
        if (NJStringUtil.isNullOrEmpty(this.filename)) {
            this.status = FilterActionStatus.NoAction;
        }
        else {
            String extension = NJIoUtil.getFileExtensionNameWithoutDot(this.filename);
            if (true == this.availableExtension(this.extensions, extension)) {
                this.status = FilterActionStatus.NoAction;
            }
            else {
                this.status = FilterActionStatus.Filtered;
                item.setFiltered(true);
            }
        }
    }

    /**
     * 필터링된 경우 0을, 아니면 서브 채널의 파일 크기를 얻습니다.
     * @return 서브 채널로 연결하여 디스크 용량을 얻습니다.
     */
    @Override
    public long getFileSize() {
        // Nothing reached the next link for a rejected item, so its size is 0.
        if (FilterActionStatus.Filtered == this.status) {
            return 0L;
        }
        return this.filter.getFileSize();
    }

    /**
     * 허용된 확장명인 경우에만 서브 채널로 데이터를 씁니다.
     * @param source 신규로 디스크에 쓸 데이터블록 입니다.
     */
    @Override
    public void writeToDiskAfterChecking(ByteBuffer source) {

        // For any action other than Error, this block is dropped silently, and so is every later
        // block of the same item.
        if (FilterActionStatus.Filtered == this.status) {
            switch (this.action) {
                case Error: {
                    throw new DEXTUploadNJFilteredException(String.format("[DEXTNJ: FileExtensionFilter.writeToDiskAfterChecking] The extension name of the '%s' is not allowed.", this.filename));
                }
                default: {
                    // nothing to do.
                } break;
            }
        }
        else {
            this.filter.writeToDiskAfterChecking(source);
        }
    }



}
