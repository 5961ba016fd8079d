package brarerix.dextuploadnj;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/** 
문자열과 관련된 기능을 제공하는 유틸리티 클래스
*/
public final class NJStringUtil {

    public static final String EMPTY = "";
    
    private static final String UTF8_BOM = "\uFEFF";

    /**
    문자셋의 정식 이름을 반환하는 메소드

    @param encoding [in] 원본 문자셋 이름

    @return 실제 사용 가능한 문자셋의 정식 이름. 유효하지 않은 이름을 지정한 경우 시스템 기본 문자셋 이름을 반환.
     */
    public static String getCharsetCanonicalName(String encoding) {

        if (null != encoding) {

            if (Charset.isSupported(encoding)) {

                // Returns the canonical name, so an alias passed by the caller comes back as the
                // standard name.
                return Charset.forName(encoding).name();
            }
        }

        // Null or unsupported names fall back to the JVM default, so the result is never null.
        return Charset.defaultCharset().name();
    }

    /**
     * 문자열이 NULL 이거나 empty string 인지 반환하는 메소드
     * <p>
     * {@code isNullOrEmpty} 메소드를 호출한 결과를 그대로 반환한다.
     * </p>
     * 
     * @param  source [in] 대상 문자열
     *
     * @return NULL 이거나 empty string 이면 {@code true}. 아니면 {@code false}.
     */
    public static boolean isNullOrEmtpy(String source) {

        return isNullOrEmpty(source);
    }

    /**
     * 문자열이 NULL 이거나 empty string 인지 반환하는 메소드
     * 
     * @param  source [in] 대상 문자열
     *
     * @return NULL 이거나 empty string 이면 {@code true}. 아니면 {@code false}.
     */
    public static boolean isNullOrEmpty(String source) {

        return null == source || source.isEmpty();
    }

    /**
     * 문자열이 NULL 이거나 공백 (Whitespace) 으로만 구성된 문자열인지 반환하는 메소드
     * 
     * @param  source [in] 대상 문자열
     *
     * @return NULL 이거나 공백 문자열이면 {@code true}. 아니면 {@code false}.
     */
    public static boolean isNullOrWhiteSpace(String source) {

        // trim() removes only chars up to U+0020, so other Unicode spaces count as content.
        return null == source || source.trim().isEmpty();
    }

    /**
    구분자를 기준으로 문자열을 합치는 메소드
    
    @param source [in] 원본 문자열 배열
    @param delimeter [in] 구분자 문자열

    @return 구분자가 삽입된 결과 문자열
     */
    public static String join(String[] source, String delimeter) {

        if (source == null) return null;
        if (source.length == 0) return EMPTY;
        // A single element is returned as is, even when it is null.
        if (source.length == 1) return source[0];

        boolean first = true;
        StringBuilder builder = new StringBuilder();

        for (String next : source) {
            if (!first)
                builder.append(delimeter);
            else
                first = false;
            // A null element is appended as the text "null".
            builder.append(next);
        }

        return builder.toString();
    }

    /**
    구분자를 기준으로 문자열을 합치는 메소드
    
    @param source [in] 원본 문자열 리스트
    @param delimeter [in] 구분자 문자열

    @return 구분자가 삽입된 결과 문자열
     */
    public static String join(List<String> source, String delimeter) {

        return NJStringUtil.join(source.toArray(new String[source.size()]), delimeter);
    }
    
    /**
     * UTF-8 BOM (Byte Order Marker) 를 제거하는 메소드
     * <p>
     * (U+FEFF) 문자열이 없을 경우 인자로 전달된 문자열을 그대로 반환한다.
     * </p>
     * 
     * @param source [in] BOM (Byte Order Marker, U+FEFF) 이 포함된 문자열
     * 
     * @return UTF-8 BOM (U+FEFF) 이 제거된 문자열
     */
    public static String dicardUtf8Bom(String source) {

        // Only one leading U+FEFF is removed; a second one right after it is kept.
        if (null == source) {

            return null;
        }

        // 문자열이 BOM 으로 시작할 때
        if (source.startsWith(UTF8_BOM)) {

            // BOM 만 있는 경우 empty string 반환
            return 1 < source.length() ? source.substring(1) : EMPTY;
        }

        return source;
    }


