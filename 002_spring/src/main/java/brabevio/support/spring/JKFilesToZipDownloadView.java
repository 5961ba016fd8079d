package brabevio.support.spring;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.JKStringUtil;
import brabevio.engine.CompressUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 다수 파일을 ZIP 형식으로 변환(CompressUtil 사용)하여 다운로드하는 전송 뷰입니다.
 */
public class JKFilesToZipDownloadView extends JKFileDownloadView {

	private List<File> entries;
	private List<String> entryNames;
	private String tempZipRepositoryPath;
	private String zipCharsetName;
	private boolean includeHiddenFile;

	
	public JKFilesToZipDownloadView() {
		
		this(null, null, null);
	}	
	public JKFilesToZipDownloadView(List<File> entries) {
		
		this(entries, null, null);		
	}	
	public JKFilesToZipDownloadView(List<File> entries, String filename) {
		
		this(entries, null, filename);		
	}
	public JKFilesToZipDownloadView(List<File> entries, List<String> entryNames, String filename) {
		
		// The file stays null; each render zips the entries itself. The MIME type and disposition
		// are forced at render time.
		super(null, filename);

		this.setEntries(entries);
		this.setEntryNames(entryNames);
		this.setTempZipRepositoryPath(null);
		this.setZipCharsetName(null);
		this.setIncludeHiddenFile(false);	
	}	
	
	/** Returns the files to compress into a zip file. */
	public List<File> getEntries() {
		return entries;
	}
	/** Sets the files to compress into a zip file. */
	public void setEntries(List<File> entries) {
		this.entries = entries;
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
	
	/** The custom entry names for zipping. */
	public List<String> getEntryNames() {
		return entryNames;
	}
	/** The custom entry names for zipping. */
	public void setEntryNames(List<String> entryNames) {
		this.entryNames = entryNames;
	}	
	
	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Both null and empty lists are rejected. The filename fallback below relies on
		// entries.get(0) existing.
		if (this.entries == null)
			throw new JKException("[JK] The entries is NULL.");
		
		if (this.entries.size() == 0)
			throw new JKException("[JK] The length of zip entries is zero.");
			
		// This is set before zipping, because a null zipCharsetName makes the zip use the
		// response's encoding for entry names.
		if (this.getCharsetName() != null)
			response.setCharacterEncoding(this.getCharsetName());
			
		// Convert a target data to a temp zip file
		CompressUtil zipper = new CompressUtil();				
		
		// entryNames may be null here and is passed through unchanged with the entries. The zip is
		// kept for this render only, as the view may be shared.
		File zip =
			zipper.zip(
				this.entries
				,this.entryNames
				,this.getTempZipRepositoryPath() == null ? null : new File(this.getTempZipRepositoryPath())
				,zipCharsetName == null ? response.getCharacterEncoding() : zipCharsetName
				,this.isIncludeHiddenFile()
				,false
			);
		
		if (JKStringUtil.isNullOrEmpty(this.getFilename())) {
			
			// Only the first name is used. ["report.xlsx", ...] gives "report.zip"; with no names
			// and a first entry "/tmp/a.txt", the result is "a.zip". An empty name list falls back
			// to the entries.
			String tempName = (this.entryNames != null && this.entryNames.size() > 0) ? this.entryNames.get(0) :  this.entries.get(0).getName();
			
			this.setFilename(
				JKIoUtil.getFilenameWithoutExtension(tempName).concat(".zip")
			);
		}
		
		// These are forced on every render, overriding earlier setter calls. The temporary zip is
		// marked for removal after sending.
		this.setMime("application/x-zip-compressed");			
		this.setInline(false);
		this.setAllowingWeakRange(false);
		this.setUseClientCache(false);			
		this.setRemoveAfterDownloading(true);
					
		this.downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		this.downloader.download(request, response, zip, this.getFilename(), this.getMime(), this.getContentDisposition());
		
	}		
}
