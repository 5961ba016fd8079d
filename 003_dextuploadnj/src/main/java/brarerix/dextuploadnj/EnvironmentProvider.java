/*
 * Source of named settings: enumerate keys, match one to an EnvironmentProviderKey, read its
 * value.
 */
package brarerix.dextuploadnj;

import java.util.Enumeration;

public interface EnvironmentProvider {
	Enumeration<Object> keys();
	boolean matchKey(String providerKey, EnvironmentProviderKey environmentKey);
	Object getValue(String providerKey);
}
