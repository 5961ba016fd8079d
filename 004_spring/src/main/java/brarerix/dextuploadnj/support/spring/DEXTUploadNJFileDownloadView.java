package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileDownloadImpl;
import brarerix.dextuploadnj.FileResponseContentDisposition;
import brarerix.dextuploadnj.NJStringUtil;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Spring 컨트롤러에서 서버에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 구현한다.
 * 
 * <p>
 * 빈 정의 파일에 아래와 같이 지정할 수 있다.<br>
 * <pre>
 * {@code
 * <bean id="fileDownload" class="brarerix.dextuploadnj.support.spring.DEXTUploadNJFileDownloadView">
 *    <property name="useClientCache" value="true"/>
 * </bean> }
 * </pre>
 */
public class DEXTUploadNJFileDownloadView extends DEXTUploadNJAbstractDownloadableView {
	
	/**
	 * Null until setFile is called or a file is passed to a constructor; doRenderImpl refuses to
	 * render while it is null.
	 */
	private File file;	
	/**
	 * Created once per view and reused on every render. The cache, removal, expiry and weak-range
	 * accessors below read and write this object, not fields of the view.
	 */
	protected FileDownloadImpl downloader;
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 * @param contentDisposition 응답 시 컨텐츠의 첨부 여부 
	 * @param useClientCache 클라이언트가 다운로드한 파일을 캐쉬 여부
	 * @param removeAfterDownloading 지정된 파일을 클라이언트가 다운로드 후 삭제 여부
	 * @param downloadStreamBufferSize 파일을 다운로드할 때 출력 스트림버퍼 크기
	 * @param expiringTime 만료 시간
	 * @see FileResponseContentDisposition
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime, FileResponseContentDisposition contentDisposition, boolean useClientCache , boolean removeAfterDownloading, int downloadStreamBufferSize, long expiringTime) {
		// 파일 다운로드를 위한 파일 정보 재정의 (멤버 변수 재지정)
		this.setFilename(filename);
		this.setMime(mime);
		this.setContentDisposition(contentDisposition);
		// With no charset, doRenderImpl leaves the response's character encoding as the container
		// set it.
		this.setCharsetName(null);
		this.setFile(file);
		this.setDownloadStreamBufferSize(downloadStreamBufferSize);
		
		this.downloader = new FileDownloadImpl();
		// Loose Range handling starts off for every constructor. setAllowingWeakRange turns it on.
		this.downloader.setAllowingWeakRange(false);
		this.downloader.setUseClientCache(useClientCache);
		this.downloader.setRemoveAfterDownloading(removeAfterDownloading);
		this.downloader.setExpiringTime(expiringTime);
	}

	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 * @param inline 응답 시 파일의 첨부 유무에 따라 content-disposition 응답 헤더를 설정
	 * @param useClientCache 클라이언트가 다운로드한 파일을 캐쉬 여부
	 * @param removeAfterDownloading 지정된 파일을 클라이언트가 다운로드 후 삭제 여부
	 * @param downloadStreamBufferSize 파일을 다운로드할 때 출력 스트림버퍼 크기
	 * @param expiringTime 만료 시간
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache , boolean removeAfterDownloading, int downloadStreamBufferSize, long expiringTime) {
		// true maps to Inline and false to AttachmentWithName. Every boolean overload below uses
		// this same mapping.
		this(
			file,
			filename, 
			mime,
			inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, 
			useClientCache, 
			removeAfterDownloading, 
			downloadStreamBufferSize, 
			expiringTime);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 * @param inline 응답 시 파일의 첨부 유무에 따라 content-disposition 응답 헤더를 설정
	 * @param useClientCache 클라이언트가 다운로드한 파일을 캐쉬 여부
	 * @param removeAfterDownloading 지정된 파일을 클라이언트가 다운로드 후 삭제 여부
	 * @param downloadStreamBufferSize 파일을 다운로드할 때 출력 스트림버퍼 크기
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache , boolean removeAfterDownloading, int downloadStreamBufferSize) {
		// Uses 86400 as the default expiring time. It is passed to the downloader unchanged.
		this(
			file,
			filename, 
			mime,
			inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, 
			useClientCache, 
			removeAfterDownloading, 
			downloadStreamBufferSize, 
			86400L);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일 
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 * @param inline 응답 시 파일의 첨부 유무에 따라 content-disposition 응답 헤더를 설정
	 * @param useClientCache 클라이언트가 다운로드한 파일을 캐쉬 여부
	 * @param removeAfterDownloading 지정된 파일을 클라이언트가 다운로드 후 삭제 여부
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache , boolean removeAfterDownloading) {
		// Uses 32768 (32 × 1024) as the default output buffer size.
		this(
			file,
			filename, 
			mime,
			inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, 
			useClientCache, 
			removeAfterDownloading, 
			32768, 
			86400L);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일 
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 * @param inline 응답 시 파일의 첨부 유무에 따라 content-disposition 응답 헤더를 설정
	 * @param useClientCache 클라이언트가 다운로드한 파일을 캐쉬 여부
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache) {
		// By default the file is kept after it is downloaded.
		this(
			file,
			filename, 
			mime,
			inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, 
			useClientCache, 
			false, 
			32768, 
			86400L);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일 
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 * @param inline 응답 시 파일의 첨부 유무에 따라 content-disposition 응답 헤더를 설정
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline) {
		this(
			file,
			filename, 
			mime,
			inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, 
			false, 
			false, 
			32768, 
			86400L);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일 
	 * @param filename 출력할 다운로드 파일 명
	 * @param mime 응답의 content-type(mime)에 지정할 파일 아이템에 대한 MIME (Multipurpose Internet Mail Extensions) 
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename, String mime) {
		this(
			file,
			filename, 
			mime,
			FileResponseContentDisposition.AttachmentWithName, 
			false, 
			false, 
			32768, 
			86400L);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일
	 * @param filename 출력할 다운로드 파일 명
	 */
	public DEXTUploadNJFileDownloadView(File file, String filename){
		// With no MIME given, the generic binary type application/octet-stream is used.
		this(
			file,
			filename, 
			"application/octet-stream",
			FileResponseContentDisposition.AttachmentWithName, 
			false, 
			false, 
			32768, 
			86400L);
	}
	
	/**
	 * 서버 상에 있는 파일을 클라이언트로 다운로드하는 View 클래스를 생성자한다.
	 * 
	 * @param file 다운로드할 파일 
	 */
	public DEXTUploadNJFileDownloadView(File file) {
		// file must not be null here, because file.getName() is called on it. Use the no-argument
		// constructor and setFile instead.
		this(
			file,
			file.getName(), 
			"application/octet-stream",
			FileResponseContentDisposition.AttachmentWithName, 
			false, 
			false, 
			32768, 
			86400L);
	}
	
	/**
	 * For bean definitions. The file must be set with setFile before rendering. The null filename
	 * is replaced by the file's own name at render time.
	 */
	public DEXTUploadNJFileDownloadView() {
		this(
			null,
			null, 
			"application/octet-stream",
			FileResponseContentDisposition.AttachmentWithName, 
			false, 
			false, 
			32768, 
			86400L);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// [유효성 확인] 다운로드할 파일 객체가 널이면 예외를 발생시킨다.
		if (null == file) {
			// Thrown before anything is written to the response.
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJFileDownloadView.doRenderImpl] The file object to download is NULL.");
		}				 	

		// [검사] 지정된 파일 명이 존재하지 않는 경우
		if (NJStringUtil.isNullOrEmtpy(this.getFilename())) {
			// 실제 파일 명 설정
			this.setFilename(file.getName());
		}

		// [검사] 지정된 MIME 문자열이 없는 경우
		if (NJStringUtil.isNullOrEmtpy(this.getMime())) {
			// 기본 바이너리 MIME 설정
			this.setMime("application/octet-stream");
		}

		// 응답 문자셋 인코딩 설정
		if (null != this.getCharsetName()) {
			// The constructors store null, so this runs only after a subclass or caller sets a
			// charset name.
			response.setCharacterEncoding(this.getCharsetName());
		}
		
		// Copied on each render, so a buffer size set after construction still takes effect.
		downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		downloader.download(request, response, file, this.getFilename(), this.getMime(), this.getContentDisposition());
	}
	
	/*
	 * getter /setter 메소드
	 */
	
	/**
	 * 다운로드할 파일 객체를 얻는다.
	 * 
	 * @return 다운로드할 파일 객체
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * 다운로드할 파일 객체를 설정한다.
	 * 
	 * @param file 다운로드할 파일 객체
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * 부분 요청(Range)에 대해 느슨한 범위를 허용하는지 여부를 얻는다.
	 * 
	 * @return true(느슨한 범위 허용) 그렇지 않으면, false(허용 안함)
	 */
	public boolean isAllowingWeakRange() {
		return downloader.isAllowingWeakRange();
	}
	
	/**
	 * 부분 요청(Range)에 대해 느슨한 범위를 허용하는지 여부를 지정한다.
	 * 
	 * @param allowingWeakRange 느슨한 범위 허용 여부
	 */
	public void setAllowingWeakRange(boolean allowingWeakRange) {
		downloader.setAllowingWeakRange(allowingWeakRange);
	}
	
	/**
	 * 다운로드 파일을 클라이언트에 캐쉬 여부를 얻는다.
	 * 
	 * @return true(사용 함), false(사용 안함)
	 */
	public boolean isUseClientCache() {
		return downloader.isUseClientCache();
	}

	/**
	 * 다운로드 파일을 클라이언트에 캐쉬 여부를 설정한다.
	 * 
	 * @param useClientCache (true: 사용 함, false: 사용 안함)
	 */
	public void setUseClientCache(boolean useClientCache) {
		downloader.setUseClientCache(useClientCache);
	}
	
	/**
	 * 다운로드 한 대상 파일 삭제 여부를 얻는다.
	 * 
	 * @return true(삭제 함), false(삭제 안함) 
	 */
	public boolean isRemoveAfterDownloading() {
		return downloader.isRemoveAfterDownloading();
	}
	
	/**
	 * 다운로드 한 대상 파일 삭제 여부를 설정한다.
	 *  
	 * 삭제후에 웹브라우져의 캐쉬를 사용하지 않도록 하기 위해서는 useClientCache 
	 * 프로퍼티를 false로 변경하여야 한다. 
	 * 
	 * @param removeAfterDownloading 다운로드 한 대상 파일 삭제 여부
	 */
	public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
		downloader.setRemoveAfterDownloading(removeAfterDownloading);
	}
	
	/**
	 * 클라이언트 캐쉬 만료 시간을 얻는다.
	 * 
	 * @return 클라이언트 캐쉬 만료 시간
	 */
	public long getExpiringTime() {
		return downloader.getExpiringTime();
	}

	/**
	 * 클라이언트 캐쉬 만료 시간을 지정한다.
	 * 
	 * @param time 클라이언트 캐쉬 만료 시간
	 */
	public void setExpiringTime(long time) {
		downloader.setExpiringTime(time);
	}
}
