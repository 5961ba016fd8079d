/*
 * Holds the settings for one download as plain mutable fields: filename, MIME type, disposition
 * form and a client-cache flag. Nothing is validated, so any value passed in is stored as it is.
 */
package brarerix.dextuploadnj;

public class FileDownloadOption {
	private String filename;
	private String mime;
	private FileResponseContentDisposition contentDisposition;
	private boolean useClientCache;
	
	public FileDownloadOption(String filename, String mime, FileResponseContentDisposition contentDisposition, boolean useClientCache) {
		setFilename(filename);
		setMime(mime);
		setContentDisposition(contentDisposition);
		setUseClientCache(useClientCache);
	}
	
	/**
	 * Defaults to a null filename, application/octet-stream, AttachmentWithName and no client
	 * caching; FileDownloadImpl's File overload replaces a null filename with the file's own name.
	 */
	public FileDownloadOption() {
		this(null, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName, false);
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getMime() {
		return mime;
	}
	
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	public FileResponseContentDisposition getContentDisposition() {
		return contentDisposition;
	}
	
	public void setContentDisposition(
			FileResponseContentDisposition contentDisposition) {
		this.contentDisposition = contentDisposition;
	}
	
	public boolean isUseClientCache() {
		return useClientCache;
	}
	
	public void setUseClientCache(boolean useClientCache) {
		this.useClientCache = useClientCache;
	}

	
}