    /**
    URL 구조에서 각 파트를 추출하는 메소드

    @param url [in] URL 주소

    @return URL 경로를 나타내는 각 부분에 대한 문자열 리스트. 매칭되지 않으면 빈 리스트.

    <p>
    <list>
        <item>[0] : 정규식과 매칭된 전체 문자열.</item>
        <item>[1] : 프로토콜 문자열 (http:// 또는 https://). 없으면 null.</item>
        <item>[2] : 호스트명 또는 IP 주소.</item>
        <item>[4] : 포트 번호. 명시되지 않으면 null.</item>
        <item>[5] : URL 경로.</item>
        <item>[8] : '?' 를 제외한 쿼리 문자열.</item>
        <item>[10]: '#' 문자를 제외한 해시태그 문자열.</item>
    </list>
     */
    public static List<String> resolveFromURL(String url) {

        List<String> tokens = new ArrayList<String>();

        // The whole input must match. Group 3 is ":port", 6 is the last path segment, 7 is
        // "?query" and 9 is "#fragment". A path segment can't be empty, so a trailing or doubled
        // slash makes the match fail and the list come back empty.
        Pattern urlPattern = Pattern.compile("^(https?://)?([^:/\\s]+)(:(\\d+))?((/[^#\\s\\?/]+)*)?(\\?([^#\\s]*))?(#(\\w*))?");
        Matcher mc = urlPattern.matcher(url);

        if (mc.matches()) {
            // groupCount() is 10, so a match always yields 11 entries, with null for groups that
            // took no part.
            for (int i = 0; i <= mc.groupCount(); i++) {
                tokens.add(mc.group(i));
            }
        }

        return tokens;
    }

    /**
    대소문자 구분 여부 설정이 가능한 문자열 포함 메소드

    @param source [in] 원본 문자열
    @param search [in] 검색할 대상 부분문자열
    @param ignoreCase [in] 대소문자 구분 여부

    @return 원본 문자열내에 부분 문자열 포함 여부
     */
    public static boolean contains(String source, String search, boolean ignoreCase) {

        if( ignoreCase ) {
            // Upper-casing uses the default locale, so the result for some letters depends on the
            // JVM's locale.
            source = source.toUpperCase();
            search = search.toUpperCase();
        }

        return source.contains(search);
    }

    /**
    대소문자 구분 여부 설정이 가능한 문자열 포함 메소드

    <p>원본 문자열이 검색할 대상 문자열 배열 중에 어느 하나라도 포함하는 지 비교한다.    
    </p>
    
    @param source [in] 원본 문자열
    @param search [in] 검색할 대상 부분 문자열 배열
    @param ignoreCase [in] 대소문자 구분 여부

    @return 원본 문자열내에 부분 문자열이 하나라도 포함되면 {@code true}, 그렇지 않으면 {@code false}
     */
    public static boolean containsAny(String source, String[] search, boolean ignoreCase) {

        if( ignoreCase ) {
            // Source is upper-cased once here and each search term inside the loop. An empty
            // search array returns false.
            source = source.toUpperCase();
        }

        for (int i = 0; i < search.length; i++) {
            if (NJStringUtil.contains(source, // source 문자열은 이미 변환되어 대소문자를 구분할 필요가 없음.
                ignoreCase ? search[i].toUpperCase() : search[i],
                false)) {
                return true;
            }
        }

        return false;
    }

    /**
    대소문자 구분 여부 설정이 가능한 문자열 포함 메소드

    <p>
    원본 문자열이 검색할 대상 문자열 배열의 문자열을 모두 포함하는지 비교한다.
    </p>
    
    @param source [in] 원본 문자열
    @param search [in] 검색할 대상 부분 문자열 배열
    @param ignoreCase [in] 대소문자 구분 여부

    @return 원본 문자열내에 부분 문자열이 모두 포함되면 {@code true}, 그렇지 않으면 {@code false}
     */
    public static boolean containsAll(String source, String[] search, boolean ignoreCase) {

        if( ignoreCase ) {
            // An empty search array returns true.
            source = source.toUpperCase();
        }

        for (int i = 0; i < search.length; i++) {

            if (NJStringUtil.contains(source,
                ignoreCase ? search[i].toUpperCase() : search[i],  // source 문자열은 이미 변환되어 대소문자를 구분할 필요가 없음.
                false)) {
            } else {
                return false;
            }
        }

        return true;
    }

