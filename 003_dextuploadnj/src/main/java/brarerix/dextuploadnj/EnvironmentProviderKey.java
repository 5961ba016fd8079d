/*
 * Names each configurable Environment setting. Every key string is the name of an Environment
 * setter without its "set" prefix; for example, ENVIRONMENT_NAME_TEMPDIR carries "tempRepository"
 * for setTempRepository, and ENVIRONMENT_NAME_CHECKSUMENABLE carries "checksumEnable".
 */
package brarerix.dextuploadnj;

public enum EnvironmentProviderKey {
	ENVIRONMENT_NAME_CHARENCODING("charEncoding"),
	ENVIRONMENT_NAME_TEMPDIR("tempRepository"),
	ENVIRONMENT_NAME_DEFAULTDIR("defaultRepository"),
	ENVIRONMENT_NAME_AUTOMKDIR("autoMakingDirectory"),
	ENVIRONMENT_NAME_FILTEREXTENSION("whiteExtensions"),
	ENVIRONMENT_NAME_ENABLECLEANER("enableCleaner"),
	ENVIRONMENT_NAME_TIMEAGO("timeAgo"),
	ENVIRONMENT_NAME_LICENSEFILE("licenseFilePath"),
	ENVIRONMENT_NAME_LICENSEXMLCONFFILE("licenseConfigXmlPath"),
	ENVIRONMENT_NAME_LICENSEAUTHKEY("licenseAuthKey"),

	ENVIRONMENT_NAME_STREAMBUFFERSIZE("socketInputStreamReadBufferSize"),
	ENVIRONMENT_NAME_STREAMREADCOUNT("streamReadRetryCount"),
	ENVIRONMENT_NAME_COPYOPTION("fileCopyOption"),
	ENVIRONMENT_NAME_COPYBUFFERSIZE("fileCopyBufferSize"),
	ENVIRONMENT_NAME_MAXFILESIZE("maxFileSize"),
	ENVIRONMENT_NAME_MAXTOTALSIZE("maxTotalSize"),

	ENVIRONMENT_NAME_LOOSELY("loosely"),
	ENVIRONMENT_NAME_CHECKSUMENABLE("checksumEnable"),
	ENVIRONMENT_NAME_FILENAMERULE("limitFilenameRule"),
	ENVIRONMENT_NAME_READONLYUNTILZERO("readOnlyUntilZeroLength"),

	ENVIRONMENT_NAME_ETC("etc");

	/**
	 * The setting name that EnvironmentProvider.matchKey compares a provider key against.
	 */
	private final String key;
	EnvironmentProviderKey(String key) {
		this.key = key;
	}
}
