/*
 * Adapts a parsed MultipartCollection to Spring's multipart request so that controllers receive
 * both file items and form fields. The two-argument constructor builds the file map once by
 * wrapping each FileItem in DEXTUploadNJMultipartFile. The parameter methods look up form items in
 * the collection first and fall back to the wrapped servlet request. getParameterMap is assembled
 * from the overridden getParameterNames and getParameterValues. Content-type lookups prefer a
 * non-empty file item over a form item.
 */
package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.AbstractMultipartHttpServletRequest;

public class DEXTUploadNJMultipartHttpServletRequest 
	extends AbstractMultipartHttpServletRequest {

	private MultipartCollection multiparts;
	
	public DEXTUploadNJMultipartHttpServletRequest(HttpServletRequest request, 
			MultipartCollection multiparts) {
		super(request);
		this.multiparts = multiparts;
		// Must run after the field is set, because initFileMap reads this.multiparts rather than its
		// argument. The file map is built once, so items added to the collection later are not
		// seen.
		super.setMultipartFiles(initFileMap(this.multiparts));
	}

	/**
	 * Leaves the collection null, so getMultipartCollection returns null and the methods that read
	 * the collection need the other constructor.
	 */
	public DEXTUploadNJMultipartHttpServletRequest(HttpServletRequest request) {
		super(request);
	}
	
	public MultipartCollection getMultipartCollection() {
		return multiparts;
	}
	
	 private MultiValueMap<String, MultipartFile> initFileMap(
			 MultipartCollection multiparts) {
		 MultiValueMap<String, MultipartFile> fileMap = 
				 new LinkedMultiValueMap<String, MultipartFile>();

		// Entries are added field by field in the collection's order, and LinkedMultiValueMap
		// keeps that order; empty file items are included as well.
		for (String fieldName : this.multiparts.getFileGroupNames()) {
    		
			for (FileItem fileItem : this.multiparts.getFileItems(fieldName)) {
    			fileMap.add(fieldName, new DEXTUploadNJMultipartFile(fileItem));
			}
		}
		
		return fileMap;
	}
	
	    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		// A set merges names found both in the servlet parameters and in the form items, so each
		// name is listed once, but the original order is lost.
		Set<String> paramNames = new HashSet<String>();		
		Enumeration<String> paramEnum = super.getParameterNames();
		
		while (paramEnum.hasMoreElements()) {
			paramNames.add(paramEnum.nextElement());
		}
		for (String formName : this.multiparts.getFormGroupNames()) {
			paramNames.add(formName);
		}
		return Collections.enumeration(paramNames);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String getParameter(String name) {
		FormItem formItem = this.multiparts.getFormItem(name);
		// A form item shadows a servlet parameter of the same name, such as a query-string value.
		if (formItem != null) {
			return formItem.getValue();
		}
		 
		return super.getParameter(name);
	}
    
	/**
	* {@inheritDoc}
	*/
	@Override
	public String[] getParameterValues(String name) {
		ArrayList<FormItem> formItems = this.multiparts.getFormItems(name);		
		// For two form items named "tag" with values "a" and "b", this returns {"a", "b"}; servlet
		// values for "tag" are then ignored rather than appended.
		if (formItems.size() > 0) {
			String[] values = new String[formItems.size()];
			for (int i = 0; i < formItems.size(); ++i) {
				values[i] = formItems.get(i).getValue();
			}
			
			return values;
		}
		
		return super.getParameterValues(name);
	}
	
	
	/** 
     * {@inheritDoc}
     */
	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> params = new HashMap<String, String[]>();
		
		// Going through the overridden methods puts form items into the map, with the same
		// precedence rules as single lookups.
		Enumeration<String> names = getParameterNames();
		String name = null;
		while (names.hasMoreElements()) {
			name = names.nextElement();
			params.put(name, getParameterValues(name));
		}
		return Collections.unmodifiableMap(params);
	}
    
	@Override
	public HttpHeaders getMultipartHeaders(String paramOrFileName) {
		String contentType = getMultipartContentType(paramOrFileName);
		// Only a Content-Type header is ever produced, and null is returned when no type is known.
		if (null != contentType) {
			HttpHeaders headers = new HttpHeaders();
			headers.add("Content-Type", contentType);
			return headers;
		}
		return null;
	}
	
	@Override
	public String getMultipartContentType(String paramOrFileName) {
		FileItem item = this.multiparts.getFileItem(paramOrFileName);
		// An empty file item is skipped, so the lookup falls through to a form item of the same
		// name.
		if (null != item && !item.isEmpty()) {
			return item.getContentType();
		}
		
		FormItem form = this.multiparts.getFormItem(paramOrFileName);
		if (null != form) {
			return form.getFieldHeader("Content-Type");
		}
		
		return null;
	}
}
