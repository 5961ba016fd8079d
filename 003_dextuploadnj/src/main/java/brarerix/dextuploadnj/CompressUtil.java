package brarerix.dextuploadnj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds temporary zip files for zip downloads. Each call writes a new file in the given temp
 * directory, or in the system temp folder when it is null, and the caller owns the result.
 */
public class CompressUtil {

	/**
	 * Compresses a list of files into a new zip file.
	 * @param files the target files (a directory is compressed with its children)
	 * @param names the zip entry name of each file (when null, or for an index past its end, the file's own name is used)
	 * @param tempDir the directory to create the zip file in (null: the system temp directory)
	 * @param charsetName the charset name of the zip entry names
	 * @param includeHiddenFile whether hidden files are included
	 * @param removeSources whether the sources are removed (false: they are left as they are. true is not implemented and acts as false)
	 * @return the new zip file
	 * @throws IOException an IO error
	 */
	public File zip(List<File> files, List<String> names, File tempDir, String charsetName,
			boolean includeHiddenFile, boolean removeSources) throws IOException {
		File zip = File.createTempFile("NJZIP", ".zip", tempDir);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip), Charset.forName(charsetName))) {
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				addEntry(zos, file, (names != null && i < names.size()) ? names.get(i) : file.getName(), includeHiddenFile);
			}
		} catch (IOException | RuntimeException e) {
			zip.delete();
			throw e;
		}
		return zip;
	}

	/**
	 * Compresses a directory tree into a new zip file.
	 * @param targetDir the target directory
	 * @param includeTargetDirName true: the entries are put under the target directory's name; false: at the top of the zip
	 * @param tempDir the directory to create the zip file in (null: the system temp directory)
	 * @param charsetName the charset name of the zip entry names
	 * @param includeHiddenFile whether hidden files are included
	 * @param removeSources whether the sources are removed (false: they are left as they are. true is not implemented and acts as false)
	 * @return the new zip file
	 * @throws IOException an IO error
	 */
	public File zip(File targetDir, boolean includeTargetDirName, File tempDir, String charsetName,
			boolean includeHiddenFile, boolean removeSources) throws IOException {
		File zip = File.createTempFile("NJZIP", ".zip", tempDir);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip), Charset.forName(charsetName))) {
			String prefix = "";
			if (includeTargetDirName) {
				prefix = targetDir.getName() + "/";
				zos.putNextEntry(new ZipEntry(prefix));
				zos.closeEntry();
			}
			addChildren(zos, targetDir, prefix, includeHiddenFile);
		} catch (IOException | RuntimeException e) {
			zip.delete();
			throw e;
		}
		return zip;
	}

	/**
	 * Writes a file, or a directory entry followed by its children; hidden ones are skipped
	 * unless includeHiddenFile.
	 */
	private void addEntry(ZipOutputStream zos, File file, String entryName, boolean includeHiddenFile) throws IOException {
		if (!includeHiddenFile && file.isHidden())
			return;

		if (file.isDirectory()) {
			zos.putNextEntry(new ZipEntry(entryName + "/"));
			zos.closeEntry();
			addChildren(zos, file, entryName + "/", includeHiddenFile);
		} else {
			zos.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), zos);
			zos.closeEntry();
		}
	}

	private void addChildren(ZipOutputStream zos, File dir, String prefix, boolean includeHiddenFile) throws IOException {
		File[] children = dir.listFiles();
		if (children == null)
			throw new IOException(String.format("[DEXTNJ: CompressUtil.addChildren] The directory(%s) cannot be listed.", dir.getAbsolutePath()));

		for (File child : children) {
			addEntry(zos, child, prefix + child.getName(), includeHiddenFile);
		}
	}
}
