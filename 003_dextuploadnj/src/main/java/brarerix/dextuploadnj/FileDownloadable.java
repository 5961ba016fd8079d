/*
 * Defines the two ways a download is sent into a servlet response, from an open InputStream or
 * from a File; FileDownloadImpl handles ranges and caching only for the File form.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileDownloadable {
	void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String downloadFilename, String mime, FileResponseContentDisposition contentDisposition) throws IOException;
	void download(HttpServletRequest request, HttpServletResponse response, File target, String downloadFilename, String mime, FileResponseContentDisposition contentDisposition) throws IOException;
}
