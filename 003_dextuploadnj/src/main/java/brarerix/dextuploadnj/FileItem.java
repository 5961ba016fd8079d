package brarerix.dextuploadnj;

import java.io.File;

/**
 * An uploaded file field. The shorter saveAs and save overloads drop trailing arguments. The
 * values used for overwrite and copy are then up to the implementation.
 */
public interface FileItem extends FieldItem {
	boolean isEmpty();
	String getFilename();
	String getFilenameWithoutExtension();
	String getContentType();
	String getTempFilePath();
	File getTempFile();
	long getFileSize();
	long getOriginalFileSize();
	boolean isEligibleFile();
	String getExtension();
	String getLastSavedFilePath();
	String getLastSavedFilename();
	void deleteTempFile();

	FileCopyOption getFileCopyOption();
	void setFileCopyOption(FileCopyOption fileCopyOption);

	String saveAs(String savePath, String saveFilename, boolean overwrite, boolean copy);
	String saveAs(String savePath, String saveFilename, boolean overwrite);
	String saveAs(String savePath, String saveFilename);
	String saveAs(String saveFilename, boolean overwrite, boolean copy);
	String saveAs(String saveFilename, boolean overwrite);
	String saveAs(String saveFilename);

	String save(String savePath, boolean overwrite, boolean copy);
	String save(String savePath, boolean overwrite);
	String save(String savePath);
	String save(boolean overwrite, boolean copy);
	String save(boolean overwrite);
	String save();
	String save(FileSaveOption option);

	byte[] get(boolean caching);
	boolean isCached();
	void removeCache();
	Environment getEnviroment();
	
	boolean isFiltered();
	
	/*
	 * 마지막으로 저장된 파일의 상대경로를 반환한다.
	 */
	String getLastRelativeSavedFilePath();
}
