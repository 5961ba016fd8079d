/*
 * Sends a file or a caller's open stream to a servlet response as a download. Both download
 * overloads share the same steps: getEncoding picks the charset, getDownloadFilename encodes the
 * name for the client, and getDownloadContentDisposition builds the disposition header. The File
 * overload also checks that the file exists and can be read, answers conditional requests with
 * ETag and Last-Modified, and serves byte ranges. HEAD requests get headers but no body. Settings
 * live in fields, take their defaults from the constructor and are read on every call, so they
 * apply to each download that instance serves.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownloadImpl implements FileDownloadable {
	private static final String HEADER_CONTENT_TYPE= "Content-Type";
	private static final String HEADER_CONTENT_LENGTH= "Content-Length";
	private static final String HEADER_CONTENT_DISPOSITION= "Content-Disposition";
	private static final String HEADER_CONTENT_TRANSFER_ENCODING= "Content-Transfer-Encoding";
	
	private static final String HEADER_RANGE= "Range";
	private static final String HEADER_IF_RANGE= "If-Range";
	private static final String HEADER_CONTENT_RANGE= "Content-Range";
	private static final String HEADER_ACCEPT_RANGES= "Accept-Ranges";
	
	private static final String HEADER_ETAG= "ETag";
	private static final String HEADER_IF_NONE_MATCH= "If-None-Match";
	private static final String HEADER_LAST_MODIFIED= "Last-Modified";
	private static final String HEADER_IF_MODIFIED_SINCE= "If-Modified-Since";
	private static final String HEADER_IF_UNMODIFIED_SINCE= "If-Unmodified-Since";
	private static final String HEADER_CACHE_CONTROL= "Cache-Control";
	
	/**
	 * When true, a Range header is honoured on its own; when false, a range is served only if an
	 * If-Range header is present and still matches the file.
	 */
	private boolean allowingWeakRange;
	private boolean useClientCache;
	private boolean removeAfterDownloading;
	/**
	 * Seconds put into Cache-Control max-age, used only when client caching is on.
	 */
	private long expiringTime;
	private int downloadStreamBufferSize;
	/**
	 * Read only by the InputStream overload; the File overload always closes the stream it opens
	 * itself.
	 */
	private boolean autoClosingStream;
	
	public boolean isAllowingWeakRange() {
		return this.allowingWeakRange;
	}
	
	public void setAllowingWeakRange(boolean allowingWeakRange) {
		this.allowingWeakRange= allowingWeakRange;
	}
	
	public boolean isUseClientCache() {
		return this.useClientCache;
	}
	
	public void setUseClientCache(boolean useCache) {
		this.useClientCache= useCache;
	}
	
	public boolean isRemoveAfterDownloading() {
		return this.removeAfterDownloading;
	}
	
	public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
		this.removeAfterDownloading= removeAfterDownloading;
	}
	
	public int getDownloadStreamBufferSize() {
		return this.downloadStreamBufferSize;
	}
	
	public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
		// Both bounds are inclusive: 4096 and 4194304 are accepted, while 1024 throws and leaves
		// the old value in place.
		if(!(downloadStreamBufferSize>=4096
				&& downloadStreamBufferSize<=4194304)) {
			throw new DEXTUploadNJException("[DEXTNJ: FileDownloadImpl.setDownloadStreamBufferSize]"
					+ " The downloadStreamBufferSize should be between 4KB and 4MB.");
		}
		
		this.downloadStreamBufferSize= downloadStreamBufferSize;
	}
	
	public boolean isAutoClosingStream() {
		return this.autoClosingStream;
	}
	
	public void setAutoClosingStream(boolean autoClosingStream) {
		this.autoClosingStream= autoClosingStream;
	}
	
	public long getExpiringTime() {
		return this.expiringTime;
	}
	
	public void setExpiringTime(long seconds) {
		this.expiringTime= seconds;
	}
	
	/**
	 * Defaults are strict ranges only, no client caching, a 32 KB buffer, files kept after
	 * download, caller streams left open, and a one-day (86400 s) expiry.
	 */
	public FileDownloadImpl() {
		setAllowingWeakRange(false);
		setUseClientCache(false);
		setDownloadStreamBufferSize(32768);
		setRemoveAfterDownloading(false);
		setAutoClosingStream(false);
		setExpiringTime(86400L);
	}
	
	private Charset getEncoding(String charsetName) {
		// Falls back to the platform default when the response has no charset or the JVM cannot
		// supply the named one.
		if(null==charsetName || !Charset.isSupported(charsetName)) {
			return Charset.defaultCharset();
		}
		else {
			return Charset.forName(charsetName);
		}
	}
	
	private String getDownloadFilename(HttpServletRequest request, String filename, Charset charset) {
		filename= NJIoUtil.getFilename(filename); 
		String ua= request.getHeader("User-Agent");
		try {
			if(null!=ua && (ua.indexOf("Trident")>=0 || ua.indexOf("KAKAOTALK")>=0)) {
				/*
				 * 인터넷 익스플로러(Trident)와 카카오톡에는 URL 인코딩된 파일명을 내려준다.
				 */
				filename= URLEncoder.encode(filename, charset.displayName());
				// URLEncoder writes spaces as '+', which is not decoded back to a space here, so
				// "a b.txt" becomes "a+b.txt" and then "a%20b.txt".
				filename= filename.replaceAll("[+]", "%20");
			}
			else {
				// Other clients get the name's bytes in the response charset, reread as ISO-8859-1
				// so that each byte becomes one header character; a character that takes 3 bytes
				// in UTF-8 becomes 3 Latin-1 characters.
				filename= new String(filename.getBytes(charset), "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			throw new DEXTUploadNJException("[DEXTNJ: FileDownloadImpl.getDownloadFilename]", e);
		}
		return filename;
	}
	
	private String getDownloadContentDisposition(FileResponseContentDisposition contentDisposition, String filename) {
		String contentDispositionValue= "";
		
		// The switch throws NullPointerException on a null value; Attachment sends no filename at
		// all.
		switch (contentDisposition) {
			case Inline:
				contentDispositionValue= String.format("inline; filename=\"%s\";", filename);
				break;
			
			case Attachment:
				contentDispositionValue= "attachment";
				break;
				
			case AttachmentWithName:
				contentDispositionValue= String.format("attachment; filename=\"%s\";", filename);
				break;
				
			default:
				break;
		}
				
		return contentDispositionValue;
	}
	
	@Override
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target,
			String filename, String mime, FileResponseContentDisposition contentDisposition) throws IOException {
		// Stream downloads never use client caching and send no Content-Length, since the stream
		// gives neither a length nor a date.
		response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
		Charset encoding= getEncoding(response.getCharacterEncoding());
		filename= getDownloadFilename(request, filename, encoding);
		response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
		response.setHeader(HEADER_CONTENT_DISPOSITION, getDownloadContentDisposition(contentDisposition, filename));
		response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary");
		// Clears any body already buffered while keeping the headers and status set above, so the
		// body holds only the file bytes.
		response.resetBuffer();
		
		// HEAD gets the headers only, and the stream is then left unread, and closed only when
		// autoClosingStream is set.
		if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
			try {
				NJIoUtil.copy(target, response.getOutputStream(), getDownloadStreamBufferSize());
			} finally {
				/*
				 * 호출자가 넘긴 스트림이므로 autoClosingStream이 지정된 경우에만 닫는다.
				 */
				if(this.autoClosingStream) {
					NJIoUtil.closeIO(target);
				}
			}
		} else if(this.autoClosingStream) {
			NJIoUtil.closeIO(target);
		}
	}
	
	@Override
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename,
			String mime, FileResponseContentDisposition contentDisposition) throws IOException {
		long fileLength= 0, lastModified= 0;
		// A missing file gets a 404 response whose message includes the canonical path.
		if(!target.exists()){
			response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("[DEXTNJ: FileDownloadImpl.download(file)]"
					+ " The file[%1$s] to download cannot be found.", target.getCanonicalPath()));
			return;
		}
		
		try {
			fileLength= target.length();
			// For example, 12345 ms becomes 12000, so a date the client echoes back can compare
			// equal.
			lastModified= target.lastModified() / 1000 * 1000; // HTTP dates carry whole seconds
		}
		catch(SecurityException se) {
			// A SecurityException from reading the length or date becomes a 403 response.
			response.sendError(HttpServletResponse.SC_FORBIDDEN, String.format("[DEXTNJ: FileDownloadImpl.download(file)]"
					+ " There is no authority to read the file[%1$s] to download.", target.getCanonicalPath()));
			return;
		}
		
		String range= request.getHeader(HEADER_RANGE);
		String previousETag= request.getHeader(HEADER_IF_NONE_MATCH);
		String eTag= ETagUtil.generateForFile(target);
		
		// getDateHeader returns -1 when the header is absent, which is why the checks below
		// require a value greater than 0.
		long modSince= request.getDateHeader(HEADER_IF_MODIFIED_SINCE);
		long unmodSince= request.getDateHeader(HEADER_IF_UNMODIFIED_SINCE);
		
		if(isUseClientCache()) {
			response.setHeader(HEADER_ETAG, eTag);
			response.setDateHeader(HEADER_LAST_MODIFIED, lastModified);
			response.setHeader(HEADER_CACHE_CONTROL, "max-age=".concat(Long.toString(getExpiringTime())));
			
			// A matching ETag on a request without a range gets 304; the date checks below run
			// only when If-None-Match is absent.
			if(null!=previousETag && previousETag.equals(eTag) && null==range) {
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			
			// With lastModified 12000, a since-date of 12000 gets 304, while 11000 falls through
			// to a full send.
			if(null==previousETag && 0<modSince && modSince>=lastModified) {
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			
			// With lastModified 12000, an If-Unmodified-Since of 11000 means the file changed
			// after that date, so the response is 412.
			if(null==previousETag && 0<unmodSince && unmodSince<lastModified) {
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
				return;
			}
		}
		else
		{
			response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
		}
		
		// -1 matches getDateHeader's value for an absent header, and the null ETag means no
		// If-Range was given.
		long ifRangeLong= -1;
		String ifRangeETag= null;
		RangeInfo rangeInfo= null;
		response.setHeader(HEADER_ACCEPT_RANGES, "bytes");
		
		// In weak mode a Range header that cannot be parsed gets 416 instead of the whole file.
		if(this.allowingWeakRange && null!=range) {
			try {
				rangeInfo= RangeInfo.parseRange(range);
			}
			catch(Exception e) {
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
		}
		else if(!this.allowingWeakRange && null!=range) {
			try {
				ifRangeLong= request.getDateHeader(HEADER_IF_RANGE);
			}
			catch(IllegalArgumentException e) {
				// getDateHeader throws IllegalArgumentException when the value is not a date, so
				// that value is treated as an ETag.
				ifRangeETag= request.getHeader(HEADER_IF_RANGE);
			}
		
			// In strict mode a Range header without If-Range gets 416 rather than a full body.
			if(-1==ifRangeLong && null==ifRangeETag) {
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
			
			if(-1<ifRangeLong || null!=ifRangeETag) {
				try {
					rangeInfo= RangeInfo.parseRange(range);
				}
				catch(Exception e) {
					response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					return;
				}
			}
			
			// A stale If-Range date or ETag drops the range, so the whole file goes out with
			// status 200.
			if(-1<ifRangeLong && null!=rangeInfo && ifRangeLong!=lastModified) {
				rangeInfo= null;
			}
			else if(null!=ifRangeETag && null!=rangeInfo && !ifRangeETag.equals(eTag)) {
				rangeInfo= null;
			}
		}
		
		Charset encoding= getEncoding(response.getCharacterEncoding());
		// A null filename falls back to the file's own name.
		filename= getDownloadFilename(request, (null==filename)?target.getName():filename, encoding);
		response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
		response.setHeader(HEADER_CONTENT_DISPOSITION, getDownloadContentDisposition(contentDisposition, filename));
		response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary");
		
		if(null==rangeInfo) {
			// The full length is sent only on the branch with no range; ranged replies use the
			// size computed below.
			response.setHeader(HEADER_CONTENT_LENGTH, BigInteger.valueOf(fileLength).toString());
			response.resetBuffer();
			if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
				FileInputStream in= null;
				try {
					in= new FileInputStream(target);
					NJIoUtil.copy(in, response.getOutputStream(), getDownloadStreamBufferSize());
				} finally {
					NJIoUtil.closeIO(in);
				}
			
				try {
					// The file is deleted only after a full, non-HEAD send; a failed delete is
					// ignored, and a ranged response never deletes.
					if(isRemoveAfterDownloading()) {
						target.delete();
					}
				} catch (Exception e) {
				}
			}
		}
		else {
			long start= rangeInfo.getStart();
			if(start<0) {
				// A negative start is a suffix range. With 1000 bytes and start -200, start is
				// 800; with -5000 it is 0, the whole file.
				start= Math.max(0, fileLength+start);
			}
			// The end is clamped to the last byte: for a 1000-byte file, 100-5000 gives end 999
			// and size 900, and an open-ended range also ends at 999.
			long end= rangeInfo.hasEnd()?((rangeInfo.getEnd()<fileLength)?rangeInfo.getEnd():fileLength-1):fileLength-1;
			long size= end-start+1;
			
			// A start at or past the end, such as 1000 in a 1000-byte file, gets 416.
			if(!(start<target.length())) {
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
			
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader(HEADER_CONTENT_LENGTH, BigInteger.valueOf(size).toString());
			// For example, "bytes 800-999/1000".
			response.setHeader(HEADER_CONTENT_RANGE, String.format("bytes %1$d-%2$d/%3$d", start, end, target.length()));
			response.resetBuffer();
			if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
				FileInputStream in= null;
				try {
					in= new FileInputStream(target);
					// Copies exactly size bytes starting at offset start.
					NJIoUtil.copy(in, start, size, response.getOutputStream(), getDownloadStreamBufferSize());
				} finally {
					NJIoUtil.closeIO(in);
				}
			}
		}
	}
}