    /**
    전달받은 인코딩 객체에 따라 변환된 문자열 생성 메소드

    @param source [in] 바이트 데이터
    @param start [in] 시작 위치
    @param length [in] 데이터 길이
    @param encoding [in] 문자열을 해석하기 위한 문자셋 객체. null 이면 시스템 기본 문자셋 사용.

    @return 문자셋으로 해석된 문자열
     */
    public static String convertEncodedString(byte[] source, int start, int length, Charset encoding) {

        // Without a charset the platform default decodes the bytes. start and length must lie
        // within source.
        if (null != encoding)
            return new String(source, start, length, encoding);
        else
            return new String(source, start, length);
    }

    /**
    전달받은 버퍼에 따라 변환된 문자열 생성 메소드

    @param source [in] 문자열이 저장된 바이트 버퍼
    @param encoding [in] 문자열을 해석하기 위한 문자셋 객체

    @return 문자셋으로 해석된 문자열
     */
    public static String convertEncodedString(ByteBuffer source, Charset encoding) {

        return convertEncodedString(source, encoding, false);
    }

    /**
    전달받은 버퍼에 따라 변환된 문자열 생성 메소드

    @param source [in] 문자열이 저장된 바이트 버퍼
    @param encoding [in] 문자열을 해석하기 위한 문자셋 객체
    @param doFlip [in] 버퍼를 해석하기 전에 버퍼 flip 을 실행할지 여부

    @return 문자셋으로 해석된 문자열
     */
    public static String convertEncodedString(ByteBuffer source, Charset encoding, boolean doFlip) {

        // flip() sets the limit to the current position and the position to 0, which suits a
        // buffer that was just written. Decoding then moves the position up to the limit, so the
        // buffer reads as empty afterward. Malformed bytes become replacement characters and raise
        // no error.
        if (doFlip) source.flip();

        return encoding.decode(source).toString();
    }

    /**
    사용자 친화적인 파일 크기 문자열을 생성하는 메소드

    @param fileSize [in] 파일 크기. bytes

    @return 파일 크기(bytes 단위) 에 대한 보기 좋은 문자열

    <p>1024 바이트 미만이면 "{크기} B" 형태로, 그 이상이면 1024 단위로 K, M, G, T, P, E 단위를 붙인다.
    </p>
    <p>
    형식은 {파일크기} + {공백} + {단위}B 형태이며 파일크기는 소수점 둘째 자리까지 표기한다.
    예를 들어 20971520(20MB)을 전달하면 "20.00 MB" 를 반환한다.
    </p>
     */
    public static String formatFriendlySize(long fileSize) {

        long i = fileSize;

        // 1KB 미만이면 bytes 단위로 표기
        if (i < (long) Math.pow(1024, 1))
            return String.format("%d B", i);

        int cnt = 0;

        // 1024 로 더 이상 나눌 수 없을 때 까지 반복하여 단위를 결정
        while ((i / 1024) > 0) {
            i = i / 1024;
            cnt += 1;
        }

        // cnt counts how many times 1024 divides the size, and both the divisor 2^(10*cnt) and the
        // unit letter use it; 1536 gives cnt 1 and "1.50 KB". Long.MAX_VALUE stops at cnt 6, the
        // letter E, so the index stays in range. The decimal separator follows the default locale.
        return String.format("%.2f %sB", (double) fileSize / (1L << (cnt * 10)), " KMGTPE".charAt(cnt));
    }

    /**
    두 문자를 받아서 문자 값이 같은지 비교하는 메소드

    @param a [in] 문자1
    @param b [in] 문자2
    @param isIgnoreCase [in] 대소문자 구분 해제 여부

    @return 두 문자의 값이 같은지 여부
     */
    private static boolean equalsChars(char a, char b, boolean isIgnoreCase) {
        return isIgnoreCase ?
            Character.toUpperCase(a) == Character.toUpperCase(b) : a == b;
    }

