package brarerix.dextuploadnj;

/**
 * A form field item of a multipart request.
 *
 */
public interface FieldItem {
	/**
	  * Gets the field name of this form field item.
	 * @return The field name
	 */
	public String getFieldName();

	/**
	 * Gets the item type of this form field item.
	 * @return The form data item type.
	 */
	public MultipartType getItemType();

	/**
	 * Gets the value of the field header by the given field name.
	 * @param headerName
	 * @return The value of the field header.
	 */
	public String getFieldHeader(String headerName);
	
	/**
	 * Gets the character set for this form field item.
	 * @return The character set.
	 */
	public String getCharset();
	
	/**
	 * Gets a summary of this form field item.
	 * @return The summary text.
	 */
	public String summary();
	
}
