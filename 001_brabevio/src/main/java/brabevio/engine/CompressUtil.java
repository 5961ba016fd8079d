package brabevio.engine;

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
	 * 파일 목록을 새 zip 파일로 압축합니다.
	 * @param files 대상 파일 목록 (디렉터리는 하위 항목과 함께 압축됨)
	 * @param names 각 파일의 zip 항목 이름 목록 (null 이거나 목록에 없는 순번은 파일 자신의 이름을 사용함)
	 * @param tempDir zip 파일을 만들 디렉터리 (null 이면 시스템 임시 디렉터리)
	 * @param charsetName zip 항목 이름의 인코딩 문자열 이름
	 * @param includeHiddenFile 숨김 파일 포함 여부를 나타내는 플래그
	 * @param removeSources 원본 삭제 여부 (false: 원본을 그대로 둠. true 는 구현되어 있지 않아 false 와 같음)
	 * @return 생성된 zip 파일
	 * @throws IOException IO 예외
	 */
	public File zip(List<File> files, List<String> names, File tempDir, String charsetName,
			boolean includeHiddenFile, boolean removeSources) throws IOException {
		File zip = File.createTempFile("JKZIP", ".zip", tempDir);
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
	 * 디렉터리 트리를 새 zip 파일로 압축합니다.
	 * @param targetDir 대상 디렉터리
	 * @param includeTargetDirName true 이면 항목들을 대상 디렉터리 이름 아래에 두고, false 이면 zip 의 최상위에 둠
	 * @param tempDir zip 파일을 만들 디렉터리 (null 이면 시스템 임시 디렉터리)
	 * @param charsetName zip 항목 이름의 인코딩 문자열 이름
	 * @param includeHiddenFile 숨김 파일 포함 여부를 나타내는 플래그
	 * @param removeSources 원본 삭제 여부 (false: 원본을 그대로 둠. true 는 구현되어 있지 않아 false 와 같음)
	 * @return 생성된 zip 파일
	 * @throws IOException IO 예외
	 */
	public File zip(File targetDir, boolean includeTargetDirName, File tempDir, String charsetName,
			boolean includeHiddenFile, boolean removeSources) throws IOException {
		File zip = File.createTempFile("JKZIP", ".zip", tempDir);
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
			throw new IOException(String.format("[JK] The directory(%s) cannot be listed.", dir.getAbsolutePath()));

		for (File child : children) {
			addEntry(zos, child, prefix + child.getName(), includeHiddenFile);
		}
	}
}
