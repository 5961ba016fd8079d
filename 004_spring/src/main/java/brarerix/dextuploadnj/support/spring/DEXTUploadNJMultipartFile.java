/*
 * Wraps one upload item so that it can be used both as a Spring MultipartFile and as a FileItem,
 * forwarding every call to the wrapped item. The Spring methods are translated onto the item:
 * getName returns the form field name, getSize returns the file size, and getBytes reads the
 * content through get(false). getInputStream and transferTo read the item's temporary file, so
 * they must be called before deleteTempFile removes it. When the file item layer throws a checked
 * exception, these methods rethrow it as an IOException to fit the Spring signatures.
 */
package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FileSaveOption;
import brarerix.dextuploadnj.MultipartType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * DEXTUpload.NJ의 파일 아이템과 연계되면서 Spring의 업로드 파일과 연동된 클래스
 */
public class DEXTUploadNJMultipartFile implements MultipartFile, FileItem {
	/**
	 * The only state of this class; it is not null-checked, so a null item makes every method
	 * throw NullPointerException on first use.
	 */
	private FileItem item;
	
	public DEXTUploadNJMultipartFile(FileItem item) {
		this.item = item;
	}
	
	@Override
	public String getName() {
		return this.item.getFieldName();
	}
	
	@Override
	public String getOriginalFilename() {
		return this.item.getFilename();
	}
	
	@Override
	public String getContentType() {
		return this.item.getContentType();
	}
	
	@Override
	public boolean isEmpty() {
		return this.item.isEmpty();
	}
	
	@Override
	public long getSize() {
		return this.item.getFileSize();
	}
	
	@Override
	public byte[] getBytes() throws IOException {
		try {
			// Passes false for the caching flag of get, which is also reachable directly as
			// get(boolean) below.
			return this.get(false);
		 }
	    catch (Exception ex) {
	      throw new IOException(ex);
	    } 
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		File temp = this.item.getTempFile(); // 임시 저장 파일 객체
		
		// [예외] 임시 저장 경로가 지정되었다면 임시 파일이 없을 때만 예외 처리
		if (null != temp && !temp.exists()) { 
			throw new IOException(new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJMultipartFile.getInputStream] InputStream object cannot be created because there is no temporary file.")); 
		}
		
		// When the item has no temporary file this returns null rather than an empty stream, so
		// callers must check for null before reading. A returned stream belongs to the caller, who
		// must close it.
		return (temp == null ? null : new FileInputStream(temp)); // 입력 스트림 리턴 - 생성 후 반드시 닫기 처리할 것
	}

