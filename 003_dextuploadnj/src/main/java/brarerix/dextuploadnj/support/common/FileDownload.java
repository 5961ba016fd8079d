/*
 * Sends a file, an input stream or a freshly built zip to an HTTP response by forwarding every
 * call to one FileDownloadImpl that the instance owns. The getters and setters pass straight
 * through to that downloader, so any flag set on it lasts for every later download on the same
 * instance. The File overloads set the client-cache flag on each call, while the stream overloads
 * leave it as it is. The zip methods build an archive with CompressUtil, pick a name when none is
 * given, and send it with weak ranges and client cache off.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.CompressUtil;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileDownloadImpl;
import brarerix.dextuploadnj.FileDownloadOption;
import brarerix.dextuploadnj.FileResponseContentDisposition;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownload {
	/**
	 * The one downloader used by all calls on this object; its flags are state, so a call that
	 * changes them affects later downloads too.
	 */
	private FileDownloadImpl downloader;
	
	/**
	 * Starts with weak ranges, client cache, removal after downloading and automatic stream
	 * closing all turned off.
	 */
	public FileDownload() {
		downloader = new FileDownloadImpl();
		downloader.setAllowingWeakRange(false);
		downloader.setUseClientCache(false);
		downloader.setRemoveAfterDownloading(false);
		downloader.setAutoClosingStream(false);
	}
	public boolean isAllowingWeakRange() {
		return downloader.isAllowingWeakRange();
	}
	public void setAllowingWeakRange(boolean allowingWeakRange) {
		downloader.setAllowingWeakRange(allowingWeakRange);
	}
	public boolean isRemoveAfterDownloading() {
		return downloader.isRemoveAfterDownloading();
	}
	public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
		downloader.setRemoveAfterDownloading(removeAfterDownloading);
	}
	public int getDownloadStreamBufferSize() {
		return downloader.getDownloadStreamBufferSize();
	}
	public void setDownloadStreamBufferSize(final int downloadStreamBufferSize) {
		downloader.setDownloadStreamBufferSize(downloadStreamBufferSize);
	}
	public boolean isAutoClosingStream() {
		return downloader.isAutoClosingStream();
	}
	public void setAutoClosingStream(boolean autoClosingStream) {
		downloader.setAutoClosingStream(autoClosingStream);
	}
	public long getExpiringTime() {
		return downloader.getExpiringTime();
	}
	public void setExpiringTime(long time) {
		downloader.setExpiringTime(time);
	}
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, FileDownloadOption option) throws IOException {
		// Only the filename, MIME type and disposition are read from the option; the client-cache
		// flag is not set here, so whatever value an earlier File download left stays in force.
		downloader.download(request, response, target, option.getFilename(), option.getMime(), option.getContentDisposition());
	}
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename, String mime, boolean inline) throws IOException {
		// inline true yields Inline and false yields AttachmentWithName, the same mapping the File
		// overloads use.
		downloader.download(request, response, target, filename, mime, (inline?FileResponseContentDisposition.Inline:FileResponseContentDisposition.AttachmentWithName));
	}
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename, String mime) throws IOException {
		downloader.download(request, response, target, filename, mime, FileResponseContentDisposition.AttachmentWithName);
	}
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename) throws IOException {
		downloader.download(request, response, target, filename, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName);	// (disposition-type = "inline" / "attachment")
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, FileDownloadOption option) throws IOException {
		// Unlike the stream overload, this one applies the option's client-cache flag before
		// sending.
		downloader.setUseClientCache(option.isUseClientCache());
		downloader.download(request, response, target, option.getFilename(), option.getMime(), option.getContentDisposition());
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime, boolean inline, boolean useClientCache) throws IOException {
		downloader.setUseClientCache(useClientCache);
		downloader.download(request, response, target, filename, mime, (inline?FileResponseContentDisposition.Inline:FileResponseContentDisposition.AttachmentWithName));
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime, boolean inline) throws IOException {
		// Client cache is forced off for each File overload that takes no cache argument.
		downloader.setUseClientCache(false);
		downloader.download(request, response, target, filename, mime, (inline?FileResponseContentDisposition.Inline:FileResponseContentDisposition.AttachmentWithName));
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime) throws IOException {
		downloader.setUseClientCache(false);
		downloader.download(request, response, target, filename, mime, FileResponseContentDisposition.AttachmentWithName);
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename) throws IOException {
		downloader.setUseClientCache(false);
		downloader.download(request, response, target, filename, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName);	// (disposition-type = "inline" / "attachment")
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target) throws IOException {
		downloader.setUseClientCache(false);
		// The file's own name is offered to the client, e.g. /data/report.pdf is sent as
		// report.pdf.
		downloader.download(request, response, target, target.getName(), "application/octet-stream", FileResponseContentDisposition.AttachmentWithName);	// (disposition-type = "inline" / "attachment")
	}
	
	/** ZIP */
	public void downloadZip(HttpServletRequest request, HttpServletResponse response, String filename, List<File> targets, String tempDirPath, String encoding, boolean includeHiddenFile) throws IOException {
		// Delegates with null names, leaving entry naming to CompressUtil.
		downloadZip(request, response, filename, targets, null, tempDirPath, encoding, includeHiddenFile);
	}
	public void downloadZip(HttpServletRequest request, HttpServletResponse response, String filename, List<File> targets, List<String> names, String tempDirPath, String encoding, boolean includeHiddenFile) throws IOException {
		CompressUtil zipper = new CompressUtil();
		// A null tempDirPath passes null on to the zipper, and a null encoding falls back to the
		// response's character encoding.
		File zip = zipper.zip(targets, names, (tempDirPath!=null?new File(tempDirPath):null), (encoding==null?response.getCharacterEncoding():encoding), includeHiddenFile, false);
		if (NJStringUtil.isNullOrEmtpy(filename)) {
			// With no filename, the first entry of names is used, else the first target's name,
			// and NJIoUtil strips its extension before .zip is added. With an empty targets list
			// and no names, targets.get(0) throws IndexOutOfBoundsException.
			String tempName = (names!=null&&names.size()>0?names.get(0):targets.get(0).getName());
			filename = NJIoUtil.getFilenameWithoutExtension(tempName).concat(".zip");
		}
		// The weak range and client cache settings stay on the shared downloader after this call;
		// removeAfterDownloading is set back, so a later File download keeps its file.
		boolean removing = downloader.isRemoveAfterDownloading();
		downloader.setAllowingWeakRange(false);
		// Removal after downloading is switched on just for the generated archive.
		downloader.setRemoveAfterDownloading(true);
		downloader.setUseClientCache(false);
		try {
			downloader.download(request, response, zip, filename, "application/x-zip-compressed", FileResponseContentDisposition.AttachmentWithName);
		} finally {
			// Restored in finally so the caller's setting comes back even if sending throws.
			downloader.setRemoveAfterDownloading(removing);
		}
	}
	public void downloadZip(HttpServletRequest request, HttpServletResponse response, String filename, String targetDirPath, boolean includeTargetDirName, String tempDirPath, String encoding, boolean includeHiddenFile) throws IOException {
		if (targetDirPath == null) {
			// Checked first because new File(null) would throw a bare NullPointerException.
			throw new DEXTUploadNJException("[DEXTNJ: FileDownload.downloadZip] The targetDirPath is null.");
		}
		CompressUtil zipper = new CompressUtil();
		File zip = zipper.zip(new File(targetDirPath), includeTargetDirName, (tempDirPath!=null?new File(tempDirPath):null), (encoding==null?response.getCharacterEncoding():encoding), includeHiddenFile, false);
		if (NJStringUtil.isNullOrEmtpy(filename)) {
			// e.g. a targetDirPath of /upload/docs gives docs.zip.
			filename = new File(targetDirPath).getName().concat(".zip");
		}
		boolean removing = downloader.isRemoveAfterDownloading();
		downloader.setAllowingWeakRange(false);
		downloader.setRemoveAfterDownloading(true);
		downloader.setUseClientCache(false);
		try {
			downloader.download(request, response, zip, filename, "application/x-zip-compressed", FileResponseContentDisposition.AttachmentWithName);
		} finally {
			downloader.setRemoveAfterDownloading(removing);
		}
	}
	
	
}
