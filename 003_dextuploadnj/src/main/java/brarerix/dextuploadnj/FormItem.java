package brarerix.dextuploadnj;

/**
 * A non-file form field whose content is read through getValue.
 */
public interface FormItem extends FieldItem {
	/**
	 * Gets the value of this form field item.
	 * @return The value.
	 */
	public String getValue();
}