	@Override
	public void transferTo(File dest) throws IOException {
		File temp = this.item.getTempFile(); // 임시 저장 파일 객체
		
		// [예외] 임시 저장 경로가 지정되었다면 임시 파일이 없을 때만 예외 처리
		if (null != temp && !temp.exists()) { 
			throw new IOException(new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJMultipartFile.transferTo] File cannot be saved because there is no temporary file.")); 
		}
		// An existing destination is removed first, so a prior file at the same path is replaced,
		// not merged or renamed. If the delete fails, the method stops here and the old file is
		// left in place.
		if (dest.exists() && !dest.delete()) {
			throw new IOException(new DEXTUploadNJException("[DEXTNJ: DEXTUploadNJMultipartFile.transferTo] Destination file [" + dest.getAbsolutePath() + "] already exists and could not be deleted"));
		}
		
		try {
			// The destination is split into its parent directory and file name for FileSaveOption;
			// the three boolean flags are all passed as false.
			this.item.save(new FileSaveOption(dest.getParent(), dest.getName(), false, false, false));
		} 
		catch (DEXTUploadNJException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public String getFieldName() {
		return this.item.getFieldName();
	}
	
	@Override
	public MultipartType getItemType() {
		return this.item.getItemType();
	}
	
	@Override
	public String getFieldHeader(String name) {
		return this.item.getFieldHeader(name);
	}
	
	@Override
	public String getCharset() {
		return this.item.getCharset();
	}
	
	@Override
	public String getFilename() {
		return this.item.getFilename();
	}
	
	@Override
	public String getFilenameWithoutExtension() {
		return this.item.getFilenameWithoutExtension();
	}
	
	@Override
	public String getTempFilePath() {
		return this.item.getTempFilePath();
	}
	
	@Override
	public File getTempFile() {
		return this.item.getTempFile();
	}
	
	@Override
	public long getFileSize() {
		return this.item.getFileSize();
	}
	
	@Override
	public long getOriginalFileSize() {
		return this.item.getOriginalFileSize();
	}
	
	@Override
	public boolean isEligibleFile() {
		return this.item.isEligibleFile();
	}
	
	@Override
	public String getExtension() {
		return this.item.getExtension();
	}
	
	@Override
	public String getLastSavedFilePath() {
		return this.item.getLastSavedFilePath();
	}
	
	@Override
	public String getLastSavedFilename() {
		return this.item.getLastSavedFilename();
	}

	@Override
	public void deleteTempFile() {
		this.item.deleteTempFile();
	}
	
	@Override
	public FileCopyOption getFileCopyOption() {
		return this.item.getFileCopyOption();
	}

	@Override
	public void setFileCopyOption(FileCopyOption fileCopyOption) {
		this.item.setFileCopyOption(fileCopyOption);
	}

	@Override
	public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite, boolean copy) {
		return this.item.saveAs(targetDirectoryPath, targetFilename, overwrite, copy);
	}
	
	@Override
	public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite) {
		return this.item.saveAs(targetDirectoryPath, targetFilename, overwrite);
	}

	@Override
	public String saveAs(String targetDirectoryPath, String targetFilename) {
		return this.item.saveAs(targetDirectoryPath, targetFilename);
	}

	@Override
	public String saveAs(String targetFilename, boolean overwrite, boolean copy) {
		return this.item.saveAs(targetFilename, overwrite, copy);
	}
	
	@Override
	public String saveAs(String targetFilename, boolean overwrite) {
		return this.item.saveAs(targetFilename, overwrite);
	}
	
	@Override
	public String saveAs(String targetFilename) {
		return this.item.saveAs(targetFilename);
	}
	
	@Override
	public String save(String targetDirectoryPath, boolean overwrite, boolean copy) {
		return this.item.save(targetDirectoryPath, overwrite, copy);
	}
	
	@Override
	public String save(String targetDirectoryPath, boolean overwrite) {
		return this.item.save(targetDirectoryPath, overwrite);
	}
	
	@Override
	public String save(String targetDirectoryPath) {
		return this.item.save(targetDirectoryPath);
	}
	
	@Override
	public String save(boolean overwrite, boolean copy) {
		return this.item.save(overwrite, copy);
	}
	
	@Override
	public String save(boolean overwrite) {
		return this.item.save(overwrite);
	}
	
	@Override
	public String save() {
		return this.item.save();
	}
	
	@Override
	public String save(FileSaveOption option) {
		return this.item.save(option);
	}
	
	/**
	 * Called by getBytes with caching set to false; the same content is returned either way.
	 */
	@Override
	public byte[] get(boolean caching) {
		return this.item.get(caching);
	}
	
	@Override
	public boolean isCached() {
		return this.item.isCached();
	}
	
	@Override
	public void removeCache() {
		this.item.removeCache();
	}
	
	@Override
	public String summary() {
		return this.item.summary();
	}
	
	@Override
	public Environment getEnviroment() {
		return this.item.getEnviroment();
	}
	
	@Override
	public boolean isFiltered() {
		return this.item.isFiltered();
	}
	
	@Override
	public String getLastRelativeSavedFilePath() {
		return this.item.getLastRelativeSavedFilePath();
	}
}