     /**
     재귀 호출을 사용하여 와일드카드 매칭 결과를 반환하는 함수
 
     @param w [in] 와일드카드를 포함하는 문자열 W
     @param s [in] 와일드카드 비교 대상 문자열 S
     @param isIgnoreCase [in] 대소문자 구분 여부
 
     @return 와일드카드를 포함하는 문자열 W 가 와일드카드 문자열이 아닌 S 에 대하여 매칭되는 경우 {@code true}, 그렇지 않으면 {@code false}
      */
    private static boolean matchesWildcardRecursively(final String w, final String s, final boolean isIgnoreCase) {

        int pos = 0;
        int nw = w.length();
        int ns = s.length(); // source 문자열

        // Walks the common prefix, where '?' consumes exactly one char of s and any other char
        // must be equal. Stops at the first mismatch, at a '*', or at the end of either string.
        for (pos = 0; pos < nw && pos < ns; pos++) {

            if (w.charAt(pos) == '*' || (w.charAt(pos) != '?' &&
                !equalsChars(w.charAt(pos), s.charAt(pos), isIgnoreCase)))
                break;
        }

        // Pattern used up: a match only if s is used up too.
        if (pos == nw) {

            return (pos == ns);
        } else {

            if (w.charAt(pos) == '*') {

                // Tries every length for the '*', from empty to the rest of s (ns - pos + 1
                // choices), matching the remaining pattern against each suffix. For "a*d" and
                // "abcd", "d" is tried against "bcd", "cd", "d" and "".
                for (int i = 0; i < (ns - pos + 1); i++) {

                    if (matchesWildcardRecursively(w.substring(pos + 1),
                            s.substring(pos + i), isIgnoreCase)) {

                        return true;
                    }
                }
            }
            // Reached on a literal or '?' that has no char of s to match.
            return false;
        }
    }
 
     /**
     재귀 호출을 사용하여 와일드카드 매칭 결과를 반환하는 메소드
 
     <p>
     와일드카드를 포함하는 문자열과 와일드카드 비교 대상 문자열, 그리고 대소문자 구분 여부를 인자로 받는다. 와일드카드
     문자열과 비교 대상 문자열의 대소문자 구분 여부는 인자로 전달 받은 isIgnoreCase 값에 따라 결정된다.
     </p>
     <p>
     "ab**cd"와 같이 와일드카드가 연속된 경우 "*" 하나가 제거된 후 매칭 되도록 한다. 즉 이 경우는 "ab*cd"와 매치된다.
     </p>
     <p>
     재귀 호출을 사용하므로 문자열에 따라 스택 오버플로우에 취약할 수 있다.
     </p>
     <p>예:</p>
     <pre>
     __equalsStringsWithWildcard("*.txt", "document.txt", false) => true
     __equalsStringsWithWildcard("*.txt", "document.hwp", false) => false
     __equalsStringsWithWildcard("*.txt", "document.TXT", true) => true
     __equalsStringsWithWildcard("a*b*c*d", "asdfbzccd", false) => true
     </pre>
      
     @param w [in] 와일드카드를 포함하는 문자열
     @param s [in] 와일드카드 비교 대상 문자열
     @param isIgnoreCase [in] 대소문자 구분 여부
 
     @return 와일드카드를 포함하는 문자열 w 가 와일드카드 문자열이 아닌 s 에 대하여 매칭되는 경우 {@code true}, 그렇지 않으면 {@code false}.
     @throws IllegalArgumentException w 또는 s 가 null 인 경우
     */
    public static boolean __equalsStringsWithWildcard(final String w, final String s, final boolean isIgnoreCase) {
 
         if (w == null) throw new IllegalArgumentException("The w argument must be not null.");
         if (s == null) throw new IllegalArgumentException("The s argument must be not null.");
 
         StringBuilder b = new StringBuilder(w.length());
 
         // Collapsing runs of '*' leaves the result unchanged but stops each extra '*' from
         // multiplying the recursive branches.
         boolean isPrevCharAsterick = false;
         char current = '\0';
 
         // 인접한 두 개의 "*" 문자를 하나로 처리
         for (int i = 0; i < w.length(); i ++)  {
             current = w.charAt(i);
 
             if (!(current == '*' && isPrevCharAsterick)) {
 
                 if (current == '*') isPrevCharAsterick = true;
                 else isPrevCharAsterick = false;
 
                 b.append(current);
             }
         }
 
         return matchesWildcardRecursively(b.toString(), s, isIgnoreCase);
     }
 
