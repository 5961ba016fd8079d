/*
 * Describes an uploaded file part: its names, content type, sizes, the temporary file it was
 * written to, and whether a filter marked it. The save and saveAs overloads take a directory,
 * name, overwrite and keep-original flags and return a String. get with a caching flag, isCached
 * and removeCache cover a byte-array copy of its content.
 */
package brabevio.engine;

import java.io.File;

public interface FileItem extends FieldItem
{
	public boolean isEmpty();
	
	public String getFilename();
	
	public String getFilenameWithoutExtension();
	
	public String getContentType();
	
	public String getTempFilePath();
	
	public File getTempFile();
	
	public long getFileSize();
	
	public long getOriginalFileSize();
	
	public boolean isEligibleFile();
	
	public String getExtension();
	
	public String getLastSavedFilePath();

	public String getLastSavedFilename();
	
	public void deleteTempFile();
	
	public FileCopyOption getFileCopyOption();

	public void setFileCopyOption(FileCopyOption fileCopyOption);
	
	public String saveAs(String directory, String filename, boolean overwrite, boolean keepOriginal);

	public String saveAs(String directory, String filename, boolean overwrite);
	
	public String saveAs(String directory, String filename);
	
	public String saveAs(String filename, boolean overwrite, boolean keepOriginal);
	
	public String saveAs(String filename, boolean overwrite);
	
	public String saveAs(String filename);
	
	public String save(String directory, boolean overwrite, boolean keepOriginal);
	
	public String save(String directory, boolean overwrite);
	
	public String save(String directory);
	
	public String save(boolean overwrite, boolean keepOriginal);
	
	public String save(boolean overwrite);
	
	public String save();

	public String save(FileSaveOption fileSaveOption);
	
	public byte[] get(boolean caching);
	
	public boolean isCached();
	
	public void removeCache();
	
	public Environment getEnviroment();
	
	public boolean isFiltered();
	
	public String getLastRelativeSavedFilePath();
}
