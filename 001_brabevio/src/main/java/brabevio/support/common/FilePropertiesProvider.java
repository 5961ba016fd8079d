package brabevio.support.common;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.engine.EnvironmentProvider;
import brabevio.engine.EnvironmentProviderKey;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * 파일 기반의 환경 공급자 클래스입니다.
 * 여기서는 Properties 파일을 기반으로 하여 공급자 기능을 구현합니다.
 */
class FilePropertiesProvider implements EnvironmentProvider {

    /**
     * 기본으로 제공되는 속성 이름을 Properties 파일에 지정된 속성명으로 매핑해 둡니다.
     */
    public static final HashMap<EnvironmentProviderKey, String> keyMap = new HashMap<EnvironmentProviderKey, String>() {{
        // Every name here is the matching FilterParamsProvider name prefixed with
        // "brabevio.uploadFilter.", so the two maps must list the same keys. A key missing
        // here makes matchKey throw a NullPointerException.
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_CHARENCODING, "brabevio.uploadFilter.charEncoding");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_TEMPDIR, "brabevio.uploadFilter.tempRepository");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_DEFAULTDIR, "brabevio.uploadFilter.defaultRepository");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_AUTOMKDIR, "brabevio.uploadFilter.autoMakingDirectory");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_FILTEREXTENSION, "brabevio.uploadFilter.whiteExtensions");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_ENABLECLEANER, "brabevio.uploadFilter.enableCleaner");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_TIMEAGO, "brabevio.uploadFilter.timeAgo");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEFILE, "brabevio.uploadFilter.licenseFilePath");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEXMLCONFFILE, "brabevio.uploadFilter.licenseConfigXmlPath");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEAUTHKEY, "brabevio.uploadFilter.licenseAuthKey");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMBUFFERSIZE, "brabevio.uploadFilter.socketInputStreamReadBufferSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMREADCOUNT, "brabevio.uploadFilter.streamReadRetryCount");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_COPYOPTION, "brabevio.uploadFilter.fileCopyOption");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_COPYBUFFERSIZE, "brabevio.uploadFilter.fileCopyBufferSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_MAXFILESIZE, "brabevio.uploadFilter.maxFileSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_MAXTOTALSIZE, "brabevio.uploadFilter.maxTotalSize");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_LOOSELY, "brabevio.uploadFilter.loosely");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_CHECKSUMENABLE, "brabevio.uploadFilter.checksumEnable");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_FILENAMERULE, "brabevio.uploadFilter.limitFilenameRule");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_READONLYUNTILZERO, "brabevio.uploadFilter.readOnlyUntilZeroLength");
        put(EnvironmentProviderKey.ENVIRONMENT_NAME_ETC, "brabevio.uploadFilter.etc");
    }};

    /**
     * This stays empty when no stream is given, so getValue then returns null for every key.
     */
    private Properties properties = new Properties();

    /**
     * 내부 Properties를 입력 스트림(UTF-8)으로부터 로딩합니다.
     * 스트림이 null이면 비어 있는 상태로 남고, 로딩에 실패하면 예외가 발생합니다.
     * @param is Properties가 담겨 있는 입력 스트림
     */
    public FilePropertiesProvider(InputStream is) {
        if (is == null) {
            return;
        }
        InputStreamReader isr = null;
        try {
            // Reading through a UTF-8 reader lets values hold non-Latin text directly.
            // Properties.load on a raw InputStream would read ISO-8859-1.
            isr = new InputStreamReader(is, "UTF-8");
            properties.load(isr);
        } catch (Exception e) {
            // A read or format error fails the provider, so no settings are served in part.
            throw new JKException("[JK] The properties could not be loaded.", e);
        } finally {
            JKIoUtil.closeIO(isr);
        }
    }

    /**
     * 제공자 공급 속성 키(property key) 집합을 반환합니다.
     * @return 환경변수명 집합
     */
    @Override
    public Enumeration<Object> keys() {
        // This returns every name in the file, including names that match no
        // EnvironmentProviderKey.
        return properties.keys();
    }

    /**
     * 특정 문자열 키가 enumKey에 해당하는 것인지를 나타냅니다.
     * @param strKey 대상 문자열
     * @param enumKey 환경 키 열거체 값에 해당
     * @return enumKey가 가리키는 속성 키에 해당하는 문자열이면 true
     */
    @Override
    public boolean matchKey(String strKey, EnvironmentProviderKey enumKey) {
        // The comparison is exact and case-sensitive. A null strKey gives false.
        return keyMap.get(enumKey).equals(strKey);
    }

    /**
     * 대상 속성명의 값을 반환합니다.
     * @param key 속성명
     * @return 대표 값
     */
    @Override
    public Object getValue(String key) {
        // getProperty returns null for a missing key.
        return properties.getProperty(key);
    }
}
