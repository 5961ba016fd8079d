package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileDownloadImpl;
import brarerix.dextuploadnj.FileResponseContentDisposition;
import brarerix.dextuploadnj.NJStringUtil;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 전달된 InputStream 데이터를 다운로드시키는 Spring-MVC View 구현 클래스입니다.
 * <p>Get InputStream object and return it to client.</p>
 */
public class DEXTUploadNJStreamDownloadView extends DEXTUploadNJAbstractDownloadableView {
	// Input stream object
	private InputStream inputStream;
	// downloader
	protected FileDownloadImpl downloader;
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체
	 * @param filename 다운로드될 파일명
	 * @param mime 다운로드 파일의 mime type
	 * @param contentDisposition 다운로드 파일에 대한 Content-Disposition 특성
	 * @param downloadStreamBufferSize 다운로드 스트림 버퍼 크기
	 * @param autoClosingStream 다운로드 이후 스트림 자동으로 닫기 */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime
			, FileResponseContentDisposition contentDisposition, int downloadStreamBufferSize, boolean autoClosingStream) {
		// All other constructors end up here. The super constructor sets its defaults first, and
		// each one is then overwritten. An out-of-range buffer size makes the constructor throw.
		this.setFilename(filename);
		this.setMime(mime);
		this.setContentDisposition(contentDisposition);
		this.setCharsetName(null);
		this.setInputStream(inputStream);
		this.setDownloadStreamBufferSize(downloadStreamBufferSize);
		// Every constructor path creates the downloader here. isAutoClosingStream and
		// setAutoClosingStream rely on it being non-null.
		this.downloader = new FileDownloadImpl(); 
		this.downloader.setAutoClosingStream(autoClosingStream);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체
	 * @param filename 다운로드될 파일명
	 * @param mime 다운로드 파일의 mime type
	 * @param inline 다운로드 파일의 inline 특성 여부
	 * @param downloadStreamBufferSize 다운로드 스트림 버퍼 크기
	 * @param autoClosingStream 다운로드 이후 스트림 자동으로 닫기 */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime
			, boolean inline, int downloadStreamBufferSize, boolean autoClosingStream) {
		// true maps to Inline and false maps to AttachmentWithName, the same mapping setInline
		// uses.
		this(inputStream, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName,
				downloadStreamBufferSize, autoClosingStream);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체
	 * @param filename 다운로드될 파일명
	 * @param mime 다운로드 파일의 mime type
	 * @param inline 다운로드 파일의 inline 특성 여부
	 * @param downloadStreamBufferSize 다운로드 스트림 버퍼 크기 */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime,
			boolean inline, int downloadStreamBufferSize) {
		this(inputStream, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, 
				downloadStreamBufferSize, false);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체
	 * @param filename 다운로드될 파일명
	 * @param mime 다운로드 파일의 mime type
	 * @param inline 다운로드 파일의 inline 특성 여부 */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime, boolean inline) {
		// Uses the 32768 byte buffer default and leaves the stream open after the download.
		this(inputStream, filename, mime, (inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName), 32768, false);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체
	 * @param filename 다운로드될 파일명
	 * @param mime 다운로드 파일의 mime type */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime) {
		this(inputStream, filename, mime, FileResponseContentDisposition.AttachmentWithName, 32768, false);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체
	 * @param filename 다운로드될 파일명 */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename) {
		this(inputStream, filename, DEXTUploadNJAbstractDownloadableView.CONTENT_TYPE_APP_OCTET_STREAM,
				FileResponseContentDisposition.AttachmentWithName, 32768, false);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다.
	 * @param inputStream 다운로드하고자 하는 데이터를 읽어들일 수 있는 파일 스트림 객체 */
	public DEXTUploadNJStreamDownloadView(InputStream inputStream) {
		// With no filename, rendering throws unless setFilename is called first. Unlike the zip
		// views, this view never derives a name.
		this(inputStream, null, DEXTUploadNJAbstractDownloadableView.CONTENT_TYPE_APP_OCTET_STREAM,
				FileResponseContentDisposition.AttachmentWithName, 32768, false);
	}
	
	/** Constructor of DEXTUploadNJStreamDownloadView. 이 클래스의 초기화만 수행합니다. */
	public DEXTUploadNJStreamDownloadView() {
		// Both the stream and the filename must be set through their setters before rendering, or
		// doRenderImpl throws.
		this(null, null, DEXTUploadNJAbstractDownloadableView.CONTENT_TYPE_APP_OCTET_STREAM,
				FileResponseContentDisposition.AttachmentWithName, 32768, false);
	}
	
	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Validation runs before any response output, in this order: stream, then filename, then
		// mime fallback, then charset.
		if (null == this.inputStream)
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJStreamDownloadView.doRenderImpl]"
					+ " InputStream object is NULL.");
		if (NJStringUtil.isNullOrEmtpy(this.getFilename()))
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJStreamDownloadView.doRenderImpl]"
					+ " File name is necessary to download.");
		// An empty mime is treated like null. The fallback is written back to the view, so it
		// stays for later renders.
		if (NJStringUtil.isNullOrEmtpy(this.getMime()))
			this.setMime(DEXTUploadNJAbstractDownloadableView.CONTENT_TYPE_APP_OCTET_STREAM);
		if (null != this.getCharsetName())
			response.setCharacterEncoding(this.getCharsetName());
		
		/* 최종 파일 전송 */
		// download
		downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		// The buffer size is copied to the downloader on each render, so a size changed after
		// construction still applies. The stream is closed here only when autoClosingStream is
		// true; otherwise the caller still owns it.
		downloader.download(request, response, this.inputStream, this.getFilename(), this.getMime(), this.getContentDisposition());
	}
	
	
	/** Get inputStream object. */
	public InputStream getInputStream() { return inputStream; }
	
	/** Set inputStream object. All operation using this inputStream will be done
	 * through this view.
	 * <p>If AutoClosingStream property is true(default value is false), inputStream will be automatically closed.</p>
	 *  @param inputStream stream object
	 */
	public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
	
	/**
	 * Returns whether the DEXTUploadNJStreamDownloadView closes the stream object once download process ends.
	 * <p>Default : false</p>
	 * @return The flag of auto closing stream.
	 */
	public boolean isAutoClosingStream() { return this.downloader.isAutoClosingStream(); }
	/**
	 * Set DEXTUploadNJStreamDownloadView whether closing the stream object once download process ends.
	 * <p>Default : false</p>
	 * @param autoClosingStream The flag of auto closing stream.
	 */
	public void setAutoClosingStream(boolean autoClosingStream) { this.downloader.setAutoClosingStream(autoClosingStream); }
}
