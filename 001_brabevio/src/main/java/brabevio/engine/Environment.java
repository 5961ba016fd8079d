/*
 * Holds the upload settings: repository paths, size limits, encoding, extension whitelist,
 * cleaner, filename rule, license paths, stream and copy buffers, and reading modes. The
 * constructor sets each default through its setter, so the range checks apply to the defaults too.
 * Setters that check a range throw JKException for out-of-range values. The whitelist string is
 * also parsed into a token array on each set.
 */
package brabevio.engine;

import brabevio.Definition;
import brabevio.JKException;

import java.util.ArrayList;
import java.util.List;

public final class Environment {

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

  public Environment() {
    setTempRepository(System.getProperty("java.io.tmpdir"));
    // The default repository starts as the temp directory; a later setTempRepository does not
    // change it.
    setDefaultRepository(getTempRepository());

    setMaxFileSize(0);
    setMaxTotalSize(0);

    setAutoMakingDirectory(false);
    setCharEncoding("UTF-8");

    setCompact(false);
    setWhiteExtensions(null);
    setFilterAction(FilterAction.Error);

    setEnableCleaner(false);
    setTimeAgo(0);
    setLimitFilenameRule(NamingRules.None);

    setLicenseFilePath(null);
    setLicenseConfigXmlPath(null);
    setSocketInputStreamReadBufferSize(Definition.DEFAULT_STREAM_BUFFER_SIZE); // 4096..4M
    setFileCopyBufferSize(Definition.DEFAULT_STREAM_BUFFER_SIZE); //4096..4M
    setStreamReadRetryCount(Definition.DEFAULT_STREAM_RETRY_COUNT);
    setFileCopyOption(FileCopyOption.Channel);    
    setLicenseAuthKey(null);

    setLoosely(false);
    setChecksumEnable(false);
    setReadOnlyUntilZeroLength(false);
    setEtc("");
  }

  public String getTempRepository() {
    return tempRepositoryPath;
  }

  public void setTempRepository(String tempRepositoryPath) {
    this.tempRepositoryPath = tempRepositoryPath;
  }

  public String getDefaultRepository() {
    return defaultRepositoryPath;
  }

  public void setDefaultRepository(String defaultRepositoryPath) {
    this.defaultRepositoryPath = defaultRepositoryPath;
  }

  /**
   * Reads the system property on each call.
   */
  public String getFileSeperator() {
    return System.getProperty("file.separator");
  }

  public long getMaxFileSize() {
    return maxFileSize;
  }

  public void setMaxFileSize(long maxFileSize) {
    // Zero is accepted; only negative sizes are rejected.
    if (0 > maxFileSize) {
      throw new JKException("[JK] The maximum size of the file cannot be less than 0.");
    }
    this.maxFileSize = maxFileSize;
  }

  public long getMaxTotalSize() {
    return maxTotalSize;
  }

  public void setMaxTotalSize(long maxTotalSize) {
    if (0 > maxTotalSize) {
      throw new JKException("[JK] The maximum size of whole files cannot be less than 0.");
    }
    this.maxTotalSize = maxTotalSize;
  }

  public boolean getAutoMakingDirectory() {
    return autoMakingDirectory;
  }
  
  public void setAutoMakingDirectory(boolean autoMakingDirectory) {
    this.autoMakingDirectory = autoMakingDirectory;
  }
  
  public String getCharEncoding() {
    return encodingName;
  }

  public void setCharEncoding(String encodingName) {
    this.encodingName = encodingName;
  }