      /**
      동적 프로그래밍을 사용하여 와일드카드 매칭 결과를 반환하는 메소드
  
      <p>
      와일드카드를 포함하는 문자열과 와일드카드 비교 대상 문자열, 그리고 대소문자 구분 여부를 인자로 받는다. 와일드카드
      문자열과 비교 대상 문자열의 대소문자 구분 여부는 인자로 전달 받은 isIgnoreCase 값에 따라 결정된다.
      </p>
      <p>
      "ab**cd"와 같이 와일드카드가 연속된 경우 "*" 하나가 제거된 후 매칭 되도록 한다. 즉 이 경우는 "ab*cd"와 매치된다.
      </p>
      <p>
      (S 길이 + 1) x (W 길이 + 1) 크기의 2 차원 int 배열 mz 을 가지므로 문자열이 길면
      메모리 크기에 따라 OutOfMemoryError 가 발생할 수 있다.
      </p>
      <p>예:</p>
      <pre>
      equalsStringsWithWildcard("*.txt", "document.txt", false) => true
      equalsStringsWithWildcard("*.txt", "document.hwp", false) => false
      equalsStringsWithWildcard("*.txt", "document.TXT", true) => true
      equalsStringsWithWildcard("a*b*c*d", "asdfbzccd", false) => true
      </pre>
       
      @param w [in] 와일드카드를 포함하는 문자열
      @param s [in] 와일드카드 비교 대상 문자열
      @param isIgnoreCase [in] 대소문자 구분 여부
  
      @return 와일드카드를 포함하는 문자열 w 가 와일드카드 문자열이 아닌 s 에 대하여 매칭되는 경우 {@code true}, 그렇지 않으면 {@code false}.
      @throws IllegalArgumentException w 또는 s 가 null 인 경우
       */
    public static boolean equalsStringsWithWildcard(final String w, final String s, final boolean isIgnoreCase) {
 
        if (w == null) throw new IllegalArgumentException("The w argument must be not null.");
        if (s == null) throw new IllegalArgumentException("The s argument must be not null.");
 
        StringBuilder b = new StringBuilder(w.length());

        // Collapsing leaves the result unchanged here and narrows the table width m.
        boolean isPrevCharAsterick = false;
        char current = '\0';

        // 인접한 두 개의 "*" 문자를 하나로 처리
        for (int i = 0; i < w.length(); i ++)  {
            current = w.charAt(i);

            if (!(current == '*' && isPrevCharAsterick)) {

                if (current == '*') isPrevCharAsterick = true;
                else isPrevCharAsterick = false;

                b.append(current);
            }
        }

        String w_ = b.toString();
            
        int m = w_.length();
        int n = s.length(); // source 문자열

        // mz[i][j] is 1 when the first i chars of s match the first j chars of the collapsed
        // pattern. Row 0 stands for an empty s and column 0 for an empty pattern.
        int[][] mz = new int[n + 1][m + 1];

        for (int i = 0; i < n + 1; i++) Arrays.fill(mz[i], 0);

        // Empty pattern matches empty s. Every other mz[i][0] stays 0, since an empty pattern
        // can't match a non-empty s.
        mz[0][0] = 1;

        // 빈 문자열을 수용할 수 있도록 와일드 카드 처리
        for (int j = 1; j < m + 1; j++)
           if (w_.charAt(j - 1) == '*') mz[0][j] = mz[0][j - 1];

        // 테이블을 상향식으로 채운다
        for (int i = 1; i < n + 1; i++) {

            for (int j = 1; j < m + 1; j++) {
 
                // For '*', mz[i][j-1] lets it match nothing and mz[i-1][j] lets it take the i-th
                // char of s and stay in place. For "a*d" against "abcd", the '*' column is 1 from
                // i = 1 to 4, and the last cell takes mz[3][2] = 1 at 'd'.
                current = w_.charAt(j - 1);

                // '*' 는 빈 문자열 또는 임의의 문자열과 매칭되고, '?' 또는 같은 문자는 한 글자와 매칭된다
                if (current == '*')
                    mz[i][j] = mz[i][j - 1] | mz[i - 1][j];
                else if (current == '?' || equalsChars(current, s.charAt(i - 1), isIgnoreCase))
                    mz[i][j] = mz[i - 1][j - 1];
                else 
                    mz[i][j] = 0;
            }
        }

        return mz[n][m] == 1;
    }

