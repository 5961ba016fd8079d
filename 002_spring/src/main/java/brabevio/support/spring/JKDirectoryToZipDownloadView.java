package brabevio.support.spring;

import brabevio.JKException;
import brabevio.JKStringUtil;
import brabevio.engine.CompressUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Map;

/**
 * 디렉토리를 ZIP 형식으로 변환(CompressUtil 사용)하여 다운로드하는 전송 뷰입니다.
 */
public class JKDirectoryToZipDownloadView extends JKFileDownloadView {

	private String targetDirPath;
	private String tempZipRepositoryPath;
	private String zipCharsetName;
	private boolean includeHiddenFile;
	private boolean includeTargetDirName;
	
	public JKDirectoryToZipDownloadView() {
		
		this(null, null);
	}	
	public JKDirectoryToZipDownloadView(String targetDirPath) {
		
		this(targetDirPath, null);		
	}	
	public JKDirectoryToZipDownloadView(String targetDirPath, String filename) {
		
		// The file stays null; each render builds its own zip. The octet-stream MIME type passed
		// up here is replaced at render time.
		super(null, filename);

		this.setTargetDirPath(targetDirPath);	
		this.setTempZipRepositoryPath(null);
		this.setZipCharsetName(null);
		this.setIncludeHiddenFile(false);	
		this.setIncludeTargetDirName(false);	
	}
	
	/** Returns a target data path string URI used to compress into a zip file. */
	public String getTargetDirPath() {
		return targetDirPath;
	}
	/** Sets the target data path string URI used to compress into a zip file. */
	public void setTargetDirPath(String targetDirPath) {
		this.targetDirPath = targetDirPath;
	}
	
	/** Returns a repository path String URI which will be used as temporal file path. */
	public String getTempZipRepositoryPath() {
		return tempZipRepositoryPath;
	}
	/** Sets a repository path String URI which will be used as temporal destination of the zip file. */
	public void setTempZipRepositoryPath(String tempZipRepositoryPath) {
		this.tempZipRepositoryPath = tempZipRepositoryPath;
	}
	
	/** Returns the character set used to recognize entry names in the zip file. */
	public String getZipCharsetName() {
		return zipCharsetName;
	}
	/** Sets the character set used to recognize entry names in the zip file. */
	public void setZipCharsetName(String zipCharsetName) {
		this.zipCharsetName = zipCharsetName;
	}
	
	/** Returns whether including hidden files or not. */
	public boolean isIncludeHiddenFile() {
		return includeHiddenFile;
	}
	/** Sets whether including hidden files or not. */
	public void setIncludeHiddenFile(boolean includeHiddenFile) {
		this.includeHiddenFile = includeHiddenFile;
	}
	
	/** Returns whether including a target directory name to the result zip file or not. */
	public boolean isIncludeTargetDirName() {
		return includeTargetDirName;
	}
	/** Sets whether including a target directory name to the result zip file or not. */
	public void setIncludeTargetDirName(boolean includeTargetDirName) {
		this.includeTargetDirName = includeTargetDirName;
	}
	
	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Checks run in order: null path, then existence, then directory. Each failure throws
		// before any temporary zip is created.
		if (this.targetDirPath == null)
			throw new JKException("[JK] The targetDirPath is null.");
		
		File targetDir = new File(this.targetDirPath);
		if (!targetDir.exists())
			throw new JKException(String.format("[JK] The target directory(%s) does not exist.", targetDir.getAbsolutePath()));
		
		if (!targetDir.isDirectory())
			throw new JKException(String.format("[JK] The target(%s) is not directory.", targetDir.getAbsolutePath()));
			
		// The encoding must be set before zipping, because a null zipCharsetName makes the zip use
		// the response's character encoding for entry names.
		if (this.getCharsetName() != null)
			response.setCharacterEncoding(this.getCharsetName());
			
		// Convert a target data to a temp zip file
		CompressUtil zipper = new CompressUtil();				
		
		// A null temporary repository path is passed to the zip call as null rather than as a
		// File. The zip is kept for this render only, as the view may be shared.
		File zip =
			zipper.zip(
				targetDir
				,this.isIncludeTargetDirName()
				,this.getTempZipRepositoryPath() == null ? null : new File(this.getTempZipRepositoryPath())
				,zipCharsetName == null ? response.getCharacterEncoding() : zipCharsetName
				,this.isIncludeHiddenFile()
				,false
			);
		
		// The default name comes from the last path segment. For example "/data/reports" becomes
		// "reports.zip". Once set, this name is kept for later renders.
		if (JKStringUtil.isNullOrEmpty(this.getFilename()))
			this.setFilename(new File(this.targetDirPath).getName().concat(".zip"));
		
		// These settings are forced on every render, so values set earlier through the setters are
		// ignored. Removal after downloading applies to the temporary zip just created.
		this.setMime("application/x-zip-compressed");		
		this.setInline(false);
		this.setAllowingWeakRange(false);
		this.setUseClientCache(false);			
		this.setRemoveAfterDownloading(true);
				
		// The filename and MIME type are set above, so the zip is streamed directly.
		this.downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		this.downloader.download(request, response, zip, this.getFilename(), this.getMime(), this.getContentDisposition());
		
	}
	
}
