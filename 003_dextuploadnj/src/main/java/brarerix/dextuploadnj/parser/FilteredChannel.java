package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.MultipartItem;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Link in a chain of filters, each passing allowed blocks to the next. The filters decide an
 * item's status in setFileChannel, so call it for an item before writing its blocks.
 */
interface FilteredChannel {

    /**
     * 체크필터의 대상으로 연결할 채널을 설정합니다.
     * @param channel 연결된 파일채널을 설정합니다.
     * @param item 연결된 파일채널에 해당하는 아이템입니다.
     */
    void setFileChannel(FileChannel channel, MultipartItem item);

    /**
     * 연결된 채널에 쓴 파일의 크기를 얻습니다.
     * @return 연결된 디스크 용량을 얻습니다.
     */
    long getFileSize();

    /**
     * 필터 조건을 검사한 후 디스크에 데이터를 씁니다.
     * @param source 신규로 디스크에 쓸 데이터블록 입니다.
     */
    void writeToDiskAfterChecking(ByteBuffer source);

}
