package brabevio.engine;

/**
 * These are filename filtering rules.
 * 
 */
public enum NamingRules {
	/**
	 * All characters are valid.
	 */
	None,

	/**
	 * Validation of file name compliant with the NTFS file system rules of the
	 * Windows OS.
	 */
	Windows,

	/**
	 * Validation of file name compliant with the Unix file system rules of the
	 * Unix/Linux OS.
	 */
	UnixNLinux,

	/**
	 * Validation of file name compliant with the Unix file system rules of the
	 * Unix/Linux OS with a limited BNF.
	 */
	RestrictedUnixNLinux
}
