/*
 * Wraps a multipart request in a Spring MultipartHttpServletRequest backed by a
 * MultipartCollection of form and file items. resolveMultipart returns a request that is already
 * wrapped, or reuses a collection left in the result attribute by an earlier step, and otherwise
 * parses the parts one by one with MultipartFormDataParser using the resolver's Environment.
 * setServletContext builds that Environment from the container temp directory only if none was
 * set, so an injected one takes precedence. cleanupMultipart removes the temp files and empties
 * the collection.
 */
package brabevio.support.spring;

import brabevio.engine.Environment;
import brabevio.engine.FileItem;
import brabevio.engine.MultipartCollection;
import brabevio.engine.MultipartFileItem;
import brabevio.engine.MultipartFormDataParser;
import brabevio.engine.MultipartFormItem;
import brabevio.engine.MultipartItem;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.ServletContextAware;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.util.WebUtils;

public class JKMultipartResolver implements MultipartResolver, ServletContextAware
{
	public JKMultipartResolver()
	{

	}

	public JKMultipartResolver(ServletContext servletContext) 
	{
		this.setServletContext(servletContext);
	}

	@Override
	public void setServletContext(ServletContext servletContext)
	{
		// A default is built only when no Environment was injected, so a preset Environment keeps
		// its own temp repository.
		if (null == this.getEnvironment())
		{
			Environment env = new Environment();
			env.setTempRepository(WebUtils.getTempDir(servletContext).getPath());
			this.setEnvironment(env);
		}
	}

	private Environment environment;
	
	public Environment getEnvironment()
	{
		return environment;
	}
	
	public void setEnvironment(Environment environment)
	{
		this.environment = environment;
	}
	
	@Override
	public void cleanupMultipart(MultipartHttpServletRequest request)
	{
		// Expects the request to come from this resolver or the upload filter, since both wrap
		// requests in JKMultipartHttpServletRequest.
		JKMultipartHttpServletRequest multipartRequest = (JKMultipartHttpServletRequest)request;
		MultipartCollection collection = multipartRequest.getMultipartCollection();
		// Temp files are deleted before clear() while the collection still holds the items that
		// reference them.
		collection.deleteTempFiles();
		collection.clear();
	}

	@Override
	public boolean isMultipart(HttpServletRequest request) 
	{
		return MultipartFormDataParser.isMultipartFromData(request);
	}

	@Override
	public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) throws MultipartException 
	{
		FileItem file								= null;
		Environment env								= null;
		MultipartItem item							= null;
		MultipartFormDataParser parser				= null;
		MultipartCollection collection				= null;
		
		try
		{
			// An already-resolved request is returned unchanged, so a body that has already been
			// read is not parsed again.
			if (request instanceof JKMultipartHttpServletRequest)
			{
				return (JKMultipartHttpServletRequest)request;
			}
			else
			{
				// A collection stored earlier under this attribute is wrapped as is, with no
				// parsing.
				collection = (MultipartCollection)request.getAttribute("DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT");
				if (collection != null)
				{
					return new JKMultipartHttpServletRequest(request, collection);
				}
			}
			
			env = this.getEnvironment();
			collection = new MultipartCollection();
			parser = new MultipartFormDataParser(env, request);
			// parseNextItem yields null after the last part, which ends the loop.
			while((item = parser.parseNextItem()) != null)
			{
				// Parts without a field name are dropped.
				if (item.getFieldName() == null)
				{
					continue;
				}

				switch(item.getItemType())
				{
					case Form:
						collection.addItem(new MultipartFormItem(item));
						break;
					case File:
						file = new MultipartFileItem(env, item);
						// In compact mode, a file that fails isEligibleFile has its temp file
						// removed at once, and continue skips adding it.
						if (env.isCompact())
						{
							if (file.isEligibleFile() == false)
							{
								file.deleteTempFile();
								continue;
							}
						}
						collection.addItem(file);
						break;
				}
			}
			
			return new JKMultipartHttpServletRequest(request, collection);
		}
		catch (Exception e)
		{
			// The temp files of the parts parsed before the failure are not handed out.
			if (collection != null)
			{
				collection.deleteTempFiles();
			}
			throw new MultipartException("Could not parse multipart request.", e);
		}
		finally
		{
			// The parser is closed on every path that created it, including failures; the early
			// returns leave it null.
			if (parser != null)
			{
				parser.close();
			}
		}
	}
}
