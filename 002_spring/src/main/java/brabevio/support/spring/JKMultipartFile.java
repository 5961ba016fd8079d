/*
 * Adapts a FileItem to Spring's MultipartFile. The class also implements FileItem, so one object
 * can go to Spring binding and to code that expects the engine's type. Apart from the wrapped item
 * it keeps no state, so saving, caching or temp-file deletion done through either interface acts
 * on the same item. The Spring-side methods map onto FileItem calls: name becomes field name, size
 * becomes file size, bytes come from get, and the input stream and transferTo work from the item's
 * temporary file. Where MultipartFile allows only IOException, failures from the item are wrapped
 * in one.
 */
package brabevio.support.spring;

import brabevio.JKException;
import brabevio.engine.Environment;
import brabevio.engine.FileCopyOption;
import brabevio.engine.FileItem;
import brabevio.engine.FileSaveOption;
import brabevio.engine.MultipartType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * Wraps a FileItem as a Spring MultipartFile.
 */
public class JKMultipartFile implements MultipartFile, FileItem {

	private FileItem item;
	
	/**
	 * The item is stored without a null check, so a null item fails with NullPointerException on
	 * the first call.
	 */
	public JKMultipartFile(FileItem item) {
		
		this.item = item;
	}

	@Override
	public String getName() {

		// Spring's getName means the form field name. The client's file name comes from
		// getOriginalFilename.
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
		
		// The size is the item's getFileSize; getOriginalFileSize is a separate value, exposed
		// further down.
		return this.item.getFileSize();
	}

	@Override
	public byte[] getBytes() throws IOException {
		
		try {
			
			// Passes false as the caching flag. Any exception is wrapped because getBytes may only
			// declare IOException.
			return this.get(false);
			
		} catch (Exception ex) {
			
			throw new IOException(ex);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {

		// A temporary file that is set but missing from disk raises IOException. When there is no
		// temporary file at all, the method returns null instead of a stream. The caller must
		// close the returned stream.
		File temp = this.item.getTempFile();
		
		if (null != temp && !temp.exists())
			throw new IOException(new JKException("[JK] InputStream object cannot be created because there is no temporary file."));		
		
		return temp == null ? null : new FileInputStream(temp);
	}

	@Override
	public void transferTo(File dest) throws IOException {
		
		File temp = this.item.getTempFile();
		
		if (null != temp && !temp.exists())
			throw new IOException(new JKException("[JK] File cannot be saved because there is no temporary file."));	
		
		// An existing destination is deleted first. If that delete fails, IOException is thrown
		// and nothing is saved.
		if (dest.exists() && !dest.delete())
			throw new IOException(new JKException("[JK] Destination file [" + dest.getAbsolutePath() + "] already exists and could not be deleted"));			
		
		try {
				
			// The destination is split into its parent directory and name for FileSaveOption. Only
			// JKException is converted to IOException; other runtime exceptions propagate
			// unchanged.
			this.item.save(
				new FileSaveOption(
					dest.getParent(), dest.getName(), false, false, false
				)
			);

		} catch (JKException e) {
		
			throw new IOException(e);
		}	
		
	}

	/**
	 * From here on, each FileItem method forwards unchanged to the wrapped item.
	 */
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
		
		// This deletes the shared item's file. If getTempFile still returns that path afterwards,
		// getInputStream and transferTo throw IOException.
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
	public String saveAs(String targetDirectoryPath,
			String targetFilename, boolean overwrite, boolean copy) {
		
		return this.item.saveAs(targetDirectoryPath, targetFilename, overwrite, copy);
	}

	@Override
	public String saveAs(String targetDirectoryPath,
			String targetFilename, boolean overwrite) {
		
		return this.item.saveAs(targetDirectoryPath, targetFilename, overwrite);
	}

	@Override
	public String saveAs(String targetDirectoryPath,
			String targetFilename) {

		return this.item.saveAs(targetDirectoryPath, targetFilename);
	}

	@Override
	public String saveAs(String targetFilename, boolean overwrite,
			boolean copy) {
		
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
	public String save(String targetDirectoryPath, boolean overwrite,
			boolean copy) {
		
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

	@Override
	public byte[] get(boolean caching) {
		
		// getBytes calls this with caching set to false.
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
