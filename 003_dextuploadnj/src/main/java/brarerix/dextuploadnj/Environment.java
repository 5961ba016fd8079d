package brarerix.dextuploadnj;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter information to be used in configuration and other functions.
 */
public final class Environment {
	/**
	 * Holds settings for uploads, licensing and I/O. The constructor sets every default through
	 * the setters, so each default must also pass the setters' range checks.
	 */
	private String tempRepositoryPath;
	private String defaultRepositoryPath;
	private long maxFileSize;
	private long maxTotalSize;
	private boolean autoMakingDirectory;
	private String encodingName;
	private String licenseFilePath;
	private String licenseConfigXmlPath;
	private boolean compact;
	private String whiteExtensions;
	private String[] extensionTokens;
	private FilterAction filterAction;
	private NamingRules limitFilenameRule;
	private boolean enableCleaner;
	private long timeAgo;
	private int socketInputStreamReadBufferSize;
	private int fileCopyBufferSize;
	private int streamReadRetryCount;
	private FileCopyOption fileCopyOption;
	private String licenseAuthKey;
	
	private boolean loosely;
	private boolean checksum;
	private boolean readOnlyUntilZeroLength;
	private String etc;
	
	
	/** constructor */
	public Environment() {
		// The default repository copies the temp path once, here; a later setTempRepository call
		// does not move it.
		setTempRepository(System.getProperty("java.io.tmpdir"));
		setDefaultRepository(getTempRepository());

		// The size setters reject only negatives, so 0 is the smallest accepted value.
		setMaxFileSize(0);
		setMaxTotalSize(0);
		setAutoMakingDirectory(false);
		setCharEncoding("UTF-8"); // [default] "UTF-8"
		setCompact(false);
		// A null whitelist leaves the token array empty rather than null.
		setWhiteExtensions(null);
		setFilterAction(FilterAction.Error);
		setEnableCleaner(false); // [default] not to use cleaner
		setTimeAgo(0); // [default] 0
		setLimitFilenameRule(NamingRules.None);

		// license
		setLicenseFilePath(null);
		setLicenseConfigXmlPath(null);
		
		// custom parameters
		setSocketInputStreamReadBufferSize(1024 * 32); // 32kb
		setFileCopyBufferSize(1024 * 32); // 32kb
		setStreamReadRetryCount(10);
		setFileCopyOption(FileCopyOption.Channel);
		setLicenseAuthKey(null);
		setLoosely(false);
		setChecksumEnable(false);
		setReadOnlyUntilZeroLength(false);
		
		setEtc(""); //etc parameter.
	}

	/**
	 * function that gets the path of Temp folder.
	 * @return the path.
	 */
	public String getTempRepository() {
		return this.tempRepositoryPath;
	}

	/**
	 * function that sets the path of Temp folder.
	 * @param path
	 */
	public void setTempRepository(String path) {
		this.tempRepositoryPath = path;
	}

	public String getDefaultRepository() {
		return this.defaultRepositoryPath;
	}

	public void setDefaultRepository(String path) {
		this.defaultRepositoryPath = path;
	}

	/**
	 * function that gets the file seperater.
	 * @return "\\" or "/"
	 */
	public String getFileSeperator() {
		// Read from the JVM on each call; not stored in this object.
		return System.getProperty("file.separator");
	}

	/**
	 * function that gets maximum size of file that can be saved.
	 * @return Maxmum size of singal file.
	 */
	public long getMaxFileSize() {
		return this.maxFileSize;
	}

	/**
	 * function that sets maximum size of file that cane be saved.
	 * @param size
	 */
	public void setMaxFileSize(long size) {
		// Rejects negative sizes.
		if (0 > size) {
			throw new DEXTUploadNJException("[DEXTNJ: Environment.setMaxFileSize] The maximum size of the file cannot be less than 0.");
		}

		this.maxFileSize = size;
	}

	/**
	 * function that geta maximum size of Tatal files that can be saved.
	 * @return Maximum size of Total files that can be saved.
	 */
	public long getMaxTotalSize() {
		return this.maxTotalSize;
	}

	/**
	 * function that sets maximum size of Total files that can be saved.
	 * @param size
	 */
	public void setMaxTotalSize(long size) {
		if (0 > size) {
			throw new DEXTUploadNJException("[DEXTNJ: Environment.setMaxTotalSize] The maximum size of whole files cannot be less than 0.");
		}

		this.maxTotalSize = size;
	}

