/*
 * Copies configuration values from an EnvironmentProvider into an Environment. Each provider key
 * is compared with the known setting names, and on a match its string value is converted and
 * passed to the matching setter. Path settings are resolved against the web application root taken
 * from the ServletContext, numbers are parsed, booleans use Boolean.parseBoolean, and enum names
 * fall back to a default when unknown. A failure on one key is absorbed so the rest still load,
 * and that setting keeps whatever value the Environment already held.
 */
package brabevio.support.common;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.engine.Environment;
import brabevio.engine.EnvironmentInitializer;
import brabevio.engine.EnvironmentProvider;
import brabevio.engine.EnvironmentProviderKey;
import brabevio.engine.FileCopyOption;
import brabevio.engine.NamingRules;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * This class is a implementation of the interface EnvironmentInitializer.<br>
 * It fetches parameters from the EnvironmentProvider and initializes the Environment
 */
public class ExtensionEnvironmentInitializer implements EnvironmentInitializer {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// FIELDS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private ServletContext context;
    /**
     * Source of the keys and raw values. Each value is cast to String, so a value of another type
     * raises ClassCastException, and the catch in initialize skips that key.
     */
    private EnvironmentProvider provider;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The constructor
     * @param context The ServletContext instance
     * @param provider The provided instance
     */
    public ExtensionEnvironmentInitializer(ServletContext context, EnvironmentProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// METHOD
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** {@inheritDoc} */
    @Override
    public void initialize(Environment environment) {
        // Keys are visited in the provider's enumeration order. Because of the else-if chain and
        // the continue statements, at most one branch runs per key. A key that matchKey pairs with
        // no known name falls through every test and is ignored.
        Enumeration<Object> iterator = this.provider.keys();
        String key = null;
        while (iterator.hasMoreElements()) {
            key = (String) iterator.nextElement();
            // The try covers one key at a time. A parse error, such as Long.parseLong on "abc" for
            // the time-ago key, or a JKException from the helpers (unchecked, since they declare
            // no throws), stops only that key.
            try {
                if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_CHARENCODING)) {
                    // Char Encoding
                    environment.setCharEncoding((String) this.provider.getValue(key));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_TEMPDIR)) {
                    // Temporary Directory
                    environment.setTempRepository(getAvailableFilePath((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_DEFAULTDIR)) {
                    // Default Directory
                    environment.setDefaultRepository(getAvailableFilePath((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_AUTOMKDIR)) {
                    // Auto make directory
                    environment.setAutoMakingDirectory(Boolean.parseBoolean((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_FILTEREXTENSION)) {
                    // White extension list
                    environment.setWhiteExtensions((String) this.provider.getValue(key));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_ENABLECLEANER)) {
                    // Cleaner
                    environment.setEnableCleaner(Boolean.parseBoolean((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_TIMEAGO)) {
                    // Time Ago for cleaning
                    environment.setTimeAgo(Long.parseLong((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMBUFFERSIZE)) {
                    // Stream buffer size for reading the socket input stream
                    environment.setSocketInputStreamReadBufferSize(Integer.parseInt((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_STREAMREADCOUNT)) {
                    // The stream read retry count
                    environment.setStreamReadRetryCount(Integer.parseInt((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_COPYOPTION)) {
                    // The file copying option
                    environment.setFileCopyOption(getFileCopyOption((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_COPYBUFFERSIZE)) {
                    // The buffer size of file copying
                    environment.setFileCopyBufferSize(Integer.parseInt((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEFILE)) {
                    // The license file
                    environment.setLicenseFilePath(getAvailableFilePath((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEXMLCONFFILE)) {
                    // The license config XML file
                    environment.setLicenseConfigXmlPath(getAvailableFilePath((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LICENSEAUTHKEY)) {
                    // The auth key for license
                    environment.setLicenseAuthKey((String) this.provider.getValue(key));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_MAXFILESIZE)) {
                    // The file size
                    environment.setMaxFileSize(parseLongFromInitParameter((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_MAXTOTALSIZE)) {
                    // The total file size
                    environment.setMaxTotalSize(parseLongFromInitParameter((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_LOOSELY)) {
                    // Loosely
                    environment.setLoosely(Boolean.parseBoolean((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_CHECKSUMENABLE)) {
                    // Checksum generation
                    environment.setChecksumEnable(Boolean.parseBoolean((String) provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_FILENAMERULE)) {
                    // The renaming operation when creating file.
                    environment.setLimitFilenameRule(getFilenameRule((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_READONLYUNTILZERO)) {
                    // Read only until receiving zero length
                    environment.setReadOnlyUntilZeroLength(Boolean.parseBoolean((String) this.provider.getValue(key)));
                    continue;
                } else if (this.provider.matchKey(key, EnvironmentProviderKey.ENVIRONMENT_NAME_ETC)) {
                    // For Etc. Your extendable free area. :)
                    environment.setEtc((String) this.provider.getValue(key));
                    continue;
                }
            } catch (Exception ex) {
                // Ignore. Use the basic value for this key and go on with the others
            }
        }
    }

    /**
     * Returns 0 for an empty string and parses base 10 otherwise. Text such as "10MB" is wrapped
     * in JKException, which the per-key catch in initialize then absorbs. A null source throws
     * NullPointerException at isEmpty, which is absorbed there as well.
     */
    private long parseLongFromInitParameter(String source) {
        if (source.isEmpty()) return 0L;
        try {
            return Long.parseLong(source, 10);
        } catch (NumberFormatException nfe) {
            throw new JKException(nfe);
        }
    }

    /**
     * Matches the enum constant name exactly, including case, so "channel" falls back to Channel.
     * A null name makes valueOf throw NullPointerException, which is not caught here but in
     * initialize.
     */
    private FileCopyOption getFileCopyOption(String source) {
        try {
            return FileCopyOption.valueOf(source);
        } catch (IllegalArgumentException iae) {
            // Unknown name, fall back to the default option
            return FileCopyOption.Channel;
        }
    }

    /**
     * Null and empty values pass through unchanged. An absolute path is turned into its canonical
     * form, resolving "." and "..". A relative one such as "upload/temp" is combined by JKIoUtil
     * with the real path of the web root "/".
     */
    private String getAvailableFilePath(String source) {
        if (null == source) return null;
        if (source.isEmpty()) return source;
        File target = new File(source);
        if (target.isAbsolute()) {
            try {
                return target.getCanonicalPath();
            } catch (IOException ioe) {
                throw new JKException(ioe);
            }
        }
        return JKIoUtil.combinePhyicalPathes(this.context.getRealPath("/"), source);
    }

    /**
     * Uses the same exact-name lookup as getFileCopyOption, falling back to NamingRules.None for
     * unknown text.
     */
    private NamingRules getFilenameRule(String source) {
        try {
            return NamingRules.valueOf(source);
        } catch (IllegalArgumentException iae) {
            // Unknown name, fall back to the default rule
            return NamingRules.None;
        }
    }
}
