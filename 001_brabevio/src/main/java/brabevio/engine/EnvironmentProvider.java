/*
 * Key source from which Environment settings are looked up.
 */
package brabevio.engine;

import java.util.Enumeration;

public interface EnvironmentProvider {
  Enumeration<Object> keys();
  boolean matchKey(String key, EnvironmentProviderKey findKey);
  Object getValue(String key);
}
