/*
 * Sends a file or an open input stream to a servlet response as a download. The filename and
 * charset are derived from the request's User-Agent and the response's character encoding. The
 * stream variant always sends the whole body with no-cache headers. The file variant first checks
 * that the file exists and is readable, then may answer conditional requests with 304 or 412, then
 * decides whether a Range header is honoured, and finally writes the whole file or one byte range
 * with status 206. Flags set through the setters before a call decide which of these branches run.
 */
package brabevio.engine;

import brabevio.Definition;
import brabevio.JKException;
import brabevio.JKIoUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

public class FileDownloadImpl implements FileDownloadable {

	private static final String HEADER_CONTENT_TYPE="Content-Type";
	private static final String HEADER_CONTENT_LENGTH="Content-Length";
	private static final String HEADER_CONTENT_DISPOSITION="Content-Disposition";
	private static final String HEADER_CONTENT_TRANSFER_ENCODING="Content-Transfer-Encoding";
	
	private static final String HEADER_RANGE = "Range";
	private static final String HEADER_IF_RANGE = "If-Range";
	private static final String HEADER_CONTENT_RANGE = "Content-Range";
	private static final String HEADER_ACCEPT_RANGES = "Accept-Ranges";
	
	private static final String HEADER_ETAG = "ETag";
	private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
	private static final String HEADER_LAST_MODIFIED = "Last-Modified";
	private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
	
	private static final String HEADER_CACHE_CONTROL = "Cache-Control";
	
	/**
	 * When true, a Range header is parsed and served without If-Range; when false, a range request
	 * without a usable If-Range gets 416.
	 */
	private boolean allowingWeakRange;
	
	/**
	 * Turns on ETag, Last-Modified and max-age headers and the 304 and 412 answers in the file
	 * variant; otherwise no-cache is sent.
	 */
	private boolean useClientCache;
	
	/**
	 * Only the file variant reads this, and only after a full, non-HEAD download; ranged downloads
	 * never delete the file.
	 */
	private boolean removeAfterDownloading;
	
	/**
	 * Seconds placed in Cache-Control max-age when client caching is on.
	 */
	private long expiringTime;
	
	private int downloadStreamBufferSize;
	
	/**
	 * Only the stream variant reads this: when true, the caller's stream is closed after the copy,
	 * even if the copy fails, and also on HEAD.
	 */
	private boolean autoClosingStream;
	
	/**
	 * Defaults are strict ranges, no client cache, no deletion, streams left open and one day of
	 * max-age.
	 */
	public FileDownloadImpl(){
		
		setAllowingWeakRange(false);
		setUseClientCache(false);
		setDownloadStreamBufferSize(Definition.DEFAULT_STREAM_BUFFER_SIZE);
		setRemoveAfterDownloading(false);
		setAutoClosingStream(false);
		
		/*1 day */
		setExpiringTime(Definition.ONEDAY_TO_SECONDS);
	}

	public boolean isAllowingWeakRange() {
		return allowingWeakRange;
	}

	public void setAllowingWeakRange(boolean allowingWeakRange) {
		this.allowingWeakRange = allowingWeakRange;
	}
	
	public boolean isUseClientCache()
	{
		return useClientCache;		
	}

	public void setUseClientCache(boolean useCache){
		
		this.useClientCache = useCache;
	}
	
	public boolean isRemoveAfterDownloading() {
		return removeAfterDownloading;
	}

