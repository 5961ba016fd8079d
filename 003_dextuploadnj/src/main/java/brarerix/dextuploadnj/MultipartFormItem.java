package brarerix.dextuploadnj;

/**
 * This is the implementation class for request's form item which content-type ==
 * "multipart/form-data".
 */
public class MultipartFormItem implements FormItem {
	/**
	 * Read-only view with no setters. Every getter delegates to this item, which is held by
	 * reference, so later changes to it show through.
	 */
	private MultipartItem item;

	/**
	 * Create a new instance of MultipartFormItem with a given {@link MultipartItem}.
	 * @param item is a {@link MultipartItem} object which has a {@link FieldItem} contract.
	 */
	public MultipartFormItem(MultipartItem item) {
		this.item = item;
	}

	@Override
	public String getFieldName() {
		return item.getFieldName();
	}

	@Override
	public MultipartType getItemType() {
		return item.getItemType();
	}

	@Override
	public String getValue() {
		return item.getValue();
	}

	@Override
	public String getFieldHeader(String name) {
		return item.getFieldHeader(name);
	}

	@Override
	public String getCharset() {
		return item.getCharset();
	}

	@Override
	public String summary() {
		return item.summary();
	}
}