	/**
	 * function that gets whether to make directory automatically.
	 * @return The flag value of AutoMakingDirectory parameter.
	 */
	public boolean getAutoMakingDirectory() {
		return this.autoMakingDirectory;
	}

	/**
	 * function that sets whether to make directory automatically.
	 * @param value
	 */
	public void setAutoMakingDirectory(boolean value) {
		this.autoMakingDirectory = value;
	}

	/**
	 * function that gets Char encodig Name.
	 * @return The encoding Name.
	 */
	public String getCharEncoding() {
		return this.encodingName;
	}

	/**
	 * function that sets Char encoding Name.
	 * @param value
	 */
	public void setCharEncoding(String value) {
		this.encodingName = value;
	}

	/**
	 * Gets a value indicating whether [more compact] for packet size.
	 * @return {@code true} if [more compact]; otherwise, {@code false}.
	 */
	public boolean isCompact() {
		return this.compact;
	}

	/**
	 * Sets a value indicating whether [more compact] for packet size.
	 * @param value
	 */
	public void setCompact(boolean value) {
		this.compact = value;
	}
	
	/**
	 * function that gets the action when the filter is rejected.
	 * @return
	 */
	public FilterAction getFilterAction() {
		return this.filterAction;
	}

	/**
	 * function that sets the action when the filter is rejected.
	 * @param value
	 */
	public void setFilterAction(FilterAction value) {
		this.filterAction = value;
	}

	/**
	 * function that gets whitelist string value.
	 * @return
	 */
	public String getWhiteExtensions() {
		return this.whiteExtensions;
	}

	/**
	 * function that sets whiteExtensions as string value separated with ",".
	 * @param value : ex) "jpg, png" or "jpg,png,bmp"
	 */
	public void setWhiteExtensions(String value) {
		// Stores the trimmed lower-case text and derives the tokens. For " .JPG, png,," the stored
		// text is ".jpg, png,," and the tokens are ["jpg", "png"]. Only one leading dot is
		// removed, and empty tokens are dropped.
		if (null == value) {
			this.whiteExtensions = null;
			this.extensionTokens = new String[0];
		} else {
			this.whiteExtensions = value.trim().toLowerCase();
			String[] tokens = this.whiteExtensions.split(",");
			List<String> available = new ArrayList<String>();
			for (String next : tokens) {
				next = next.trim();
				if (next.startsWith(".")) {
					next = next.substring(1, next.length());
				}

				if (!next.isEmpty()) {
					available.add(next);
				}
			}

			this.extensionTokens = available.toArray(new String[available.size()]);
		}
	}
	
	/**
	 * function that whitelist array.
	 * @return the white extention array.
	 */
	public String[] getWhiteExtensionArray() {
		// Returns the stored array itself; after construction it is never null.
		return this.extensionTokens;
	}

	/**
	 * function that gets whether use "Clearner".
	 * @return
	 */
	public boolean isEnableCleaner() {
		return this.enableCleaner;
	}

	/**
	 * funciton that sets whether use "Clearner".
	 * @param value
	 */
	public void setEnableCleaner(boolean value) {
		this.enableCleaner = value;
	}

	/**
	 * function that gets the "Cleaner" parameter.
	 * @return
	 */
	public long getTimeAgo() {
		return this.timeAgo;
	}

	/**
	 * function that sets the "Cleaner" parameter.
	 * @param value
	 */
	public void setTimeAgo(long value) {
		// No range check; any long is accepted.
		this.timeAgo = value;
	}

	/**
	 * function that gets the naming rule of filename.
	 * @return
	 */
	public NamingRules getLimitFilenameRule() {
		return limitFilenameRule;
	}

	/**
	 * function that sets the naming rule of filename.
	 * @param rule
	 */
	public void setLimitFilenameRule(NamingRules rule) {
		this.limitFilenameRule = rule;
	}
	
	/**
	 * function that gets the path of license file.
	 * @return
	 */
	public String getLicenseFilePath() {
		return licenseFilePath;
	}

	/**
	 * fucntion that sets the path of license file
	 * @param licenseFilePath
	 */
	public void setLicenseFilePath(String licenseFilePath) {
		this.licenseFilePath = licenseFilePath;
	}

	/**
	 * function that gets the path of "License.Config.xml" file.
	 * @return
	 */
	public String getLicenseConfigXmlPath() {
		return licenseConfigXmlPath;
	}