	public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
		this.removeAfterDownloading = removeAfterDownloading;
	}

	public int getDownloadStreamBufferSize() {
		return downloadStreamBufferSize;
	}

	/**
	 * An out-of-bounds size throws JKException and leaves the previous value in place.
	 */
	public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
		
		if(downloadStreamBufferSize < Definition.DOWNLOAD_MIN_STREAM_BUFFER_SIZE || downloadStreamBufferSize > Definition.DOWNLOAD_MAX_STREAM_BUFFER_SIZE)
		{
			throw new JKException("[JK] The downloadStreamBufferSize should be between 4KB and 4MB.");
		}
		
		this.downloadStreamBufferSize = downloadStreamBufferSize;
	}
	
	public boolean isAutoClosingStream()
	{
		return autoClosingStream;
	}
	
	public void setAutoClosingStream(boolean autoClosingStream)
	{
		this.autoClosingStream = autoClosingStream;
	}

	public long getExpiringTime() {
		return expiringTime;
	}

	public void setExpiringTime(long expiringTime) {
		
		this.expiringTime = expiringTime;
	}
	
	
	/**
	 * Falls back to the JVM default charset when the response reports no encoding or one the
	 * runtime does not support; the result is used both to encode the filename and as the charset
	 * parameter of Content-Type.
	 */
	private Charset getEncoding(String charsetName)
	{
		if(null == charsetName || Charset.isSupported(charsetName) == false){
			
			return Charset.defaultCharset();
		}
		
		return Charset.forName(charsetName);
	}
	
	/**
	 * For most agents, including a missing User-Agent, the name's bytes in the response charset
	 * are reread as ISO-8859-1, so each byte becomes one header character. Agents whose User-Agent
	 * contains either checked token get percent-encoding instead, with plus signs turned into %20,
	 * so "my file.txt" becomes "my%20file.txt".
	 */
	private String getDownloadFilename(HttpServletRequest request, String filename, Charset charset)
	{
		filename = JKIoUtil.getFilename(filename);		
		String ua = request.getHeader("User-Agent");
		
		try
		{
			if (null == ua || (ua.indexOf("Trident") < 0 && ua.indexOf("KAKAOTALK") < 0)) {
				
				/*not IE or KakaoTalk*/
				filename = new String(filename.getBytes(charset), "ISO-8859-1");
				
			}else{
	            
				filename = URLEncoder.encode(filename, charset.displayName());
				filename=filename.replaceAll("[+]", "%20");
				
			}	
			
			return filename;
		}
		catch (UnsupportedEncodingException e)
		{
			// The checked exception from the charset lookup is rethrown as an unchecked
			// JKException.
			throw new JKException(e);
		}
	}
	
	/**
	 * Only Inline and AttachmentWithName embed the filename; Attachment leaves naming to the
	 * client.
	 */
	private String getDownloadContentDisposition(FileResponseContentDisposition contentDisposition, String filename){
		
		String contentDispositionValue = "";
		
		switch(contentDisposition)
		{
			case Inline: contentDispositionValue = String.format("inline; filename=\"%s\";", filename);break;
			case Attachment: contentDispositionValue = "attachment";break;
			case AttachmentWithName: contentDispositionValue = String.format("attachment; filename=\"%s\";", filename);break;
			default:
				/* do nothing */
			break;
		}
		
		return contentDispositionValue;
	}
	
	@Override
	public void download(HttpServletRequest request, HttpServletResponse response,
			InputStream target, String filename, String mime, FileResponseContentDisposition contentDisposition) throws IOException {
		
		// No length is known for a stream, so Content-Length is not sent, and caching is always
		// disabled.
		response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
		
		{
			Charset encoding = getEncoding(response.getCharacterEncoding());
			filename = getDownloadFilename(request, filename, encoding);
			
			response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
			response.setHeader(HEADER_CONTENT_DISPOSITION, getDownloadContentDisposition(contentDisposition, filename));

			response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary");
			
			// Discards any body already buffered but keeps the headers and status just set, so the
			// copied bytes begin the body.
			response.resetBuffer();
			
			// HEAD gets headers only. With autoClosingStream set the stream is closed either way.
			if(false == request.getMethod().toLowerCase(Locale.ENGLISH).equals("head"))
			{
				try
				{
					JKIoUtil.copy(target, response.getOutputStream(), getDownloadStreamBufferSize());
				}
				finally
				{
					if(true == this.autoClosingStream)
					{
						JKIoUtil.closeIO(target);
					}
				}				
			}
			else if(true == this.autoClosingStream)
			{
				JKIoUtil.closeIO(target);
			}
		}
	}
	
	@Override
	public void download(HttpServletRequest request, HttpServletResponse response,
			File target, String filename, String mime, FileResponseContentDisposition contentDisposition) throws IOException {

		// These keep their zero values only on the early-return paths; otherwise they feed the
		// cache checks, Content-Length and range clamping.
		long fileLength = 0L;
		long lastModified = 0L;
		
		/*
		 * After the exist of the target file is checked once again, stream is opened safely.
		 * */
		
		if(false == target.exists()){
			
			// Answers 404 with the canonical path in the message and writes no body.
			response.sendError(404, String.format("[JK] The file[%1$s] to download cannot be found.", target.getCanonicalPath()));
			
			return;
		}
		
		try
		{
			// Truncating to whole seconds lets an HTTP date sent back by the client compare equal:
			// 123456 ms becomes 123000.
			fileLength = target.length();
			lastModified = target.lastModified() / 1000 * 1000; // HTTP dates carry whole seconds
		}
		catch(SecurityException se)
		{
			// A SecurityException while reading the length or time becomes 403.
			response.sendError(403, String.format("[JK] There is no authority to read the file[%1$s] to download.", target.getCanonicalPath()));
			
			return;
		}
		
		String range = request.getHeader(HEADER_RANGE);
		
		String previousETag = request.getHeader(HEADER_IF_NONE_MATCH);
		String eTag = ETagUtil.generateForFile(target);

		// getDateHeader returns -1 for an absent header, so the 0 < tests below ignore missing
		// dates.
		long modSince = request.getDateHeader(HEADER_IF_MODIFIED_SINCE);
		long unmodSince = request.getDateHeader(HEADER_IF_UNMODIFIED_SINCE);
		
		if(true == isUseClientCache())
		{
			response.setHeader(HEADER_ETAG, eTag);
			response.setDateHeader(HEADER_LAST_MODIFIED, lastModified);
			response.setHeader(HEADER_CACHE_CONTROL, "max-age=".concat(Long.toString(getExpiringTime())));
			
			// A matching If-None-Match gives 304 only when no Range is asked for; with a Range the
			// request goes on to range handling.
			if(null != previousETag && previousETag.equals(eTag) && null == range){
				
				response.sendError(304);
				
				return;
			}

			// If-Modified-Since is used only when no If-None-Match came; a client date at or after
			// the truncated lastModified means the file is unchanged.
			if(null == previousETag && 0 < modSince && modSince >= lastModified){
				
				response.sendError(304);
				
				return;
			}
			
			// An If-Unmodified-Since earlier than the file's time means the file changed after
			// that date, so 412 is sent with no body.
			if(null == previousETag && 0 < unmodSince && unmodSince < lastModified){
				
				response.sendError(412);
				
				return;				
			}
		}
		else
		{
			response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
		}
		
		/* Unless weak ranges are allowed, a range request must carry If-Range (HTTP date or entity tag). */
		
		long ifRangeLong = -1L;
		String ifRangeETag = null;
		
		RangeInfo rangeInfo = null;
		
		// Sent on every response that reaches this point, whether or not a range is then served.
		response.setHeader(HEADER_ACCEPT_RANGES, "bytes");
		
		if(true == isAllowingWeakRange() && null != range)
		{
			try
			{
				// A parse failure in either mode answers 416 and stops.
				rangeInfo = RangeInfo.parseRange(range);
			}
			catch(Exception e)
			{
				response.sendError(416);
				return;
			}
		}
		else if(false == isAllowingWeakRange() && null != range)
		{
			try
			{
				// getDateHeader throws IllegalArgumentException when If-Range is not a date, which
				// sends an entity tag into ifRangeETag. An absent header leaves ifRangeLong at -1
				// and ifRangeETag null, so 416 follows.
				ifRangeLong = request.getDateHeader(HEADER_IF_RANGE);
			}
			catch(IllegalArgumentException ill)
			{
				ifRangeETag = request.getHeader(HEADER_IF_RANGE);
			}
			
			if( -1 == ifRangeLong && null == ifRangeETag)
			{
				response.sendError(416);
				return;
			}
			
			else if(-1 < ifRangeLong || null != ifRangeETag)
			{
				try
				{
					rangeInfo = RangeInfo.parseRange(range);
				}
				catch(Exception e)
				{
					response.sendError(416);
					return;
				}
			}
			
			// A validator that does not match drops the range, so the whole file goes out with 200
			// rather than a slice; dates are compared exactly against the truncated lastModified.
			if(-1 < ifRangeLong && null != rangeInfo)
			{
				if(ifRangeLong != lastModified)
				{
					rangeInfo = null;
				}
			}
			else if(null != ifRangeETag && null != rangeInfo)
			{
				if(false == ifRangeETag.equals(eTag))
				{
					rangeInfo = null;
				}
			}
		}

		{
			// Headers shared by full and ranged replies; a null filename falls back to the file's
			// own name.
			Charset encoding = getEncoding(response.getCharacterEncoding());
			filename = getDownloadFilename(request, filename == null? target.getName(): filename, encoding);
			
			response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
			response.setHeader(HEADER_CONTENT_DISPOSITION, getDownloadContentDisposition(contentDisposition, filename));

			response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary");
			
			if(null == rangeInfo)
			{
				response.setHeader(HEADER_CONTENT_LENGTH, BigInteger.valueOf(fileLength).toString());
				
				response.resetBuffer();
				
				// HEAD requests get every header, including Content-Length, but no body and no
				// deletion.
				if(false == request.getMethod().toLowerCase(Locale.ENGLISH).equals("head"))
				{
					FileInputStream in = null;
					
					try
					{
						in = new FileInputStream(target);
						JKIoUtil.copy(in, response.getOutputStream(), getDownloadStreamBufferSize());
					}
					finally
					{
						JKIoUtil.closeIO(in);
					}
					
					// Deletion runs only after the finally above has closed the stream, and only
					// if the copy did not throw; any exception from delete is ignored.
					try
					{
						if(true == isRemoveAfterDownloading())
						{
							target.delete();
						}
					}
					catch(Exception e){}
				}
			}
			else
			{
				long start = rangeInfo.getStart();
				
				// A negative start counts back from the end. For a 1000-byte file, -200 gives
				// start 800, end 999, size 200, and -5000 gives the whole file.
				if(start < 0)
				{
					start = Math.max(0L, fileLength + start);
				}
				
				long end;
				if(rangeInfo.hasEnd())
				{
					// The end is clamped to the last byte: for a 1000-byte file, bytes=900-1500
					// gives end 999 and size 100, and an open range such as bytes=900- also ends
					// at 999.
					end = rangeInfo.getEnd() < fileLength ? rangeInfo.getEnd() : fileLength - 1;
				}
				else
				{
					end = fileLength - 1;
				}
					
				long size = end - start + 1;
				
				// A start at or past the length cannot be served, so bytes=1000- on a 1000-byte
				// file gives 416; this check reads the length from the file again rather than
				// using fileLength.
				if(start >= target.length())
				{
					response.sendError(416);
					return;
				}
			
				response.setStatus(206);
				response.setHeader(HEADER_CONTENT_LENGTH, BigInteger.valueOf(size).toString());
				// For the 900-999 example this sends "bytes 900-999/1000" together with
				// Content-Length 100.
				response.setHeader(HEADER_CONTENT_RANGE, String.format("bytes %1$d-%2$d/%3$d", start, end, target.length()));
				
				response.resetBuffer();
				
				if(false == request.getMethod().toLowerCase(Locale.ENGLISH).equals("head"))
				{
					FileInputStream in = null;
					
					try
					{
						in = new FileInputStream(target);
						
						// Copies size bytes, starting at offset start, from the newly opened
						// stream.
						JKIoUtil.copy(in, start, size, response.getOutputStream(), getDownloadStreamBufferSize());
					}
					finally
					{
					
						JKIoUtil.closeIO(in);
					}
				}
			}
		}
	}
	
}
