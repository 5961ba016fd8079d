package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileResponseContentDisposition;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * 다운로드 기능을 제공하는 뷰의 논리적 기반이 될 추상 뷰 클래스입니다.
 * <p>
 * AbstractDownloadableView is extended by Spring framework.
 * It is abstract base class of views that provide download file
 * ( e.g. DEXTUploadNJDirectoryToZipDownloadView, DEXTUploadNJFileDownloadView
 * , DEXTUploadNJFilesToZipDownloadView, DEXTUploadNJStreamDownloadView ).
 * </p>
 * <p>
 * In doRenderImpl method, be sure to set charset name you want before any response output.
 * </p>
 * @see DEXTUploadNJDirectoryToZipDownloadView
 * @see DEXTUploadNJFileDownloadView
 * @see DEXTUploadNJFilesToZipDownloadView
 * @see DEXTUploadNJStreamDownloadView
 */
public abstract class DEXTUploadNJAbstractDownloadableView extends AbstractView{
	/**
	 * The "application/octet-stream" string, which means unknown type of file. 
	 */
	protected final static String CONTENT_TYPE_APP_OCTET_STREAM = "application/octet-stream";
	// file name, which will be downloaded.
	private String filename;
	// mime type of file, which will be downloaded.
	private String mime;
	// charset of file, which will be downloaded.
	private String charsetName;
	// buffer size of download stream.
	private int downloadStreamBufferSize;
	// file response content-disposition
	private FileResponseContentDisposition contentDisposition; 
	
	/** Constructor of DEXTUploadNJAbstractDownloadableView. */
	public DEXTUploadNJAbstractDownloadableView() {
		// Every default goes through its setter, so the buffer size default is range-checked like
		// any other value. The filename stays null until a subclass sets or derives it.
		this.setFilename(null);
		this.setMime(DEXTUploadNJAbstractDownloadableView.CONTENT_TYPE_APP_OCTET_STREAM);
		this.setContentDisposition(FileResponseContentDisposition.AttachmentWithName);
		this.setCharsetName(null);	// to notify that you want default charset.
		// 32768 bytes is 32KB, which lies inside the 4096 to 4194304 byte range the setter
		// accepts.
		this.setDownloadStreamBufferSize(32768);
	}
	
	/**
	 * Subclasses do all of the response work here. Any charset must be set on the response before
	 * the first byte is written, or it has no effect.
	 */
	protected abstract void doRenderImpl(Map<String, Object> model,
			HttpServletRequest request, HttpServletResponse response) throws Exception;
	protected void renderMergedOutputModel(Map<String, Object> model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Spring calls this after merging the model, and it only forwards, so subclasses depend on
		// nothing but doRenderImpl.
		this.doRenderImpl(model, request, response);
	}
	
	/** Returns file name which will be returned to client. */
	public String getFilename() { return filename; }
	/** Set file name which will be returned to client. */
	public void setFilename(String filename) { this.filename = filename; }
	
	/** Returns mime type which will be returned to client. */
	public String getMime() { return mime; }
	/** Set mime type which will be returned to client. */
	public void setMime(String mime) { this.mime = mime; }
	
	/**
	 * Is downloaded file inline? (i.e. view on the browser without any other program)
	 * <p>If value is true, ContentDisposition becomes Inline.</p>
	 * <p><strong>If it was set as true, PDF, JPEG image file shows on the browser.</strong></p>
	 * <p>If value is false, ContentDisposition becomes AttachmentWithName.</p>
	 * <p><strong>If it was set as false, PDF, JPEG image file display as downloading.</strong></p>
	 */
	public boolean isInline() { return (this.contentDisposition == FileResponseContentDisposition.Inline); }
	/**
	 * Set downloaded file inline? (i.e. view on the browser without any other program)
	 * <p>If value is true, ContentDisposition becomes Inline.</p>
	 * <p><strong>If it was set as true, PDF, JPEG image file shows on the browser.</strong></p>
	 * <p>If value is false, ContentDisposition becomes AttachmentWithName.</p>
	 * <p><strong>If it was set as false, PDF, JPEG image file display as downloading.</strong></p>
	 */
	public void setInline(boolean inline) {
		// Passing false always picks AttachmentWithName, which replaces whatever disposition was
		// set before. isInline is true only for Inline.
		this.setContentDisposition(inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName); 
	}
	
	/**
	 * Returns encoding name of file, which will be downloaded.
	 * If it is null, default encoding type is used.
	 */
	public String getCharsetName() { return charsetName; }
	/**
	 * Set encoding name of file, which will be downloaded.
	 * If it is null, default encoding type is used.<br>
	 * <strong>Warning) In doRenderImpl method, be sure to set charset name you want before any response output.</strong>
	 */
	public void setCharsetName(String charsetName) { this.charsetName = charsetName; }
	
	/**
	 * Returns response stream buffer size. The default value is 32768(32KB).
	 */
	public int getDownloadStreamBufferSize() { return downloadStreamBufferSize; }
	/**
	 * Set response stream buffer size. The default value is 32768(32KB).
	 * <p>The value should be between 4KB and 4MB.</p>
	 */
	public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
		// Both bounds are inclusive: 4096 and 4194304 are accepted, while 4095 or 4194305 throw.
		// The old value is kept when the check fails.
		if (downloadStreamBufferSize < 4 * 1024 || downloadStreamBufferSize > 4096 * 1024)
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJAbstractDownloadableView.setDownloadStreamBufferSize]"
					+ " The downloadStreamBufferSize should be between 4KB and 4MB.");
		this.downloadStreamBufferSize = downloadStreamBufferSize;
	}
	
	/** Get content disposition for file which will be download.
	 * FileResponseContentDisposition is an abstraction of Content-Disposition. */
	public FileResponseContentDisposition getContentDisposition() { return contentDisposition; }
	/** Set content disposition for file which will be download.
	 * FileResponseContentDisposition is an abstraction of Content-Disposition. */
	public void setContentDisposition(FileResponseContentDisposition contentDisposition) { this.contentDisposition = contentDisposition; }
}
