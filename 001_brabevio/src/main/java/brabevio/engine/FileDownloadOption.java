/*
 * Holds the choices for one download: filename, MIME type, Content-Disposition style and whether
 * client caching applies. The no-argument constructor chooses a null filename,
 * application/octet-stream and AttachmentWithName, with caching off. The other constructor passes
 * each value through its setter.
 */
package brabevio.engine;

public class FileDownloadOption {
	
	private String filename;
	
	private String mime;
	
	private FileResponseContentDisposition contentDisposition;
	
	private boolean useClientCache;

	/**
	 * Values are stored as given; none is validated.
	 */
	public FileDownloadOption(String filename, String mime,
			FileResponseContentDisposition contentDisposition, boolean useClientCache) {
		super();
		this.setFilename(filename);
		this.setMime(mime);
		this.setContentDisposition(contentDisposition);
		this.setUseClientCache(useClientCache);
	}

	public FileDownloadOption(){
		
		this(null, "application/octet-stream",
				FileResponseContentDisposition.AttachmentWithName, false);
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

	public void setContentDisposition(FileResponseContentDisposition contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public boolean isUseClientCache() {
		return useClientCache;
	}

	public void setUseClientCache(boolean useClientCache) {
		this.useClientCache = useClientCache;
	}
}
