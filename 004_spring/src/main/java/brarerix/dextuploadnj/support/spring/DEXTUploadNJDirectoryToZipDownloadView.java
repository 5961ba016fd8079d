package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.CompressUtil;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.NJStringUtil;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 폴더를 Zip 파일로 압축한 다음 반환해주는 Spring MVC View 구현 클래스입니다.
 * <p>This class zip target folder and send Zip file to client browser.</p> 
 * <p>If you want to compress target folder and include target folder name into Zip entry, 
 * <br>you have to set includeTargetDirName property true.</p>
 * @see DEXTUploadNJFilesToZipDownloadView
 */
public class DEXTUploadNJDirectoryToZipDownloadView extends DEXTUploadNJFileDownloadView {
	// target directory path
	private String targetDirPath;
	// zip 파일 임시 생성 위치
	private String tempZipRepositoryPath;
	// zip 파일 entry 문자열 인코딩 (null 인 경우, response.getCharacterEncoding() 값이 사용)
	private String zipCharsetName;
	// 은닉 파일 포함 여부
	private boolean includeHiddenFile;
	// target directory name 포함 여부
	private boolean includeTargetDirName;
	
	/** Constructor of DEXTUploadNJDirectoryToZipDownloadView. */
	public DEXTUploadNJDirectoryToZipDownloadView() {
		this(null, null);
	}
	
	/** Constructor of DEXTUploadNJDirectoryToZipDownloadView.
	 * @param targetDirPath 존재하는 폴더의 경로 */
	public DEXTUploadNJDirectoryToZipDownloadView(String targetDirPath) {
		this(targetDirPath, null);
	}
	
	/** Constructor of DEXTUploadNJDirectoryToZipDownloadView.
	 * @param targetDirPath 존재하는 폴더의 경로
	 * @param filename 반환하고자 하는 최종 Zip 파일명 */
	public DEXTUploadNJDirectoryToZipDownloadView(String targetDirPath, String filename) {
		// The parent's file stays null. doRenderImpl builds a zip of its own on every render.
		super(null, filename);
		
		this.setTargetDirPath(targetDirPath);
		this.setTempZipRepositoryPath(null);
		this.setZipCharsetName(null);
		this.setIncludeHiddenFile(false);
		this.setIncludeTargetDirName(false);
	}
	
	/** Target directory path to download. */
	public String getTargetDirPath() { return targetDirPath; }
	/** Target directory path to download. */
	public void setTargetDirPath(String targetDirPath) { this.targetDirPath = targetDirPath; }
	
	/** Temp zip file repository path. */
	public String getTempZipRepositoryPath() { return tempZipRepositoryPath; }
	/** Temp zip file repository path. */
	public void setTempZipRepositoryPath(String tempZipRepositoryPath) { this.tempZipRepositoryPath = tempZipRepositoryPath; }
	
	/** Name of the char set compressed zip file entry. */
	public String getZipCharsetName() { return zipCharsetName; }
	/** Name of the char set compressed zip file entry. */
	public void setZipCharsetName(String zipCharsetName) { this.zipCharsetName = zipCharsetName; }
	
	/** Is hidden file included for compress? */
	public boolean isIncludeHiddenFile() {return includeHiddenFile; }
	/** Are hidden file included for compress? */
	public void setIncludeHiddenFile(boolean includeHiddenFile) { this.includeHiddenFile = includeHiddenFile; }
	
	/** Include target directory name into zip file entry. */
	public boolean isIncludeTargetDirName() { return includeTargetDirName; }
	/** Are target directory included into zip file entry? */
	public void setIncludeTargetDirName(boolean includeTargetDirName) { this.includeTargetDirName = includeTargetDirName; }
	
	@Override
	protected void doRenderImpl(Map<String, Object> model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The checks run in a fixed order before anything touches the response: null path, then
		// missing path, then a path that is not a directory.
		if (this.targetDirPath == null)
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJDirectoryToZipDownloadView.doRenderImpl]"
					+ " The targetDirPath is null.");
		File targetDir = new File(this.targetDirPath);
		if (!targetDir.exists())
			throw new DEXTUploadNJException(String.format("[DEXTNJ: DEXTUploadNJDirectoryToZipDownloadView.doRenderImpl]"
					+ " The target directory(%s) does not exist.", targetDir.getAbsolutePath()));
		if (!targetDir.isDirectory())
			throw new DEXTUploadNJException(String.format("[DEXTNJ: DEXTUploadNJDirectoryToZipDownloadView.doRenderImpl]"
					+ " The target(%s) is not directory.", targetDir.getAbsolutePath()));
		// charset name 값을 설정한다.
		if (this.getCharsetName() != null)
			response.setCharacterEncoding(this.getCharsetName());
		// targetDirPath 값으로 Zip 파일 생성한다.
		CompressUtil zipper = new CompressUtil();
		// The response charset must already be set above this line. When zipCharsetName is null,
		// zip entry names use response.getCharacterEncoding(), so setting it later would change
		// the encoding of the entry names. The zip is kept for this render only, as the view may be
		// shared.
		File zip = zipper.zip(targetDir,
				this.isIncludeTargetDirName(),
				this.getTempZipRepositoryPath() == null ? null : new File(this.getTempZipRepositoryPath()),
				this.zipCharsetName == null ? response.getCharacterEncoding() : this.zipCharsetName,
				this.isIncludeHiddenFile(), false);
		// filename 값 생성
		if (NJStringUtil.isNullOrEmtpy(this.getFilename())) {
			// For example, a targetDirPath of "/data/reports" gives "reports.zip". The name is
			// stored on the view, so later renders on the same instance reuse it and do not derive
			// it again.
			this.setFilename(new File(this.targetDirPath).getName().concat(".zip"));
		}
		// mime type 설정
		super.setMime("application/x-zip-compressed");
		// 첨부파일 형식으로만 다운로드 가능하도록 함
		super.setInline(false);
		// 파일 전달에 있어서 partial contents 기능을 사용하지 않도록 함
		super.setAllowingWeakRange(false);
		// 클라이언트 캐시 사용 안 함
		super.setUseClientCache(false); 
		// 다운로드 이후 zip 파일 삭제
		super.setRemoveAfterDownloading(true);
		/* 최종 파일 전송 (파일명과 MIME은 위에서 설정됨) */
		downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		downloader.download(request, response, zip, this.getFilename(), this.getMime(), this.getContentDisposition());
	}
}
