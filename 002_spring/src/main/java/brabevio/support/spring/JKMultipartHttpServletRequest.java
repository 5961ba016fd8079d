/*
 * Presents a parsed MultipartCollection to Spring as a multipart request. The main constructor
 * wraps each file item in JKMultipartFile and registers the files with the superclass, grouped by
 * name. The parameter methods look at the collection's form items first and fall back to the
 * wrapped request. getParameterMap is built from getParameterNames and getParameterValues, so it
 * follows the same precedence. The single-argument constructor leaves the collection null.
 */
package brabevio.support.spring;

import brabevio.engine.FileItem;
import brabevio.engine.FormItem;
import brabevio.engine.MultipartCollection;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.AbstractMultipartHttpServletRequest;

/**
 * HttpServletRequest extentions with multipart options.
 */
public class JKMultipartHttpServletRequest extends AbstractMultipartHttpServletRequest {

	private MultipartCollection multiparts;

	/**
	 * A constructor.
	 */
	public JKMultipartHttpServletRequest(HttpServletRequest request, MultipartCollection collection) {
		
		super(request);
		
		this.multiparts = collection;
		
		// initFileMap reads the multiparts field rather than its parameter, so the field must be
		// assigned before this call.
		super.setMultipartFiles(this.initFileMap(multiparts));		
	}
	
	/**
	 * A constructor without a MultipartCollection object.
	 */
	public JKMultipartHttpServletRequest(HttpServletRequest request) {
		
		super(request);
		
	}

	/** Returns a request-scope MutipartCollection object. */
	public MultipartCollection getMultipartCollection() {
		return multiparts;
	}
	
	private MultiValueMap<String, MultipartFile> initFileMap(MultipartCollection collection) {
		
		// A LinkedMultiValueMap keeps insertion order, so several files under one field name stay
		// a list in collection order.
		LinkedMultiValueMap<String, MultipartFile> mfiles = new LinkedMultiValueMap<>();		
		String key = null;
		
		for (Iterator<String> keys = multiparts.getFileGroupNames().iterator(); keys.hasNext();) {
			
			key = keys.next();
			
			for (FileItem item : multiparts.getFileItems(key)) {
			
				mfiles.add(
					key
					, new JKMultipartFile(item)
				);
			
			}			
		}
		
		return mfiles;
		
	}
	
	/** 
	 * The overrided method for POST form values.
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		
		// The HashSet makes a name found in both the request and the form appear once, and it
		// leaves the enumeration order undefined.
		Set<String> paramNames = new HashSet<>(); 
		Enumeration<String> paramEnum = super.getParameterNames();
			
		while (paramEnum.hasMoreElements()) 
			paramNames.add(paramEnum.nextElement());
			
		for (Iterator<String> iterator = this.multiparts.getFormGroupNames().iterator(); iterator.hasNext();) 
			paramNames.add(iterator.next());
			
		return Collections.enumeration(paramNames);
	}

	/** 
	 * The overrided method for POST form values.
	 */
	@Override
	public String getParameter(String name) {
		
		// A form item takes precedence over a container parameter with the same name.
		FormItem item = this.multiparts.getFormItem(name);
		
		if (item != null)
			return item.getValue();
		
		return super.getParameter(name);
	}

	/** 
	 * The overrided method for POST form values.
	 */
	@Override
	public String[] getParameterValues(String name) {	
		
		ArrayList<FormItem> list = this.multiparts.getFormItems(name);
		String[] values;
		
		// For example, two form items named tag with values a and b give {"a", "b"}. The container
		// values are used only when no form item has the name.
		if (list.size() > 0) {
			
			values = new String[list.size()];
			
			for (int i = 0; i< list.size(); i++)
				values[i] = list.get(i).getValue();
			
			return values;
		}
		
		return super.getParameterValues(name);
	}

	/** 
	 * The overrided method for POST form values.
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		
		Map<String, String[]> params = new HashMap<>();
		Enumeration<String> names = this.getParameterNames();		
		String name = null;

		while (names.hasMoreElements()) {
			
			name = names.nextElement();
			// Each name's values come from the overridden getParameterValues, so form values
			// replace container values rather than being merged with them.
			params.put(name, getParameterValues(name));            
        }
		
		// Callers get a read-only map; put throws UnsupportedOperationException.
		return Collections.unmodifiableMap(params);
		
	}	
	
	/**
	 * Returns multipart header information of corresponding name property.
	 * This method can return only the 'content-Type' header for now.
	 */
	public HttpHeaders getMultipartHeaders(String paramOrFileName) {
		
		String contentType = this.getMultipartContentType(paramOrFileName);
		
		if (null != contentType) {
			
			HttpHeaders headers = new HttpHeaders();
			
			headers.add("Content-Type", contentType);
			
			return headers;
		}
		
		return null;
	}
	
	
	/**
	 * Returns content type of corresponding name property.
	 */
	public String getMultipartContentType(String paramOrFileName) {
		
		// An empty file item is skipped, so a form item with the same name is checked next. The
		// method returns null when neither matches.
		FileItem item = this.multiparts.getFileItem(paramOrFileName);
		
		if (null != item && !item.isEmpty())
			return item.getContentType();
		
		FormItem form = this.multiparts.getFormItem(paramOrFileName);
		
		if (null != form)
			return form.getFieldHeader("Content-Type");
				
		return null;		
	}


	
}