  public boolean isCompact() {
    return compact;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public FilterAction getFilterAction() {
    return filterAction;
  }

  public void setFilterAction(FilterAction filterAction) {
    this.filterAction = filterAction;
  }

  public String getWhiteExtensions() {
    return whiteExtensions;
  }

  public void setWhiteExtensions(String whiteExtensions) {
    // Null clears the whitelist to an empty token array.
    if (null == whiteExtensions) {
      this.whiteExtensions = null;
      extensionTokens = new String[0];
    } else {
      // Example: " .JPG, png,,.gif " becomes ".jpg, png,,.gif", giving tokens jpg, png and gif;
      // the empty token is dropped.
      this.whiteExtensions = whiteExtensions.trim().toLowerCase();

      String[] tokens = this.whiteExtensions.split(",");
      List<String> available = new ArrayList<>();

      for (String next : tokens) {
        next = next.trim();
        // Removes only one leading dot, so "..jpg" becomes ".jpg".
        if (next.startsWith(".")) {
          next = next.substring(1, next.length());
        }
        if (!next.isEmpty()) {
          available.add(next);
        }
      }

      extensionTokens = available.toArray(new String[available.size()]);
    }
  }

  public String[] getWhiteExtensionArray() {
    return extensionTokens;
  }

  public boolean isEnableCleaner() {
    return enableCleaner;
  }

  public void setEnableCleaner(boolean enableCleaner) {
    this.enableCleaner = enableCleaner;
  }

  public long getTimeAgo() {
    return timeAgo;
  }

  public void setTimeAgo(long timeAgo) {
    this.timeAgo = timeAgo;
  }

  public NamingRules getLimitFilenameRule() {
    return limitFilenameRule;
  }

  public void setLimitFilenameRule(NamingRules limitFilenameRule) {
    this.limitFilenameRule = limitFilenameRule;
  }

  public String getLicenseFilePath() {
    return licenseFilePath;
  }

  public void setLicenseFilePath(String licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  public String getLicenseConfigXmlPath() {
    return licenseConfigXmlPath;
  }

  public void setLicenseConfigXmlPath(String licenseConfigXmlPath) {
    this.licenseConfigXmlPath = licenseConfigXmlPath;
  }

  public int getSocketInputStreamReadBufferSize() {
    return socketInputStreamReadBufferSize;
  }

  public void setSocketInputStreamReadBufferSize(int socketInputStreamReadBufferSize) {
    // Allowed range is 4096 to 4194304 bytes, both ends included.
    if ((socketInputStreamReadBufferSize < 4 * 1024) || (socketInputStreamReadBufferSize > 4 * 1024 * 1024)) {
      throw new JKException("[JK] The socketInputStreamReadBufferSize should be between 4KB and 4MB.");
    }
    this.socketInputStreamReadBufferSize = socketInputStreamReadBufferSize;
  }

  public int getFileCopyBufferSize() {
    return fileCopyBufferSize;
  }

  public void setFileCopyBufferSize(int fileCopyBufferSize) {
    if ((fileCopyBufferSize < 4 * 1024) || (fileCopyBufferSize > 4 * 1024 * 1024)) {
      throw new JKException("[JK] The fileCopyBufferSize should be between 4KB and 4MB.");
    }
    this.fileCopyBufferSize = fileCopyBufferSize;
  }

  public int getStreamReadRetryCount() {
    return streamReadRetryCount;
  }

  public void setStreamReadRetryCount(int streamReadRetryCount) {
    // Allowed range is 3 to 20, both ends included.
    if ((streamReadRetryCount < 3) || (streamReadRetryCount > 20)) {
      throw new JKException("[JK] The streamReadRetryCount should be between 3 and 20.");
    }
    
    this.streamReadRetryCount = streamReadRetryCount;
  }

  public FileCopyOption getFileCopyOption() {
    return fileCopyOption;
  }

  public void setFileCopyOption(FileCopyOption fileCopyOption) {
    this.fileCopyOption = fileCopyOption;
  }
  
  public String getLicenseAuthKey(){
    return licenseAuthKey;
  }
  
  public void setLicenseAuthKey(String licenseAuthKey){
    this.licenseAuthKey=licenseAuthKey;
  }

  public boolean isLoosely() {
    return loosely;
  }

  public void setLoosely(boolean loosely) {
    this.loosely = loosely;
  }

  public boolean isChecksumEnable() {
    return checksum;
  }

  public void setChecksumEnable(boolean enable) {
    checksum = enable;
  }

  public boolean isReadOnlyUntilZeroLength() {
    return readOnlyUntilZeroLength;
  }
  
  public void setReadOnlyUntilZeroLength(boolean readOnlyUntilZeroLength) {
    this.readOnlyUntilZeroLength = readOnlyUntilZeroLength;
  }  

  public String getEtc() {
    return etc;
  }

  public void setEtc(String etc) {
    this.etc = etc;
  }
} // end of class
