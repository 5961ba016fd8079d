/*
 * Supplies upload settings read from a properties stream, under the EnvironmentProvider contract
 * that FilterParamsProvider also follows. keyMap ties each EnvironmentProviderKey to a dotted
 * property name, matchKey compares a loaded key against that name, and getValue looks the key up
 * in the loaded Properties.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.EnvironmentProvider;
import brarerix.dextuploadnj.EnvironmentProviderKey;
import brarerix.dextuploadnj.NJIoUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

class FilePropertiesProvider implements EnvironmentProvider {
	/**
	 * Built with an instance initializer in an anonymous HashMap subclass; every name shares the
	 * dextuploadnj.uploadFilter. prefix, so a properties file must use the full dotted form.
	 */
	public static final HashMap<EnvironmentProviderKey, String> keyMap = new HashMap<EnvironmentProviderKey, String>() {
		{
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_CHARENCODING, "dextuploadnj.uploadFilter.charEncoding");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_TEMPDIR, "dextuploadnj.uploadFilter.tempRepository");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_DEFAULTDIR, "dextuploadnj.uploadFilter.defaultRepository");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_AUTOMKDIR, "dextuploadnj.uploadFilter.autoMakingDirectory");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_FILTEREXTENSION, "dextuploadnj.uploadFilter.whiteExtensions");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_ENABLECLEANER, "dextuploadnj.uploadFilter.enableCleaner");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_TIMEAGO, "dextuploadnj.uploadFilter.timeAgo");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEFILE, "dextuploadnj.uploadFilter.licenseFilePath");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEXMLCONFFILE, "dextuploadnj.uploadFilter.licenseConfigXmlPath");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEAUTHKEY, "dextuploadnj.uploadFilter.licenseAuthKey");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMBUFFERSIZE, "dextuploadnj.uploadFilter.socketInputStreamReadBufferSize");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMREADCOUNT, "dextuploadnj.uploadFilter.streamReadRetryCount");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_COPYOPTION, "dextuploadnj.uploadFilter.fileCopyOption");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_COPYBUFFERSIZE, "dextuploadnj.uploadFilter.fileCopyBufferSize");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_MAXFILESIZE, "dextuploadnj.uploadFilter.maxFileSize");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_MAXTOTALSIZE, "dextuploadnj.uploadFilter.maxTotalSize");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_LOOSELY, "dextuploadnj.uploadFilter.loosely");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_CHECKSUMENABLE, "dextuploadnj.uploadFilter.checksumEnable");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_FILENAMERULE, "dextuploadnj.uploadFilter.limitFilenameRule");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_READONLYUNTILZERO, "dextuploadnj.uploadFilter.readOnlyUntilZeroLength");
			put(EnvironmentProviderKey.ENVIRONMENT_NAME_ETC, "dextuploadnj.uploadFilter.etc");
		}
	};
	
    
	private Properties properties;
	public FilePropertiesProvider(InputStream is) {
		properties = new Properties();
		// A null stream leaves the Properties empty, so keys() yields nothing and getValue returns
		// null for every key.
		if (is == null) 
			return;
		InputStreamReader isr = null;
		try {
			// Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream) assumes,
			// so non-Latin values such as paths load intact.
			isr = new InputStreamReader(is, "UTF-8");
			properties.load(isr);
		} catch (Exception e) {
			// A read or format error fails the provider, so no settings are served in part.
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: FilePropertiesProvider.<init>] The properties could not be loaded.", e);
		} finally {
			// Closing the reader also closes the caller's stream, on success and failure alike.
			NJIoUtil.closeIO(isr);
		}
	}
	public Enumeration<Object> keys() {
		return properties.keys();
	}
	public boolean matchKey(String strKey, EnvironmentProviderKey enumKey) {
		// The match is exact and case-sensitive, so the bare name charEncoding does not match the
		// prefixed property name.
		return (keyMap.get(enumKey).equals(strKey));
	}
	public Object getValue(String key) {
		// getProperty returns null for an absent key, and values are always strings.
		return properties.getProperty(key);
	}
}
