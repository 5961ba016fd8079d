package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.CompressUtil;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 명시된 파일들을 Zip 파일로 생성해서 반환해주는 Spring MVC View 구현 클래스입니다.
 * <p>If we download plural files through DEXTUploadNJFileDownloadView,
 * we give you the better way that support Zip file downloading option.</p>
 * <p>This class zip target files you denoted and send Zip file to client browser.</p> 
 * @see DEXTUploadNJDirectoryToZipDownloadView
 */
public class DEXTUploadNJFilesToZipDownloadView extends DEXTUploadNJFileDownloadView {
	/**
	 * entries must be non-null and non-empty at render time. entryNames may be null, in which case
	 * only entries is used to pick the fallback filename.
	 */
	private List<File> entries;
	private List<String> entryNames;
	private String tempZipRepositoryPath;
	private String zipCharsetName;
	private boolean includeHiddenFile;
	
	/** Constructor of DEXTUploadNJFilesToZipDownloadView. */
	public DEXTUploadNJFilesToZipDownloadView() {
		this(null, null, null);
	}
	
	/** Constructor of DEXTUploadNJFilesToZipDownloadView.
	 * @param entries 압축에 포함될 File 객체들의 목록 */
	public DEXTUploadNJFilesToZipDownloadView(List<File> entries) {
		this(entries, null, null);
	}
	
	/** Constructor of DEXTUploadNJFilesToZipDownloadView.
	 * @param entries 압축에 포함될 File 객체들의 목록
	 * @param filename 반환하고자 하는 최종 Zip 파일명 */
	public DEXTUploadNJFilesToZipDownloadView(List<File> entries, String filename) {
		this(entries, null, filename);
	}
	
	/** Constructor of DEXTUploadNJFilesToZipDownloadView.
	 * @param entries 압축에 포함될 File 객체들의 목록
	 * @param entryNames 압축에 포함될 File 객체들에 대한 이름의 목록
	 * @param filename 반환하고자 하는 최종 Zip 파일명 */
	public DEXTUploadNJFilesToZipDownloadView(List<File> entries, List<String> entryNames, String filename) {
		// The parent's file stays null. doRenderImpl builds a zip of its own on each render.
		super(null, filename);
		
		this.setEntries(entries);
		this.setEntryNames(entryNames);
		this.setTempZipRepositoryPath(null);
		this.setZipCharsetName(null);
		this.setIncludeHiddenFile(false);
	}
	
	/** Entries of target zip file. */
	public List<File> getEntries() { return this.entries; }
	/** Entries of target zip file. */
	public void setEntries(List<File> entries) { this.entries = entries; }
	
	/** Temp zip file repository path. */
	public String getTempZipRepositoryPath() { return this.tempZipRepositoryPath; }
	/** Temp zip file repository path. */
	public void setTempZipRepositoryPath(String tempZipRepositoryPath) {
		this.tempZipRepositoryPath = tempZipRepositoryPath;
	}
	
	/** Name of the char set compressed zip file entry. */
	public String getZipCharsetName() { return this.zipCharsetName; }
	/** Name of the char set compressed zip file entry. */
	public void setZipCharsetName(String zipCharsetName) { this.zipCharsetName = zipCharsetName; }
	
	/** Are hidden file included for compress? */
	public boolean isIncludeHiddenFile() { return this.includeHiddenFile; }
	/** Are hidden file included for compress? */
	public void setIncludeHiddenFile(boolean includeHiddenFile) { this.includeHiddenFile = includeHiddenFile; }
	
	/** Names of the file entries. */
	public List<String> getEntryNames() { return this.entryNames; }
	/** Names of the file entries. */
	public void setEntryNames(List<String> entryNames) { this.entryNames = entryNames; }
	
	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Null and empty lists are both rejected before the response or the view state is changed.
		if (this.entries == null)
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJFilesToZipDownloadView.doRenderImpl]"
					+ " The entries is NULL.");
		if (this.entries.size() == 0)
			throw new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJFilesToZipDownloadView.doRenderImpl]"
					+ " The length of zip entries is zero.");
		
		// charset name 값을 설정한다.
		if (this.getCharsetName() != null)
			response.setCharacterEncoding(this.getCharsetName());
		
		// entries 값으로 Zip 파일을 생성한다.
		CompressUtil zipper = new CompressUtil();
		// This must come after the charset is set on the response. A null zipCharsetName makes
		// entry names use the response encoding. The zip is kept for this render only, as the view
		// may be shared.
		File zip = zipper.zip(this.entries, this.entryNames,
				this.getTempZipRepositoryPath() == null ? null : new File(this.getTempZipRepositoryPath()),
				this.zipCharsetName == null ? response.getCharacterEncoding() : this.zipCharsetName,
				this.isIncludeHiddenFile(), false);
		
		// filename 값 생성
		if (NJStringUtil.isNullOrEmtpy(this.getFilename())) {
			// The first entry name wins when entryNames is non-empty, and otherwise the first
			// file's name is used. get(0) cannot go out of range because an empty entries list was
			// rejected above.
			String tempName = (this.entryNames != null && this.entryNames.size() > 0) ? this.entryNames.get(0) : this.entries.get(0).getName();
			// The derived name is stored on the view, so it survives into later renders on the
			// same instance.
			this.setFilename(NJIoUtil.getFilenameWithoutExtension(tempName).concat(".zip"));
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
