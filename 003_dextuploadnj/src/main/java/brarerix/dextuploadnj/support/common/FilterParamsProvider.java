/*
 * Supplies upload settings from a servlet filter's init parameters under the same
 * EnvironmentProvider contract as FilePropertiesProvider. Names here carry no prefix, e.g.
 * charEncoding, and values are read from the FilterConfig each time they are asked for.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.EnvironmentProvider;
import brarerix.dextuploadnj.EnvironmentProviderKey;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.FilterConfig;

class FilterParamsProvider implements EnvironmentProvider {
	/**
	 * Same keys as the properties provider, mapped to the bare init-parameter names a filter
	 * declaration uses.
	 */
	public static final HashMap<EnvironmentProviderKey, String> keyMap = new HashMap<EnvironmentProviderKey, String>() {
		{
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
		}
	};
	
	
	private FilterConfig config;
	/**
	 * The config is kept, not copied, so keys and values reflect it at each call.
	 */
	public FilterParamsProvider(FilterConfig config) {
		this.config = config;
	}
	public Enumeration<Object> keys() {
		// Copies the init-parameter names into a Vector, turning the Enumeration<String> from
		// FilterConfig into the Enumeration<Object> the interface needs; the copy is a snapshot
		// taken per call.
		return new Vector<Object>(Collections.list(config.getInitParameterNames())).elements();
	}
	public boolean matchKey(String strKey, EnvironmentProviderKey enumKey) {
		// Exact, case-sensitive comparison with the mapped name.
		return (keyMap.get(enumKey).equals(strKey));
	}
	public Object getValue(String key) {
		// Returns null when the filter declares no such parameter.
		return config.getInitParameter(key);
	}
}
