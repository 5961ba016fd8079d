package brabevio.engine;

import brabevio.support.common.ExtensionStatus;

/**
 * Provides a common interface for parsing HTTP Requests.
 * 
 */
public interface RequestParser {
    /**
     * Parse the current position and create the next item.
     * 
     * @return An MultipartItem object which represents current Item. This value can
     *         be null.
     * @throws JKException if parsing some error was occurred.
     */
    MultipartItem parseNextItem();

    /**
     * Parse the current position and create the next item.
     * 
     * @param action is a {@link ExtensionStatus} constant to handle large files.
     *               This parameter can be null.
     * @return An MultipartItem object which represents current Item. This value can
     *         be null.
     * @throws JKException if parsing some error was occurred.
     */
    MultipartItem parseNextItem(ExtensionStatus action);

    /**
     * Flush remaining data of the request.
     */
    void flush();
}
