package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.NJStringUtil;
import brarerix.dextuploadnj.NamingRules;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link that rejects items whose file name breaks the chosen naming rule. The decision is made once
 * per item in setFileChannel.
 */
class FilenameRuleFilter implements FilteredChannel {

    // forbidden characters in OS.
    private static final Pattern WIN_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\<\\>\\:\\\"\\/\\\\\\|\\?\\*]+");
    /**
     * A name ending in a dot or whitespace.
     */
    private static final Pattern WIN_RULE_FORBIDDEN_POS = Pattern.compile("[\\.\\s]+$");
    /**
     * Compared with the whole name only, so "con" is rejected while "CON.txt" passes.
     */
    private static final String[] WIN_RULE_RESERVED = new String[] {
        "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };
    /**
     * Unix and Linux forbid only the slash here.
     */
    private static final Pattern ULNX_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\/]+");

    private FilterAction action;
    private FilteredChannel filter;

    // inner working cache for acceptance items.
    private FilterActionStatus status;
    private NamingRules rule;
    private String filename;

    /**
     * 새로운 작성규칙 필터 채널 연결기를 초기화합니다.
     * @param rule 업로드중인 파일의 네이밍 규칙입니다.
     * @param action 필터가 동작한 후 수행할 동작입니다.
     * @param filter 필터를 연결할 다음 채널 연결입니다.
     */
    FilenameRuleFilter(NamingRules rule, FilterAction action, FilteredChannel filter) {
        this.rule = rule;
        this.filter = filter;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
    }

    /**
     * 작성규칙 필터의 규칙설정에 따라 업로드할 수 있는 파일이름 여부를 얻습니다.
     * @param rule 업로드중인 파일의 네이밍 규칙입니다.
     * @param filename 업로드중인 파일의 이름입니다.
     * @return 네이밍 규칙에 맞아 업로드할 수 있는 경우는 true 그렇지 않은 경우는 false 입니다.
     */
    private boolean availableFilename(NamingRules rule, String filename) {

        Matcher matcher = null;

        // rule must not be null, since switching on a null enum throws NullPointerException.
        switch (rule) {
            case None: {
                // available anything..
                return true;
            }
            case Windows: {
                matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
                if (matcher.find()) {
                    return false;
                }
                matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
                if (matcher.find()) {
                    return false;
                }
                if (Arrays.asList(WIN_RULE_RESERVED).contains(filename.toUpperCase())) {
                    return false;
                }
            } break;
            case UnixNLinux: {
                matcher = ULNX_RULE_FORBIDDEN_CHARS.matcher(filename);
                if (matcher.find()) {
                    return false;
                }
            } break;
            case RestrictedUnixNLinux: {
                // windows forbidden characters and trailing positions, without reserved names.
                matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
                if (matcher.find()) {
                    return false;
                }
                matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
                if (matcher.find()) {
                    return false;
                }
            } break;
        }

        // A name that passes its rule's checks is allowed.
        return true;
    }

    /**
     * 서브 채널의 대상으로 연결할 채널을 설정합니다.
     * @param channel 연결된 파일채널을 설정합니다.
     * @param item 연결된 파일채널에 해당하는 아이템입니다.
     */
    public void setFileChannel(FileChannel channel, MultipartItem item) {

        this.filter.setFileChannel(channel, item);
        this.filename = item.getFilename();
        // Items without a filename are never filtered by name.
        if (NJStringUtil.isNullOrEmtpy(filename)) {
            this.status = FilterActionStatus.NoAction;
        }
        else if (true == this.availableFilename(this.rule, this.filename)) {
            this.status = FilterActionStatus.NoAction;
        }
        else {
            this.status = FilterActionStatus.Filtered;
            item.setFiltered(true);
        }
    }

    /**
     * 필터링된 경우 0을, 아니면 서브 채널의 파일 크기를 얻습니다.
     * @return 서브 채널로 연결하여 디스크 용량을 얻습니다.
     */
    public long getFileSize() {
        if (FilterActionStatus.Filtered == this.status) {
            return 0L;
        }
        return this.filter.getFileSize();
    }

    /**
     * 허용된 파일이름인 경우에만 서브 채널로 데이터를 씁니다.
     * @param source 신규로 디스크에 쓸 데이터블록 입니다.
     */
    public void writeToDiskAfterChecking(ByteBuffer source) {

        // For any action other than Error, this block is dropped, and so is every later block of
        // the item.
        if (FilterActionStatus.Filtered == this.status) {
            switch (this.action) {
                case Error: {
                    throw new DEXTUploadNJFilteredException(String.format("[DEXTNJ: FilenameRuleFilter.writeToDiskAfterChecking] There is a file[%1$s] with an unallowable file name.", this.filename));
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
