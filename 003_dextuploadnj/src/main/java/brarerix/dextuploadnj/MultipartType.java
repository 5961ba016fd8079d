package brarerix.dextuploadnj;

/**
 * This is type of the MultipartItem.
 */
public enum MultipartType {
	/**
	 * If item is a general form.
	 */
	Form,
	/**
	 * If item is a file form.
	 */
	File
}
