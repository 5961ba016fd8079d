package brarerix.dextuploadnj;

import java.util.HashMap;

/**
 * This is the implementation class for request's item which content-type ==
 * "multipart/form-data".
 */
public class MultipartItem implements FieldItem {
	private String fieldName = null;
	private MultipartType itemType;

	/**
	 * Set by the parser from the filter chain once the boundary is found. It is the byte count
	 * kept on disk, or 0 when a filter dropped the file.
	 */
	private long fileSize;
	/**
	 * Every byte received for the part, whether or not the filters kept it.
	 */
	private long originalFileSize;
	private String filename;
	private String contentType;
	private String tempFilePath;

	/**
	 * A buffer rather than a String because setValue appends.
	 */
	private StringBuffer value;
	private String charset;

	private boolean filtered;

	/**
	 * Keys are case-sensitive, and a repeated header name keeps the last value.
	 */
	private HashMap<String, String> headerMap = new HashMap<String, String>();

	/**
	 * Create a new instance of MultipartItem.
	 */
	public MultipartItem() {
		// value starts empty, so getValue never returns null, even for file items.
		this.value = new StringBuffer();
		this.filtered = false;
	}

	/**
	 * Returns the name of a form field contained within the current item.
	 * @return A {@code String} type field name of the form.
	 */
	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * Set the name of a form field contained within the current item.
	 * @param fieldName is a {@code String} type field name of the form.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Returns a type of the current field.
	 * @return The type of the current field.
	 */
	@Override
	public MultipartType getItemType() {
		return this.itemType;
	}

	/**
	 * Sets the type of the current field.
	 * @param itemType is the type of the current field.
	 */
	public void setItemType(MultipartType itemType) {
		this.itemType = itemType;
	}

	/**
	 * Returns the field header value.
	 * @param name is a field header name.
	 * @return a field header value with given name.
	 */
	@Override
	public String getFieldHeader(String name) {
		if (headerMap.containsKey(name)) {
			return headerMap.get(name);
		} else {
			return null;
		}
	}

	/**
	 * Sets the field header value.
	 * @param name  is a field header name.
	 * @param value is a field header value.
	 * @throws DEXTUploadNJException if the name or the value is null.
	 */
	public void setFieldHeader(String name, String value) {
		// Rejecting nulls keeps headerMap free of null values, so a null from getFieldHeader
		// always means the name is absent.
		if (name == null || value == null) {
			throw new DEXTUploadNJException("[DEXTNJ: MultipartItem.setFieldHeader] Field header's name or value is null.");
		}

		headerMap.put(name, value);
	}

	/**
	 * Returns the character set of the current field, if it exists.
	 * @return A charset encoding name.
	 */
	@Override
	public String getCharset() {
		return charset;
	}

	/**
	 * Sets the character set of the current field.
	 * @param charset is the charset encoding name which is used at the current field.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Returns the value of the current field excluding file type.
	 * @return A full string of the field value.
	 */
	public String getValue() {
		return value.toString();
	}

	/**
	 * Sets the value of the current field excluding file type.
	 * @param chunk is a string chunk of the field value. The string chunk is appended with
	 *              previous value.
	 */
	public void setValue(String chunk) {
		// Appends rather than replaces: calls with 'ab' and then 'cd' give 'abcd'.
		value.append(chunk);
	}

	/**
	 * Gets the size of the file kept for the current field.
	 * @return The current field's file size.
	 */
	public long getFileSize() {
		return this.fileSize;
	}

	/**
	 * Sets the size of the file kept for the current field.
	 * @param fileSize is the current field's file size.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Gets the original size of the current field.
	 * @return The current field's original file size.
	 */
	public long getOriginalFileSize() {
		return this.originalFileSize;
	}

	/**
	 * Sets the original size of a file uploaded from a client.
	 * @param originalFileSize is an original file size uploaded from a client.
	 */
	public void setOriginalFileSize(long originalFileSize) {
		this.originalFileSize = originalFileSize;
	}

	/**
	 * Gets a filename of the current field, without any path information.
	 * @return A filename of the form's field.
	 */
	public String getFilename() {
		return this.filename;
	}

	/**
	 * Sets a filename of the current field, without any path information.
	 * @param filename is a filename of the current form's field.
	 */
	public void setFilename(String filename) {
		// Passed through NJIoUtil.getFilename here as well, so every stored name goes through it
		// whatever the caller did.
		this.filename = NJIoUtil.getFilename(filename);
	}

	/**
	 * Returns a content-type of the current field, if it exists.
	 * @return A string of the content-type.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets a content-type of the current field, if it exists.
	 * @param contentType is the type of the current field.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns path to a temporary file of the uploaded file.
	 * @return The full path of the temporary file.
	 */
	public String getTempFilePath() {
		return tempFilePath;
	}

	/**
	 * Sets path to a temporary file of the uploaded file.
	 * @param tempFilePath is full path of the temporary file.
	 */
	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

	/**
	 * Summarize the result of the current item.
	 * @return A {@code String} object of the summary data.
	 */
	@Override
	public String summary() {
		if (itemType == MultipartType.Form) {
			String tempValue = value.toString();

			// A value of 15 or more characters is shortened to its first and last five, so
			// 'abcdefghijklmnopqrst' shows as 'abcde ... pqrst'.
			if (value.length() >= 15) {
				tempValue = value.substring(0, 5)
						+ " ... "
						+ value.substring(value.length() - 5, value.length());
			}

			return String.format("name=%s type=%s size=%s content=[%s]",
					getFieldName(), getItemType(), value.length(), tempValue);
		} else {
			// Any item not marked Form, including one with no type set, is summarised as a file.
			return String.format("name=%s type=%s filename=%s mime=%s osize=%s fsize=%s path=[%s]",
					getFieldName(), getItemType(), getFilename(), getContentType(), getOriginalFileSize(), getFileSize(),
					getTempFilePath());
		}
	}

	/**
	 * Gets the result of filter operation.
	 * @return {@code true} if a filter refused the current item.
	 */
	public boolean isFiltered() {
		return filtered;
	}

	/**
	 * Sets the result of filter operation.
	 * @param filtered is result of filter operation.
	 */
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}
}
