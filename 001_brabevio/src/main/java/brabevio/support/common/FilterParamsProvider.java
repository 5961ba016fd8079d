package brabevio.support.common;

import brabevio.engine.EnvironmentProvider;
import brabevio.engine.EnvironmentProviderKey;

import jakarta.servlet.FilterConfig;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * 필터 기반의 환경 공급자 클래스입니다.
 * 여기서는 필터 파라미터가 들어있는 변수에 대한 정보에 접근하는 방식을 통해 구현합니다.
 */
class FilterParamsProvider implements EnvironmentProvider {

    /**
     * 기본으로 제공되는 속성 이름을 필터 초기화 파라미터의 이름으로 매핑해 둡니다.
     */
    public static final HashMap<EnvironmentProviderKey, String> keyMap = new HashMap<EnvironmentProviderKey, String>() {{
        // These are the plain init-parameter names. FilePropertiesProvider uses the same names
        // with a prefix, so both maps must cover the same keys. matchKey throws a
        // NullPointerException for a key missing here.
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_CHARENCODING, "charEncoding");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_TEMPDIR, "tempRepository");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_DEFAULTDIR, "defaultRepository");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_AUTOMKDIR, "autoMakingDirectory");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_FILTEREXTENSION, "whiteExtensions");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_ENABLECLEANER, "enableCleaner");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_TIMEAGO, "timeAgo");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEFILE, "licenseFilePath");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEXMLCONFFILE, "licenseConfigXmlPath");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEAUTHKEY, "licenseAuthKey");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMBUFFERSIZE, "socketInputStreamReadBufferSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMREADCOUNT, "streamReadRetryCount");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_COPYOPTION, "fileCopyOption");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_COPYBUFFERSIZE, "fileCopyBufferSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_MAXFILESIZE, "maxFileSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_MAXTOTALSIZE, "maxTotalSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LOOSELY, "loosely");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_CHECKSUMENABLE, "checksumEnable");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_FILENAMERULE, "limitFilenameRule");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_READONLYUNTILZERO, "readOnlyUntilZeroLength");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_ETC, "etc");
    }};

    /**
     * This is not checked for null, and keys and getValue call it directly.
     */
    private FilterConfig config;

    /**
     * 내부 config를 지정된 필터로 설정합니다.
     * @param config Filter 구성객체
     */
    public FilterParamsProvider(FilterConfig config) {
        this.config = config;
    }

    /**
     * 제공자 공급 속성 키(property key) 집합을 반환합니다.
     * @return 환경변수명 집합
     */
    @Override
    public Enumeration<Object> keys() {
        // The names are copied into a Vector because an Enumeration<String> cannot be returned as
        // an Enumeration<Object>. The copy also fixes the list at call time.
        Enumeration<String> enumerator = config.getInitParameterNames();
        Vector<Object> objectVector = new Vector<Object>();
        while (enumerator.hasMoreElements()) {
            objectVector.add(enumerator.nextElement());
        }
        return objectVector.elements();
    }

    /**
     * 특정 문자열 키가 enumKey에 해당하는 것인지를 나타냅니다.
     * @param strKey 대상 문자열
     * @param enumKey 환경 키 열거체 값에 해당
     * @return enumKey가 가리키는 속성 키에 해당하는 문자열이면 true
     */
    @Override
    public boolean matchKey(String strKey, EnvironmentProviderKey enumKey) {
        // The match is exact and case-sensitive. A null strKey gives false.
        return keyMap.get(enumKey).equals(strKey);
    }

    /**
     * 대상 속성명의 값을 반환합니다.
     * @param key 속성명
     * @return 대표 값
     */
    @Override
    public Object getValue(String key) {
        // getInitParameter returns null when the parameter is not set.
        return config.getInitParameter(key);
    }
}
