/*
 * Wraps one parsed file field and turns its temp file into either a saved file or a byte array.
 * Field data is read from the wrapped MultipartItem. The Environment supplies the default
 * repository, the copy method, the buffer size and whether directories are created automatically.
 * Every save and saveAs overload clones the default FileSaveOption, overrides only the arguments
 * it receives, and calls save(FileSaveOption); that method resolves the directory and name, writes
 * the file, and records the last saved absolute and relative paths. When not copying,
 * deleteTempFile runs after the write, and once the temp path is cleared, later saves throw and
 * get reads the last saved file instead.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;

public class MultipartFileItem implements FileItem {
	private MultipartItem item;
	private String lastSavedFilePath;
	private Environment environment;
	/**
	 * Null means the Environment's copy option applies; setFileCopyOption overrides it for this
	 * item only.
	 */
	private FileCopyOption fileCopyOption;
	/**
	 * Holds the bytes kept by get(true); non-null means cached.
	 */
	private byte[] cache;
	/**
	 * Serves as the template for the overloads. Each overload clones it, so its settings never
	 * leak from one save into the next; save() and save(null) use it directly.
	 */
	private FileSaveOption defaultSaveOption;
	private String lastRelativeSavedFilePath;

	public MultipartFileItem(Environment env, MultipartItem item) {
		this.item = item;
		this.lastSavedFilePath = null;
		this.environment = env;
		this.fileCopyOption = null;
		this.cache = null;
		this.defaultSaveOption = new FileSaveOption();
		this.lastRelativeSavedFilePath = null;
	}

	public String getFieldName() {
		return item.getFieldName();
	}

	public MultipartType getItemType() {
		return item.getItemType();
	}

	public String getFieldHeader(String name) {
		return item.getFieldHeader(name);
	}

	public String getCharset() {
		return item.getCharset();
	}

	public boolean isEmpty() {
		// Checks only the name: a field sent with no file has a null or empty filename.
		return null == item.getFilename() || item.getFilename().isEmpty();
	}

	public String getFilename() {
		return item.getFilename();
	}

	public String getFilenameWithoutExtension() {
		return NJIoUtil.getFilenameWithoutExtension(item.getFilename());
	}

	public String getContentType() {
		return item.getContentType();
	}

	public String getTempFilePath() {
		return item.getTempFilePath();
	}

	public File getTempFile() {
		String tempPath = item.getTempFilePath();
		// A null or empty path means there is no temp file, including after deleteTempFile has
		// cleared it; callers treat null as nothing to read.
		if (null == tempPath || tempPath.isEmpty())
			return null;
		else
			return new File(tempPath);
	}

	public long getFileSize() {
		return item.getFileSize();
	}

	public long getOriginalFileSize() {
		return item.getOriginalFileSize();
	}

	public boolean isEligibleFile() {
		// A file qualifies only when all three checks hold, so a named file with 0 kept bytes is
		// not eligible.
		return false == isEmpty() && 0 < getFileSize() && false == isFiltered();
	}

	public String getExtension() {
		return NJIoUtil.getFileExtensionName(item.getFilename());
	}

	public String getLastSavedFilePath() {
		return lastSavedFilePath;
	}

	public String getLastSavedFilename() {
		return NJIoUtil.getFilename(lastSavedFilePath);
	}

	public void deleteTempFile() {
		File temp = getTempFile();
		// The temp path is cleared only when deletion succeeds, so after a failed delete the path
		// is kept and a later call tries again.
		if (temp != null && NJIoUtil.tryToDeleteFile(temp)) {
			item.setTempFilePath(null);

			// The companion file at the temp path plus '.EXTENSION' is removed as well, and its
			// delete result is ignored.
			File chunkedInfo = new File(temp.getAbsolutePath().concat(".EXTENSION"));
			NJIoUtil.tryToDeleteFile(chunkedInfo);
		}
	}

	public FileCopyOption getFileCopyOption() {
		if (fileCopyOption == null)
			return environment.getFileCopyOption();
		else
			return fileCopyOption;
	}

	public void setFileCopyOption(FileCopyOption fileCopyOption) {
		this.fileCopyOption = fileCopyOption;
	}

	/**
	 * Dispatches on the item's copy option or the Environment's; only Stream and ScatterGather use
	 * bufferSize.
	 */
	private void copyFile(File source, File destination, int bufferSize) {
		switch (getFileCopyOption()) {
		case Stream:
			NJIoUtil.copyStream(source, destination, bufferSize);
			break;
		case Channel:
			NJIoUtil.copyNioChannel(source, destination);
			break;
		case ScatterGather:
			NJIoUtil.scatterGather(source, destination, bufferSize);
			break;
		case MemoryMapping:
			NJIoUtil.mapMemory(source, destination);
			break;
		}
	}

	@Override
	public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite, boolean copy) {
		// The overloads differ only in which fields they set. Fields not given keep the defaults:
		// default repository, client filename, no overwrite and move.
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setTargetFilename(targetFilename);
		option.setOverwrite(overwrite);
		option.setCopy(copy);
		return save(option);
	}

	@Override
	public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setTargetFilename(targetFilename);
		option.setOverwrite(overwrite);
		return save(option);
	}

	@Override
	public String saveAs(String targetDirectoryPath, String targetFilename) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setTargetFilename(targetFilename);
		return save(option);
	}

	@Override
	public String saveAs(String targetFilename, boolean overwrite, boolean copy) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetFilename(targetFilename);
		option.setOverwrite(overwrite);
		option.setCopy(copy);
		return save(option);
	}

	@Override
	public String saveAs(String targetFilename, boolean overwrite) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetFilename(targetFilename);
		option.setOverwrite(overwrite);
		return save(option);
	}

	@Override
	public String saveAs(String targetFilename) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetFilename(targetFilename);
		return save(option);
	}

	@Override
	public String save(String targetDirectoryPath, boolean overwrite, boolean copy) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setOverwrite(overwrite);
		option.setCopy(copy);
		return save(option);
	}

	@Override
	public String save(String targetDirectoryPath, boolean overwrite) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setOverwrite(overwrite);
		return save(option);
	}

	@Override
	public String save(String targetDirectoryPath) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		return save(option);
	}

	@Override
	public String save(boolean overwrite, boolean copy) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setOverwrite(overwrite);
		option.setCopy(copy);
		return save(option);
	}

	@Override
	public String save(boolean overwrite) {
		FileSaveOption option = (FileSaveOption)defaultSaveOption.clone();
		option.setOverwrite(overwrite);
		return save(option);
	}

	@Override
	public String save() {
		// Passes null so save(FileSaveOption) uses defaultSaveOption itself rather than a clone.
		return save((FileSaveOption)null);
	}

	@Override
	public String save(FileSaveOption option) {
		// This is checked first: without a temp file, whether never written or cleared after a
		// move, nothing can be saved.
		File tempFile = getTempFile();
		if (null == tempFile)
			throw new DEXTUploadNJException("[DEXTNJ: MultipartFileItem.save] File cannot be saved because there is no temporary file.");

		if (null == option) {
			option = defaultSaveOption;
		}

		String targetDirectoryPath = option.getTargetDirectoryPath();
		String targetFilename = option.getTargetFilename();

		// An empty directory falls back to the default repository; a given path goes through
		// convertPathSeparator with the platform's separator.
		targetDirectoryPath =
				NJStringUtil.isNullOrEmpty(targetDirectoryPath) ?
						environment.getDefaultRepository() :
						NJIoUtil.convertPathSeparator(targetDirectoryPath, File.separatorChar);

		// With no name given, the client's filename is cut after its last '/' or '\', so
		// 'C:\docs\a.txt' gives 'a.txt'.
		targetFilename =
				NJStringUtil.isNullOrEmpty(targetFilename) ?
						getBaseFilename(getFilename()) :
						NJIoUtil.convertPathSeparator(targetFilename, File.separatorChar);

		// NFC merges decomposed characters, so 'e' followed by a combining acute accent becomes
		// the single character 'é'; names already in NFC are left untouched.
		if (option.isNfc() && !Normalizer.isNormalized(targetFilename, Normalizer.Form.NFC)) {
			targetFilename = Normalizer.normalize(targetFilename, Normalizer.Form.NFC);
		}

		File targetDirectory = new File(targetDirectoryPath);
		// A plain file at the directory path fails fast. A missing directory is created only when
		// the Environment allows it, and a failed mkdirs also throws.
		if (targetDirectory.isFile())
			throw new DEXTUploadNJException(String.format(
					Locale.ENGLISH,
					"[DEXTNJ: MultipartFileItem.save] The directory path[%1$s] is not a directory. It is a file.",
					targetDirectory.getAbsolutePath()));

		if (!targetDirectory.exists()) {
			if (true == environment.getAutoMakingDirectory()) {
				if (!targetDirectory.mkdirs())
					throw new DEXTUploadNJException(String.format(
							Locale.ENGLISH,
							"[DEXTNJ: MultipartFileItem.save] Directory[%1$s] creation has been failed.",
							targetDirectory.getAbsolutePath()));
			} else {
				throw new DEXTUploadNJException("[DEXTNJ: MultipartFileItem.save] Directory cannot be created automatically. Please change the setting using 'setAutoMakingDirectory' method of the 'Environment' class.");
			}
		}

		File targetFile = new File(targetDirectory, targetFilename);
		// This runs before the unique-name step, so a directory with the target name throws even
		// without overwrite.
		if (targetFile.isDirectory())
			throw new DEXTUploadNJException(String.format(
					Locale.ENGLISH,
					"[DEXTNJ: MultipartFileItem.save] The file path[%1$s] is not a file. It is a directory.",
					targetFile.getAbsolutePath()));

		// An IOException from naming, creating, moving or copying is wrapped in
		// DEXTUploadNJException.
		try {
			// Without overwrite, the file is saved under the name NJIoUtil.getUniqueFile returns,
			// not the requested one.
			if (false == option.isOverwrite())
				targetFile = NJIoUtil.getUniqueFile(targetDirectory, targetFile.getName(), false);

			if (isFiltered()) {
				// a filtered file is saved as an empty file
				if (targetFile.exists()) {
					// The existing file is removed first because createNewFile only creates a
					// missing file; this way the result is always a fresh empty file.
					targetFile.delete();
				}
				targetFile.createNewFile();
			} else if (option.isCopy()) {
				// Copying leaves the temp file in place, so the item can be saved again.
				copyFile(tempFile, targetFile, environment.getFileCopyBufferSize());
			} else {
				// The target is deleted so an existing file cannot block the move; when the system
				// move returns false, the content is copied instead.
				targetFile.delete();
				if (false == NJIoUtil.moveSystemcall(tempFile, targetFile)) {
					copyFile(tempFile, targetFile, environment.getFileCopyBufferSize());
				}
			}

			// This also runs for filtered items when not copying, so their temp file is dropped
			// once the empty target exists.
			if (!option.isCopy()) deleteTempFile();
			lastSavedFilePath = targetFile.getAbsolutePath();
			// The relative path is computed against the default repository even when another
			// directory was used.
			lastRelativeSavedFilePath = NJIoUtil.getRelativePath(lastSavedFilePath, environment.getDefaultRepository());
		} catch (IOException ex) {
			throw new DEXTUploadNJException("[DEXTNJ: MultipartFileItem.save] The moving or copying job failed.", ex);
		}

		return lastSavedFilePath;
	}

	private static String getBaseFilename(String filename) {
		if (null == filename)
			return null;
		// Whichever separator comes last wins, so 'a/b\c.txt' gives 'c.txt'; with neither
		// separator the index is -1 and the name is returned whole.
		int index = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return index < 0 ? filename : filename.substring(index + 1);
	}

	@Override
	public byte[] get(boolean caching) {
		byte[] temp = null;
		// The cache is copied out, so changes a caller makes to the returned array never reach it.
		if (isCached()) {
			temp = new byte[cache.length];
			System.arraycopy(cache, 0, temp, 0, cache.length);
		} else {
			FileInputStream fis = null;

			try {
				File target = getTempFile();
				// When a move has cleared the temp path, the last saved file is read instead.
				if (target == null && lastSavedFilePath != null) {
					target = new File(lastSavedFilePath);
				}
				// The array is sized from the file length and filled by readNBytes.
				temp = new byte[(int)target.length()];

				fis = new FileInputStream(target);

				fis.readNBytes(temp, 0, temp.length);

				// The cache gets its own copy, so the returned array and the cache stay
				// independent.
				if (true == caching) {
					cache = new byte[temp.length];
					System.arraycopy(temp, 0, cache, 0, temp.length);
				}
			} catch (IOException ex) {
				throw new DEXTUploadNJException("[DEXTNJ: MultipartFileItem.get]", ex);
			} finally {
				// The stream is closed on success and failure alike.
				NJIoUtil.closeIO(fis);
			}
		}

		return temp;
	}

	public boolean isCached() {
		return cache != null;
	}

	/**
	 * The next get reads the file again; the file itself is not touched.
	 */
	public void removeCache() {
		cache = null;
	}

	@Override
	public String summary() {
		return item.summary();
	}

	@Override
	public Environment getEnviroment() {
		return environment;
	}

	@Override
	public boolean isFiltered() {
		return item.isFiltered();
	}

	@Override
	public String getLastRelativeSavedFilePath() {
		// Null until a save succeeds.
		return lastRelativeSavedFilePath;
	}
}
