package brabevio.support.spring;

import brabevio.Definition;
import brabevio.JKException;
import brabevio.engine.FileResponseContentDisposition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.web.servlet.view.AbstractView;

/**
 * 파일 다운로드 기능이 포함된 추상형 전송 뷰입니다.
 * @see brabevio.support.spring.JKFileDownloadView
 * @see brabevio.support.spring.JKFilesToZipDownloadView
 * @see brabevio.support.spring.JKDirectoryToZipDownloadView
 * @see brabevio.support.spring.JKAbstractDownloadableView#setMime(String)
 */
public abstract class JKAbstractDownloadableView extends AbstractView {

	/** The application/octet-stream file mime type. */
	protected static final String CONTENT_TYPE_APP_OCTET_STREAM = "application/octet-stream"; // default
	
	/**
	 * Null until set; JKFileDownloadView fills a null or empty name from the file name at render
	 * time.
	 */
	private String filename;
	private String mime;
	private String charsetName;
	private int downloadStreamBufferSize;
	private FileResponseContentDisposition contentDisposition;
	
	/** mime property default value="application/octet-stream", filename=null, contentDisposition=AttachmentWithName, charsetName=null, downloadStreamBufferSize=32,768 bytes. */
	public JKAbstractDownloadableView() {
			
		// Subclass constructors run after this one and overwrite these defaults, so these values
		// only remain when a subclass leaves them alone.
		setFilename(null);	
		setMime(CONTENT_TYPE_APP_OCTET_STREAM);
		setContentDisposition(FileResponseContentDisposition.AttachmentWithName);		
		setCharsetName(null);
		// 32768 is inside the 4096..4194304 range the setter checks, so the default can never
		// throw.
		setDownloadStreamBufferSize(Definition.DEFAULT_STREAM_BUFFER_SIZE);
	}
	
	/**
	 * The derived classes should implement the concrete view rendering logic.
	 * @param model
	 * @param request
	 * @param response
	 */
	protected abstract void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Overridden AbstractView.renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) method.
	 * This method invokes the abstract rendering method, JKAbstractDownloadableView.doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response).
	 */
	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Spring calls this after merging static attributes into the model; every concrete view
		// does its work in doRenderImpl.
		this.doRenderImpl(model, request, response);
	}

	/** Returns download filename. */
	public String getFilename() {
		return filename;
	}
	/** Sets download filename. */
	public void setFilename(String filename) {		
		this.filename = filename;
	}
	
	/** Returns file MIME type. */
	public String getMime() {
		return mime;
	}
	/**
	 * Sets file MIME type.
	 * General Definition of file MIME types(ex, text/html)
	 * <ul>
	 * <li>Application type file: "application/octet-stream"</li>
	 * <li>Image file: "image/gif", "image/jpeg", "image/png", ...</li>
	 * <li>Audio file: "audio/basic", "audio/mid", "audio/mp3", "audio/mpeg", "audio/vnd.wav", ...</li>
	 * <li>Video file: "video/mpeg", "video/mp4", "video/vnd.mpegurl", "video/x-ms-wmv", "video/x-msvideo", ...</li>
	 * <li>Text file: "text/css", "text/html", "text/javascript", ...</li>
	 * </ul>
	 */
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	/** Returns whether serving content inline or not. */
	public boolean isInline() {
		
		// True only for Inline; any other disposition, including null, reads as not inline.
		return this.contentDisposition == FileResponseContentDisposition.Inline;
	}
	/**
	 * Sets whether serving content inline(true) or as attachment with the filename(false).
	 * @see brabevio.support.spring.JKAbstractDownloadableView#getFilename
	 */
	public void setInline(boolean inline) {
		
		// Passing false always selects AttachmentWithName, replacing any other disposition set
		// earlier through setContentDisposition.
		this.setContentDisposition(inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName);
	}
	
	/** Returns a character set to use with text-based response contents(javascript, text/plain, html, ...). */
	public String getCharsetName() {
		return charsetName;
	}
	/**
	 * Sets a character set to use with text-based response contents(ex, javascript, text/plain, html, ...).
	 * The value of this parameter is used in HttpServletResponse.setCharacterEncoding(java.lang.String) method.
	 */
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}
	
	/** Returns file download stream buffer size. */
	public int getDownloadStreamBufferSize() {
		return downloadStreamBufferSize;
	}
	/** Sets file download stream buffer size. */
	public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
		
		// Both bounds are inclusive: 4096 and 4194304 (4 * 1024 * 1024) are accepted, 4095 throws.
		// On failure the previous size is kept.
		if (downloadStreamBufferSize < Definition.DOWNLOAD_MIN_STREAM_BUFFER_SIZE || downloadStreamBufferSize > Definition.DOWNLOAD_MAX_STREAM_BUFFER_SIZE)
			throw new JKException("[JK] The downloadStreamBufferSize should be between 4KB and 4MB.");
		
		this.downloadStreamBufferSize = downloadStreamBufferSize;
	}
	
	public FileResponseContentDisposition getContentDisposition() {
		return contentDisposition;
	}
	public void setContentDisposition(FileResponseContentDisposition contentDisposition) {
		this.contentDisposition = contentDisposition;
	}
	
		
}