	/**
	 * function that sets the path of "License.Config.xml" file.
	 * @param licenseConfigXmlPath
	 */
	public void setLicenseConfigXmlPath(String licenseConfigXmlPath) {
		this.licenseConfigXmlPath = licenseConfigXmlPath;
	}

	
	/**
	 * function that gets Buffer size for the socket reading buffer.
	 * @return
	 */
	public int getSocketInputStreamReadBufferSize() {
		return socketInputStreamReadBufferSize;
	}
	
	/**
	 * function that sets buffer size for the Socket reading buffer.
	 * @param value
	 */
	public void setSocketInputStreamReadBufferSize(int value) {
		// Inclusive bounds: 4096 to 4194304 bytes.
		if(value <  4 * (1024) || value > 4 * (1024 * 1024))
			throw new DEXTUploadNJException("[DEXTNJ: Environment.setSocketInputStreamReadBufferSize] The socketInputStreamReadBufferSize should be between 4KB and 4MB.");
		this.socketInputStreamReadBufferSize = value;
	}
	
	/**
	 * function that gets Buffer size for the file copy
	 * @return
	 */
	public int getFileCopyBufferSize() {
		return fileCopyBufferSize;
	}
	
	/**
	 * function that sets Buffer size for the file copy.
	 * @param value
	 */
	public void setFileCopyBufferSize(int value) {
		// Same inclusive 4096 to 4194304 byte range as the socket buffer.
		if(value <  4 * (1024) || value > 4 * (1024 * 1024))
			throw new DEXTUploadNJException("[DEXTNJ: Environment.setFileCopyBufferSize] The fileCopyBufferSize should be between 4KB and 4MB.");
		this.fileCopyBufferSize = value;
	}
	
	/**
	 * fucntion that gets the retry count for stream reading.
	 * @return
	 */
	public int getStreamReadRetryCount() {
		return streamReadRetryCount;
	}
	
	/**
	 * function that sets the retry count for stream reading.
	 * @param value
	 */
	public void setStreamReadRetryCount(int value) {
		// Inclusive bounds: 3 to 20 retries.
		if(value < 3 || value > 20) 
			throw new DEXTUploadNJException("[DEXTNJ: Environment.setStreamReadRetryCount] The streamReadRetryCount should be between 3 and 20.");
		this.streamReadRetryCount = value;
	}
	
	/**
	 * function that gets COPY method.
	 * @return
	 */
	public FileCopyOption getFileCopyOption() {
		return fileCopyOption;
	}
	
	/**
	 * fucniton that sets the COPY method.
	 * @param fileCopyOption
	 */
	public void setFileCopyOption(FileCopyOption fileCopyOption) {
		this.fileCopyOption = fileCopyOption;
	}
	
	/**
	 * function that gets the license AuthKey.
	 * @return
	 */
	public String getLicenseAuthKey() {
		return licenseAuthKey;
	}
	
	/**
	 * function that sets the license AuthKey.
	 * @param licenseAuthKey
	 */
	public void setLicenseAuthKey(String licenseAuthKey) {
		this.licenseAuthKey = licenseAuthKey;
	}
	
	/**
	 * funciton that gets whether use "loosely' parameter
	 * @return
	 */
	public boolean isLoosely() {
		return loosely;
	}

	/**
	 * function that sets whether use "loosely' parameter
	 * @param loosely
	 */
	public void setLoosely(boolean loosely) {
		this.loosely = loosely;
	}
	
	/**
	 * function that gets whether CHECKSUM is enabled.
	 * @return
	 */
	public boolean isChecksumEnable(){
		return this.checksum;
	}
	
	/**
	 * function that sets whether CHECKSUM is enabled.
	 * @param enable
	 */
	public void setChecksumEnable(boolean enable){
		this.checksum = enable;
	}
	
	/**
	 * function that gets the readOnlyUntilZeroLength parameter.
	 * @return
	 */
	public boolean isReadOnlyUntilZeroLength(){
		return this.readOnlyUntilZeroLength;
	}
	
	
	/**
	 * function that sets the readOnlyUntilZeroLength parameter.
	 * @param readOnlyUntilZeroLength
	 */
	public void setReadOnlyUntilZeroLength(boolean readOnlyUntilZeroLength){
		this.readOnlyUntilZeroLength = readOnlyUntilZeroLength;
	}
	
	/**
	 * function that gets etc parameter. this parameter can be utilized free.
	 * @return
	 */
	public String getEtc() {
		return etc;
	}
	
	/** function that sets etc parameter. this paramter can be utilized free.
	 * @param etc
	 */
	public void setEtc(String etc) {
		this.etc = etc;
	}
}
