/*
 * Spring view that streams a caller-supplied InputStream to the response through FileDownloadImpl,
 * using the filename, MIME type, content disposition and buffer size kept in the
 * JKAbstractDownloadableView base. Every shorter constructor chains to the six-argument one, which
 * fills in the defaults: application/octet-stream, AttachmentWithName,
 * Definition.DEFAULT_STREAM_BUFFER_SIZE and no auto-closing. doRenderImpl checks the stream and
 * filename only at render time, so setters can supply them after construction. The auto-closing
 * getter and setter pass straight through to the downloader.
 */
package brabevio.support.spring;

import brabevio.Definition;
import brabevio.JKException;
import brabevio.JKStringUtil;
import brabevio.engine.FileDownloadImpl;
import brabevio.engine.FileResponseContentDisposition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.util.Map;

public class JKStreamDownloadView extends JKAbstractDownloadableView
{
	private InputStream inputStream;
	/**
	 * Each view gets its own downloader, created in the constructor, which holds the auto-closing
	 * flag.
	 */
	protected FileDownloadImpl downloader;
	
	public JKStreamDownloadView(InputStream inputStream, String filename, String mime, FileResponseContentDisposition contentDisposition, int downloadStreamBufferSize, boolean autoClosingStream)
	{
		this.setFilename(filename);
		this.setMime(mime);
		this.setContentDisposition(contentDisposition);
		// With the charset left null, render sets no response encoding unless setCharsetName is
		// called.
		this.setCharsetName(null);
		this.setInputStream(inputStream);
		this.setDownloadStreamBufferSize(downloadStreamBufferSize);
		
		this.downloader = new FileDownloadImpl();
		this.downloader.setAutoClosingStream(autoClosingStream);
	}
	public JKStreamDownloadView(InputStream inputStream, String filename, String mime, boolean inline, int downloadStreamBufferSize, boolean autoClosingStream)
	{
		// inline true maps to Inline and false maps to AttachmentWithName.
		this(inputStream, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, downloadStreamBufferSize, autoClosingStream);
	}
	public JKStreamDownloadView(InputStream inputStream, String filename, String mime, boolean inline, int downloadStreamBufferSize)
	{
		this(inputStream, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, downloadStreamBufferSize, false);
	}
	public JKStreamDownloadView(InputStream inputStream, String filename, String mime, boolean inline)
	{
		this(inputStream, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName, Definition.DEFAULT_STREAM_BUFFER_SIZE, false);
	}
	public JKStreamDownloadView(InputStream inputStream, String filename, String mime)
	{
		this(inputStream, filename, mime, FileResponseContentDisposition.AttachmentWithName, Definition.DEFAULT_STREAM_BUFFER_SIZE, false);
	}
	public JKStreamDownloadView(InputStream inputStream, String filename)
	{
		this(inputStream, filename, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName, Definition.DEFAULT_STREAM_BUFFER_SIZE, false);
	}
	public JKStreamDownloadView(InputStream inputStream)
	{
		// The filename stays null, so rendering fails unless setFilename is called first.
		this(inputStream, null, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName, Definition.DEFAULT_STREAM_BUFFER_SIZE, false);
	}
	public JKStreamDownloadView()
	{
		// Both the stream and the filename must be set through setters before rendering.
		this(null, null, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName, Definition.DEFAULT_STREAM_BUFFER_SIZE, false);
	}

	@Override
	protected void doRenderImpl(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Checked here rather than in the constructors, so the setters can still fill in values
		// after construction.
		if (null == this.inputStream)
		{
			throw new JKException("[JK] InputStream object is NULL.");
		}
		
		if (JKStringUtil.isNullOrEmpty(this.getFilename()))
		{
			throw new JKException("[JK] File name is necessary to download.");
		}
		
		// A null or empty MIME type falls back to application/octet-stream; for example, a MIME
		// type of "" is sent as application/octet-stream.
		if (JKStringUtil.isNullOrEmpty(this.getMime()))
		{
			this.setMime("application/octet-stream");
		}
		
		if (null != this.getCharsetName())
		{
			response.setCharacterEncoding(this.getCharsetName());
		}

		// The buffer size is copied at render time, so setDownloadStreamBufferSize calls made
		// after construction still take effect.
		this.downloader.setDownloadStreamBufferSize(this.getDownloadStreamBufferSize());
		this.downloader.download(request, response, this.inputStream, this.getFilename(), this.getMime(), this.getContentDisposition());
	}
	
	public InputStream getInputStream()
	{
		return this.inputStream;
	}
	
	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}
	
	public boolean isAutoClosingStream()
	{
		// Reads the flag held by the downloader; the view keeps no copy of it.
		return this.downloader.isAutoClosingStream();
	}
	
	public void setAutoClosingStream(boolean autoClosingStream)
	{
		this.downloader.setAutoClosingStream(autoClosingStream);
	}
}
