package brarerix.dextuploadnj;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
HTTP Range 헤더를 분석하여 얻은 정보를 저장하는 비공개 클래스

<p>
이 클래스는 HTTP 요청에 Range 헤더가 포함된 경우 바이트 범위에 대한 데이터를 저장한다.
인스턴스는 start만 존재하거나 start, end가 모두 존재할 수 있다. 
Range 헤더 끝에 "-"가 온 경우 start만 존재하는 인스턴스가 만들어진다. 예를 들어 "Range: bytes=0-"의 경우 start만 0인 인스턴스가 생성된다.
</p>
 */
class RangeInfo {

    private static final String BYTES_UNIT = "bytes";

    private static final String UNIT_REGEX = "([^=\\s]+)";
    /**
     * Groups 1 to 3 hold the unit, the start digits and the end digits. Either digit group may be
     * empty.
     */
    private static final String VALID_RANGE_HEADER_REGEX = "([^=\\s]+)\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)"; // bytes=200-
    /**
     * Group 4 captures any further ", a-b" ranges and is empty when there are none. parseRange
     * relies on this to reject multiple ranges.
     */
    private static final String INVALID_RANGE_HEADER_REGEX = "((?:\\s*,\\s*(?:\\d*)-(?:\\d*))*)"; // ,200-, ,,
    private static final Pattern RANGE_HEADER_PATTERN =
        Pattern.compile("^\\s*" + VALID_RANGE_HEADER_REGEX + INVALID_RANGE_HEADER_REGEX + "\\s*$");

    private Long start;
    private Long end;

    /**
    시작 값만으로 멤버 필드를 초기화 하는 생성자
    <p>
    {@link #end}는 null 로 초기화 된다. 
    </p>
    */
    public RangeInfo(Long start) {
        this(start, null);
    }

    /**
    전달 받은 필드 값으로 멤버 필드를 초기화 하는 생성자
    */
    public RangeInfo(Long start, Long end) {

        this.start = start;
        this.end = end;

        // A start equal to the end is allowed and names a single byte.
        if (this.hasEnd() && start > end) {
            throw new DEXTUploadNJException(
                "[DEXTNJ: RangeInfo.<init>] Range header cannot have a larger start than the end.");
        }
    }

    public boolean hasEnd() {
        return null != this.end;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        if (!this.hasEnd()) {
            throw new DEXTUploadNJException(
                "[DEXTNJ: RangeInfo.getEnd] Range header does not have end value.");
        }

        return this.end;
    }

    @Override
    public String toString() {
        // A negative start is a suffix range and prints as "bytes=-500", where the sign supplies
        // the dash. Other starts without an end print as "bytes=0-".
        if (this.hasEnd()) {
            return String.format("%1$s=%2$d-%3$d", BYTES_UNIT, this.start, this.end);
        } else if (0 > this.start) {

        return String.format("%1$s=%2$d", BYTES_UNIT, this.start);    
        } else {

        return String.format("%1$s=%2$d-", BYTES_UNIT, this.start);        
        }
    }

    /**
     * Range 값을 {@link RangeInfo} 객체로 변환하는 함수
     * <p>
     * 하나의 bytes 범위만 지원한다.
     * <ul>
     * <li>"bytes=0-1023" 은 start 0, end 1023 인 인스턴스로 변환</li>
     * <li>"bytes=0-" 은 start 0 만 있는 인스턴스로 변환</li>
     * <li>"bytes=-500" 은 start -500 만 있는 인스턴스로 변환</li>
     * </ul>
     * </p>
     */
    public static RangeInfo parseRange(String range) {

        Matcher matcher = RANGE_HEADER_PATTERN.matcher(range);

        if (!matcher.matches()) {
            throw new DEXTUploadNJException(
                "[DEXTNJ: RangeInfo.parseRange] Invalid range format: " + range);
        } else {
            // Rejects headers such as "bytes=0-99, 200-299".
            String unsupportedRange = matcher.group(4);

            if (!"".equals(unsupportedRange)) {
                throw new DEXTUploadNJException(
                    "[DEXTNJ: RangeInfo.parseRange] Unsupported range format: " + range);
            } else {

                String units = matcher.group(1);
                // The unit compare is case-sensitive, so "Bytes" is rejected.
                if (!BYTES_UNIT.equals(units)) {
                    throw new DEXTUploadNJException(
                        "[DEXTNJ: RangeInfo.parseRange] Unsupported unit: " + units);
                } else {

                    String start = matcher.group(2);
                    Long startValue = start.isEmpty() ? null : Long.parseLong(start);

                    String end = matcher.group(3);
                    Long endValue = end.isEmpty() ? null : Long.parseLong(end);

                    // bytes=-1023과 같은 Range 헤더의 특수한 경우 (마지막 1023 byte를 의미함)
                    // '-' 이후 값의 부호를 바꾸어 시작 위치 값으로 사용함
                    if (null == startValue && null != endValue) {
                        // For "bytes=-500" the start becomes -500 with no end, which is the form
                        // toString prints back.
                        startValue = -endValue;
                        endValue = null;
                    }

                    // Neither a start nor an end was given (e.g. "bytes=-").
                    if (null == startValue) {
                        throw new DEXTUploadNJException(
                            "[DEXTNJ: RangeInfo.parseRange] Invalid range format: " + range);
                    }

                    if (null == endValue) {
                        return new RangeInfo(startValue);
                    } else {
                        try {
                            return new RangeInfo(startValue, endValue);
                        } catch (IllegalArgumentException e) {
                            throw new DEXTUploadNJException(
                                "[DEXTNJ: RangeInfo.parseRange] Invalid range format: " + range, e);
                        }
                    }
                }
            }
        }
    }
}
