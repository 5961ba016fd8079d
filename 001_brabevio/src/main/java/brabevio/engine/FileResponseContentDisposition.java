package brabevio.engine;

/**
 * Selects the Content-Disposition value that FileDownloadImpl writes.
 */
public enum FileResponseContentDisposition{

	/**
	 * Sends the header as
		Content-Disposition : inline; filename="filename.jpg"
	 */
	Inline,
	
	/**
	 * Sends the header without a file name as
		Content-Disposition : attachment
	 */
	Attachment,
	
	/**
	 * Sends the header with the file name as
		Content-Disposition : attachment; filename="filename.jpg"
	 */
	AttachmentWithName
}
