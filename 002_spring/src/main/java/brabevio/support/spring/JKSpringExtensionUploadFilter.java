/*
 * Runs the shared upload processing, and if that left a MultipartCollection in the result
 * attribute, sends the rest of the chain a JKMultipartHttpServletRequest over it. When process
 * returns false, the chain is not called.
 */
package brabevio.support.spring;

import brabevio.engine.MultipartCollection;
import brabevio.support.common.JKExtensionUploadFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class JKSpringExtensionUploadFilter extends JKExtensionUploadFilter
{
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		Object attr;
		MultipartCollection collection;
		
		if (this.process(req, res) == true)
		{
			attr = req.getAttribute("DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT");
			if (attr != null)
			{
				collection = (MultipartCollection)attr;
				// Removing the attribute leaves the wrapper, which this filter cleans up, as the
				// only path to the collection.
				req.removeAttribute("DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT");
				
				req = new JKMultipartHttpServletRequest((HttpServletRequest)req, collection);
				try
				{
					chain.doFilter(req, res);
				}
				finally
				{
					// Cleanup happens after the chain returns or throws, so downstream handlers can
					// still read the temp files.
					collection.deleteTempFiles();
					// Emptied after its temp files are deleted.
					collection.clear();
				}
			}
			else
			{
				// No upload result, so the request continues unwrapped.
				chain.doFilter(req, res);
			}
		}
	}
}
