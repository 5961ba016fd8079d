/*
 * Holds shared constants: the product name and version shown in exception messages, parts of
 * temporary and extension file names, stream buffer sizes and a retry count, two extension keys,
 * and time spans in seconds.
 */
package brabevio;

public final class Definition {
		
	// Product details.
	public static final String PRODUCT_NAME = "BrabeVio";
	public static final String PRODUCT_VERSION = "1.1.0";
	private static final String PRODUCT_KEY = "703";
	
	/**
	 * Temporary file prefix name
	 */
	public static final String TEMP_FILE_PREFIX_NAME = "DEXT";
	
	/**
	 * Temporary file suffix name
	 */
	public static final String TEMP_FILE_SUFFIX_NAME = ".DXT";
	
	/**
	 * Extension meta info file suffix name
	 */
	public static final String EXTENSION_META_FILE_SUFFIX_NAME = ".EXTENSION";
	
	/**
	 * 32768 bytes is 32 KiB, the default buffer size for the copy helpers.
	 */
	public static final int DEFAULT_STREAM_BUFFER_SIZE = 32768;
	/**
	 * Download buffers range from 4096 bytes (4 KiB) to 4194304 bytes (4 MiB).
	 */
	public static final int DOWNLOAD_MIN_STREAM_BUFFER_SIZE = 4096;
	public static final int DOWNLOAD_MAX_STREAM_BUFFER_SIZE = 4194304;
	
	public static final int DEFAULT_STREAM_RETRY_COUNT = 10;
	
	public static final String BRABEVIO_EXTENSION_FILE_UPLOAD_RESULT = "DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT";
	public static final String BRABEVIO_EXTENSION_FILE_ENVIRONMENT = "DEXTUPLOADJKEXTENSIONFILEENVIRONMENT";
	
	/**
	 * 365 days × 86400 seconds; leap days are not counted.
	 */
	public static final long ONEYEAR_TO_SECONDS = 31536000;
	public static final long ONEDAY_TO_SECONDS = 86400;
	
	public static final boolean TARGET_DEVELOPMENT = false;
	
	
}
