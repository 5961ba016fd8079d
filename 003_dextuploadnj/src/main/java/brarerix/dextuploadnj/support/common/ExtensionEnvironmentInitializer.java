/*
 * Fills an Environment from the key/value pairs of an EnvironmentProvider, resolving relative
 * paths against the servlet context given at construction. initialize walks every key, finds the
 * setting the key matches, converts the string value to that setting's type and calls the matching
 * setter; keys that match no setting are ignored. Path settings are made absolute against the web
 * application root, and enum settings fall back to a default when the name is unknown. A value
 * that fails conversion is skipped without stopping the remaining keys.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.EnvironmentInitializer;
import brarerix.dextuploadnj.EnvironmentProvider;
import brarerix.dextuploadnj.EnvironmentProviderKey;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NamingRules;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletContext;

/**
 * EnvironmentInitializer 구현체입니다.
 */
public class ExtensionEnvironmentInitializer implements EnvironmentInitializer {

	private ServletContext			context;
	private EnvironmentProvider	provider;

	/**
	 * ExtensionEnvironmentInitializer 객체를 생성합니다.
	 * 
	 * @param context 애플리케이션 환경
	 * @param provider 환경설정값 공급자
	 */
	public ExtensionEnvironmentInitializer(ServletContext context, EnvironmentProvider provider) {
		this.context	= context;
		this.provider = provider;
	}

	/**
	 * 환경 설정값으로 Environment 객체를 초기화합니다.
	 * 
	 * @param environment 초기화할 환경설정상태 객체
	 */
	@Override
	public void initialize(Environment environment) {
		
		Enumeration<Object>	iterator;
		String 							key;
		
		key					= null;
		iterator 		= provider.keys();

		while( iterator.hasMoreElements() ) {

			// The cast sits outside the try, so a key that is not a String ends initialize with a
			// ClassCastException instead of being skipped.
			key = (String)iterator.nextElement();

			try {
				// Each branch ends with continue, so a key is applied only to the first setting it
				// matches; when two keys match the same setting, the one enumerated later wins.
				if(provider.matchKey(key,	EnvironmentProviderKey.ENVIRONMENT_NAME_CHARENCODING)) {
					environment.setCharEncoding( (String)provider.getValue(key) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_TEMPDIR)) {
					// A relative directory value is resolved against the application root by
					// getAvailableFilePath.
					environment.setTempRepository( getAvailableFilePath( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_DEFAULTDIR)) {
					environment.setDefaultRepository( getAvailableFilePath( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_AUTOMKDIR)) {
					// Boolean.parseBoolean returns true only for "true" in any case and never
					// throws, so a misspelled value turns the option off rather than being
					// skipped.
					environment.setAutoMakingDirectory( Boolean.parseBoolean( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_FILTEREXTENSION)) {
					environment.setWhiteExtensions( (String)provider.getValue(key) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_ENABLECLEANER)) {
					environment.setEnableCleaner( Boolean.parseBoolean( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_TIMEAGO)) {
					// Long.parseLong throws on a non-numeric value, and the catch below then skips
					// the key; zero or negative values are stored as given, and the cleaner later
					// replaces them with its 24-hour default.
					environment.setTimeAgo( Long.parseLong( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMBUFFERSIZE)) {
					environment.setSocketInputStreamReadBufferSize( Integer.parseInt( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMREADCOUNT)) {
					environment.setStreamReadRetryCount( Integer.parseInt( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_COPYOPTION)) {
					environment.setFileCopyOption( getFileCopyOption( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_COPYBUFFERSIZE)) {
					environment.setFileCopyBufferSize( Integer.parseInt( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEFILE)) {
					environment.setLicenseFilePath( getAvailableFilePath( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEXMLCONFFILE)) {
					environment.setLicenseConfigXmlPath( getAvailableFilePath( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEAUTHKEY)) {
					environment.setLicenseAuthKey( (String)provider.getValue(key) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_MAXFILESIZE)) {
					// Size limits go through parseLongFromInitParameter, so an empty value sets 0
					// rather than being skipped.
					environment.setMaxFileSize( parseLongFromInitParameter( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_MAXTOTALSIZE)) {
					environment.setMaxTotalSize( parseLongFromInitParameter( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LOOSELY)) {
					environment.setLoosely( Boolean.parseBoolean( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_CHECKSUMENABLE)) {
					environment.setChecksumEnable( Boolean.parseBoolean( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_FILENAMERULE)) {
					environment.setLimitFilenameRule( getFilenameRule( (String)provider.getValue(key) ) );
					continue;
				}
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_READONLYUNTILZERO)) {
					environment.setReadOnlyUntilZeroLength( Boolean.parseBoolean( (String)provider.getValue(key) ) );
					continue;
				}				
				if(provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_ETC)) {
					environment.setEtc((String)provider.getValue(key));
					continue;
				}								
				
			} catch (Exception e) {
				// A value that can't be used keeps its basic value; the other keys are still applied.
			}
		}	// while
		
	}

	// to long value
	private long parseLongFromInitParameter(String source) {
		// A null source throws NullPointerException here; like the wrapped parse error, it reaches
		// the catch in initialize and leaves the setting unchanged.
		if (source.isEmpty()) 
			return 0L;
		
		try {
      return Long.parseLong(source, 10);
    } catch (NumberFormatException ex) {
      // The wrapping exception is unchecked, since the method declares no throws clause, and
      // initialize still catches it.
      throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.parseLongFromInitParameter]", ex);
    }		
	}
	
	private FileCopyOption getFileCopyOption(String source) {
		FileCopyOption converted;
		try {
			// Enum.valueOf needs the exact, case-sensitive constant name; an unknown name is
			// caught and becomes Channel, but a null name throws NullPointerException, which
			// propagates to initialize.
			converted = FileCopyOption.valueOf(source);
		} catch (IllegalArgumentException e) {
			converted = null;
		}
		return ((converted == null) 
				? FileCopyOption.Channel 
						: converted);
	}
	
	private String getAvailableFilePath(String source) {
		File file;

		// Null and empty values pass through unchanged, so an empty path setting stays empty
		// instead of becoming the application root.
		if (source == null) return null;
		else if (source.isEmpty()) return source;
		else {
			file = new File(source);

			if (file.isAbsolute()) {
        try {
	        // The canonical form removes . and .. segments and resolves symbolic links; for
	        // example, /data/tmp/../up becomes /data/up when no links are involved.
	        return file.getCanonicalPath();
        } catch (IOException e) {
          throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.getAvailableFilePath]", e);
        }
			} else {
				// A relative path is taken against the real path of the context root, so the
				// result depends on where the web application is deployed.
				return NJIoUtil.combinePhyicalPathes(context.getRealPath("/"), source);
			}				
		}
	}	
	
	private NamingRules getFilenameRule(String source) {
		NamingRules	converted;
		
		try {
			// Follows the same rule as getFileCopyOption, except that unknown names become
			// NamingRules.None.
			converted = NamingRules.valueOf(source);
		} catch (IllegalArgumentException e) {
			converted = null;
		}
		return (converted == null) 
				? NamingRules.None 
					: converted;		
	}
}
