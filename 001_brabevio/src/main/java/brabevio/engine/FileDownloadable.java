/*
 * Contract for sending a download to a servlet response from either an open stream or a file on
 * disk, with the filename, MIME type and Content-Disposition style chosen by the caller.
 */
package brabevio.engine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileDownloadable {

	public void download(HttpServletRequest request, HttpServletResponse response,
			InputStream target, String filename, String mime, 
				FileResponseContentDisposition contentDisposition) throws IOException;
		
	public void download(HttpServletRequest request, HttpServletResponse response,
			File target, String filename, String mime, 
				FileResponseContentDisposition contentDisposition) throws IOException;
}
