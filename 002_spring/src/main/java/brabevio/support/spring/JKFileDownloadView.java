/*
 * Serves one File as an HTTP download through a Spring view. The constructors set the inherited
 * filename, MIME type, disposition and buffer size, and create a FileDownloadImpl that holds the
 * client-cache, remove-after-download, weak-range and expiry settings. When the view renders,
 * doRenderImpl checks the file, fills a missing filename or MIME type, applies the charset, copies
 * the buffer size to the downloader and hands the streaming to it. The cache, removal, weak-range
 * and expiry accessors have no fields in this class; they read and write the downloader directly.
 */
package brabevio.support.spring;

import brabevio.Definition;
import brabevio.JKException;
import brabevio.JKStringUtil;
import brabevio.engine.FileDownloadImpl;
import brabevio.engine.FileResponseContentDisposition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Map;

/**
 * 파일 다운로드 기능이 포함된 파일 전송 뷰입니다.
 * @see brabevio.support.spring.JKAbstractDownloadableView
 */
public class JKFileDownloadView extends JKAbstractDownloadableView {

	private File file;
	
	/** Performs the file download. */
	protected FileDownloadImpl downloader;

	/**
	 * Every other constructor chains to this one. super() first sets the base defaults, and the
	 * setters below then replace them with the arguments.
	 */
	public JKFileDownloadView(File file, String filename, String mime, FileResponseContentDisposition contentDisposition, boolean useClientCache, boolean removeAfterDownloading, int downloadStreamBufferSize, long expiringTime) {

		super();

		setFilename(filename);
		setMime(mime);	
		setContentDisposition(contentDisposition);					
		setCharsetName(null);		
				
		this.setFile(file);		
		// The inherited setter throws JKException for a size outside Definition's minimum and
		// maximum, so a bad argument makes construction fail.
		setDownloadStreamBufferSize(downloadStreamBufferSize);
		
		// Each view gets its own downloader. It must exist before any of the delegating accessors
		// further down are called, including the ones subclasses call while rendering.
		downloader = new FileDownloadImpl();
		// No constructor takes this flag, so weak ranges start off. Only setAllowingWeakRange can
		// turn them on.
		downloader.setAllowingWeakRange(false);
		downloader.setUseClientCache(useClientCache);
		downloader.setRemoveAfterDownloading(removeAfterDownloading);
		downloader.setExpiringTime(expiringTime);			
	}	
	/**
	 * A true inline maps to Inline, and false maps to AttachmentWithName.
	 */
	public JKFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache, boolean removeAfterDownloading, int downloadStreamBufferSize, long expiringTime) {
		
		this(
			file
			, filename
			, mime
			, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName
			, useClientCache
			, removeAfterDownloading
			, downloadStreamBufferSize
			, expiringTime	
		);
		
	}		
	/**
	 * The expiring time defaults to Definition.ONEDAY_TO_SECONDS.
	 */
	public JKFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache, boolean removeAfterDownloading, int downloadStreamBufferSize) {
		
		this(
			file
			, filename
			, mime
			, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName
			, useClientCache
			, removeAfterDownloading
			, downloadStreamBufferSize
			, Definition.ONEDAY_TO_SECONDS	
		);
		
	}		
	/**
	 * The buffer size defaults to Definition.DEFAULT_STREAM_BUFFER_SIZE.
	 */
	public JKFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache, boolean removeAfterDownloading) {
		
		this(
			file
			, filename
			, mime
			, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName
			, useClientCache
			, removeAfterDownloading
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS	
		);
		
	}	
	/**
	 * The file is not removed after download.
	 */
	public JKFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache) {
		
		this(
			file
			, filename
			, mime
			, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName
			, useClientCache
			, false
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS
		);
		
	}	
	/**
	 * Client caching is off.
	 */
	public JKFileDownloadView(File file, String filename, String mime, boolean inline) {
		
		this(
			file
			, filename
			, mime
			, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName
			, false
			, false
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS
		);
		
	}
	/**
	 * The file is always served as an attachment.
	 */
	public JKFileDownloadView(File file, String filename, String mime) {
		
		this(
			file
			, filename
			, mime
			, FileResponseContentDisposition.AttachmentWithName
			, false
			, false
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS
		);
		
	}	
	/**
	 * The MIME type defaults to application/octet-stream.
	 */
	public JKFileDownloadView(File file, String filename) {
		
		this(
			file
			, filename
			, CONTENT_TYPE_APP_OCTET_STREAM // default
			, FileResponseContentDisposition.AttachmentWithName
			, false
			, false
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS
		);
		
	}
	/**
	 * file.getName() is evaluated while the arguments are built, so a null file throws
	 * NullPointerException here.
	 */
	public JKFileDownloadView(File file) {
		
		this(
			file
			, file.getName()
			, CONTENT_TYPE_APP_OCTET_STREAM // default
			, FileResponseContentDisposition.AttachmentWithName
			, false
			, false
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS
		);
		
	}	
	
	/**
	 * This constructor sets no file. setFile must be called before rendering, or doRenderImpl
	 * throws JKException.
	 */
	public JKFileDownloadView() {
		
		this(
			null
			, null
			, CONTENT_TYPE_APP_OCTET_STREAM // default
			, FileResponseContentDisposition.AttachmentWithName
			, false
			, false
			, Definition.DEFAULT_STREAM_BUFFER_SIZE
			, Definition.ONEDAY_TO_SECONDS
		);
	}
	
	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
				
		if (null == this.file)
			throw new JKException("[JK] The file object to download is NULL.");
		
		// The fallback values are written back into the view's fields. For example, with a null
		// filename and file /tmp/a.pdf, the filename becomes a.pdf and stays that way on later
		// renders.
		if (JKStringUtil.isNullOrEmpty(this.getFilename()))
			this.setFilename(this.file.getName());
		if (JKStringUtil.isNullOrEmpty(this.getMime()))
			this.setMime(CONTENT_TYPE_APP_OCTET_STREAM);

		// The response encoding is changed only when a charset was set; otherwise the container's
		// encoding is kept.
		if (null != this.getCharsetName())
			response.setCharacterEncoding(this.getCharsetName());		
		
		// The buffer size is copied on every render, so a setDownloadStreamBufferSize call made
		// after construction still takes effect.
		this.downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		downloader.download(request, response, file, this.getFilename(), this.getMime(), this.getContentDisposition());
	}

	/** Returns target file object to download. */
	public File getFile() {
		return file;
	}
	/** Sets target file object to download. */
	public void setFile(File file) {
		
		this.file = file;	
	}
	
	/** Returns whether weak ranges are allowed or not. */
	public boolean isAllowingWeakRange() {
		// This getter and the ones below it hold no state of their own; each reads or writes the
		// downloader.
		return downloader.isAllowingWeakRange();
	}
	/** Sets whether weak ranges are allowed or not. */
	public void setAllowingWeakRange(boolean allowingWeakRange) {
		downloader.setAllowingWeakRange(allowingWeakRange);
	}
	
	/** Returns whether using client side cache or not. */
	public boolean isUseClientCache() {
		return downloader.isUseClientCache();
	}
	/** Sets whether using client side cache or not. */
	public void setUseClientCache(boolean useClientCache) {
		downloader.setUseClientCache(useClientCache);
	}
	
	/** Returns whether removing a local file after downloading is completed or not. */
	public boolean isRemoveAfterDownloading() {
		return downloader.isRemoveAfterDownloading();
	}
	/** Sets whether removing a local file after downloading is completed or not. */
	public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
		downloader.setRemoveAfterDownloading(removeAfterDownloading);
	}	
	
	/** Returns the resource expiring time. */
	public long getExpiringTime() {
		return downloader.getExpiringTime();
	}
	/** Sets the resource expiring time. */
	public void setExpiringTime(long time) {
		downloader.setExpiringTime(time);
	}
	
}
