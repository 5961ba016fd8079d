/*
 * Describes one form field by its name, type, headers and charset.
 */
package brabevio.engine;

public interface FieldItem {
  String getFieldName();
  MultipartType getItemType();
  String getFieldHeader(String key);
  String getCharset();
  String summary();
}
