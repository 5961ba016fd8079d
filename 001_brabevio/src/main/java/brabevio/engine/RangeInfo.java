/*
 * Parses one byte range from an HTTP Range header value into a start and an optional end, and
 * formats it back with toString. parseRange checks the whole value against one pattern. It rejects
 * extra comma-separated ranges and any unit other than bytes. It turns the suffix form into a
 * negative start with no end. getEnd throws when no end is set, so callers check hasEnd first.
 */
package brabevio.engine;

import brabevio.JKException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Range HTTP Header(RangeInfo) 형식을 준수하며, bytes=만 사용 가능합니다.
 */
class RangeInfo {
    private static final String BYTES_UNIT = "bytes";
    private static final String UNIT_REGEX = "([^=\\s]+)";
    private static final String VALID_RANGE_HEADER_REGEX = UNIT_REGEX + "\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)";
    /**
     * Group 4 captures any trailing ", a-b" pieces; parseRange rejects a non-empty capture, so
     * only a single range passes.
     */
    private static final String INVALID_RANGE_HEADER_REGEX = "((?:\\s*,\\s*(?:\\d*)-(?:\\d*))*)"; // Multiple range

    // group 1: unit, group 2: start, group 3: end, group 4: multiple-range-part
    private static final Pattern RANGE_HEADER_PATTERN = Pattern
            .compile("^\\s*" + VALID_RANGE_HEADER_REGEX + INVALID_RANGE_HEADER_REGEX + "\\s*$");

    /**
     * A negative start holds a suffix length, counted back from the end of the content.
     */
    private Long start;
    private Long end;

    public RangeInfo(Long start) {
        this(start, null);
    }

    public RangeInfo(Long start, Long end) {
        this.start = start;
        this.end = end;

        // Equal values pass, so "bytes=5-5" names one byte.
        if (this.hasEnd() && start > end) {
            throw new JKException("[JK] Range header cannot have a larger start than the end.");
        }
    }

    public boolean hasEnd() {
        return null != end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        if (!this.hasEnd())
            throw new JKException("[JK] Range header does not have end value.");

        return end;
    }

    @Override
    public String toString() {
        if (this.hasEnd()) {
            return String.format("%1$s=%2$d-%3$d", BYTES_UNIT, start, end);
        } else if (0 > start) {
            return String.format("%1$s=%2$d", BYTES_UNIT, start);
        } else {
            return String.format("%1$s=%2$d-", BYTES_UNIT, start);
        }
    }

    public static RangeInfo parseRange(String range) {
        Matcher matcher = RANGE_HEADER_PATTERN.matcher(range);
        if (!matcher.matches()) {
            throw new JKException("[JK] Invalid range parameter format: " + range);
        }

        String unsupportedRange = matcher.group(4);
        if (!"".equals(unsupportedRange)) {
            throw new JKException("[JK] Unsupported range format: " + range);
        }

        String units = matcher.group(1);
        if (!BYTES_UNIT.equals(units)) {
            throw new JKException("[JK] Unsupported unit: " + units);
        }

        String start = matcher.group(2);
        // A digit run beyond Long.MAX_VALUE makes Long.parseLong throw NumberFormatException,
        // which this method does not catch.
        Long startValue = (start.isEmpty() ? null : Long.parseLong(start));

        String end = matcher.group(3);
        Long endValue = (end.isEmpty() ? null : Long.parseLong(end));
        // Example: "bytes=-500" yields start null and end 500, which become start -500 and no end.
        if (null == startValue && null != endValue) {
            startValue = -endValue;
            endValue = null;
        }

        // Neither a start nor an end was given (e.g. "bytes=-").
        if (null == startValue) {
            throw new JKException("[JK] Invalid range parameter format: " + range);
        }

        if (null == endValue) {
            return new RangeInfo(startValue);
        } else {
            // A start above the end, as in "bytes=9-3", fails the constructor check.
            try {
                return new RangeInfo(startValue, endValue);
            } catch (IllegalArgumentException e) {
                throw new JKException("[JK] Invalid range format: " + range, e);
            }
        }
    }
}
