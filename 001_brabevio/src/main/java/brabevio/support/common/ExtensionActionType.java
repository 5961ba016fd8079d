package brabevio.support.common;

/**
 * The extension action type
 */
public enum ExtensionActionType {
    /**
     * The NOT EXTENSION
     */
    NotExtension,
    /**
     * The PREPARING the attaching
     */
    Preparing,
    /**
     * The attaching the file
     */
    Attaching,
    /**
     * The DONE
     */
    Done;
}
