package brabevio.engine;

/**
 * This is type of the MultiPartItem.
 * 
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
