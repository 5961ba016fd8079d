package brabevio.engine;

/**
 * This is the implementation class for request's item which content-type ==
 * "multipart/form-data".
 * 
 */
public class MultipartFormItem implements FormItem {
    /**
     * Read-only view with no setters. Every getter delegates to this item, which is held by
     * reference, so later changes to it show through.
     */
    private MultipartItem item;

    /**
     * 
     * Create a new instance of MultipartFormItem with a given
     * {@link MultipartItem}.
     * 
     * @param item is a {@link MultipartItem} object which has a {@link FieldItem}
     *             contract.
     */
    public MultipartFormItem(MultipartItem item) {
        this.item = item;
    }

    /**
     * Returns the name of a form field contained within the current item.
     * 
     * @return A {@code String} type field name of the form.
     */
    @Override
    public String getFieldName() {
        return item.getFieldName();
    }

    /**
     * Returns a type of the current field. The returning value is depending on the
     * implementation.
     * 
     * @return The type of the current field. The meaning of the value is depending
     *         on the implementation.
     */
    @Override
    public MultipartType getItemType() {
        return item.getItemType();
    }

    /**
     * Returns the value of the current field excluding file type.
     * 
     * @return A full string of the field value.
     */
    @Override
    public String getValue() {
        // For a file item this is an empty string, because the parser only sets values for form
        // fields.
        return item.getValue();
    }

    /**
     * Returns the field header value.
     * 
     * @param name is a field header name.
     * @return a field header value with given name.
     */
    @Override
    public String getFieldHeader(String name) {
        return item.getFieldHeader(name);
    }

    /**
     * Returns the character set of the current field, if it exists.
     * 
     * @return A charset encoding name.
     */
    @Override
    public String getCharset() {
        return item.getCharset();
    }

    /**
     * Summarize the result of the current item.
     * 
     * @return A {@code String} object of the summary data.
     */
    @Override
    public String summary() {
        return item.summary();
    }
}