    /**
    RFC 2047 의 Encoded Word 형식의 문자를 변환해주는 메소드

    <p>
    Encoded Word 형식의 문자열인 경우 {@link QuotedPrintableCodec#decode QuotedPrintableCodec.decode} 또는 {@link brarerix.dextuploadnj.NJSecurityUtil#decodeBase64 NJSecurityUtil::decodeBase64}
    메소드를 통해 디코딩한다.
    </p>
    <p>
    RFC2231 spec 에서 규정된 식별자가 포함 된 문자열인 경우 {@link java.net.URLDecoder#decode(String, String) URLDecoder.decode} 메소드를 통해 디코딩한다.
    </p>
    <p>
    둘 중 하나의 경우에도 해당되지 않으면 전달 받은 문자열을 그대로 반환한다.
    </p>

    @param part [in] Multipart 헤더 문자열

    @return 잠재적으로 변환 된 문자열
     */
    public static String decodeMultipartHeaderString(String part) {

        try {

            Matcher m1, m2;
            String charset, etype, source;

            // This is the format specified in RFC 2047.
            Pattern p1 = Pattern.compile("\\=\\?([^?]+)\\?(Q|B)\\?([^?]*)\\?\\=");
            // Only a header made of encoded words from start to end, with white space between
            // them, is decoded, and Q or B must be uppercase. Each word is decoded on its own and
            // the results are joined.
            m1 = p1.matcher(part);

            if ( part.matches("(\\s*\\=\\?[^?]+\\?(Q|B)\\?[^?]*\\?\\=)+\\s*") ) {

                StringBuilder decoded = new StringBuilder();
                while ( m1.find() ) {

                    charset= m1.group(1);
                    etype = m1.group(2);
                    source = m1.group(3);

                    // An unknown charset name raises UnsupportedEncodingException, which is
                    // rethrown below.
                    if (etype.equals("B"))              // Base64 Decoding
                        decoded.append(new String(NJSecurityUtil.decodeBase64(source), charset));
                    else                                // Q Decoding, where '_' stands for a space
                        decoded.append(new QuotedPrintableCodec().decode(source.replace('_', ' '), charset));
                }
                return decoded.toString();
            }

            // RFC2231 naming scheme
            Pattern p2 = Pattern.compile("^([\\w\\-]+)''([\\w%!#$&+\\-.^`|~]+)$");
            // Matches charset''value with an empty language part, such as
            // "UTF-8''report%20v1.tar.gz". The value is percent-decoded with group 1 as the
            // charset. Any char outside the RFC 5987 value chars makes the string fall through
            // unchanged.
            m2 = p2.matcher(part);

            if ( m2.find() ) {
                // A '+' in the value is itself, not a space.
                return URLDecoder.decode(m2.group(2).replace("+", "%2B"), m2.group(1));
            }

            return part;

        }
        catch (UnsupportedEncodingException e) {
            throw new DEXTUploadNJException(String.format (Locale.ENGLISH,
                "[DEXTNJ: NJStringUtil.decodeAnyString] Not supported charset: %1$s", part));
        }
        catch (DecoderException e) {
            throw new DEXTUploadNJException(String.format (Locale.ENGLISH,
                "[DEXTNJ: NJStringUtil.decodeAnyString] Decoding error: %1$s", part), e);
        }
    }
}
