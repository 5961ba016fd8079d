/*
 * Callback that receives an Environment to fill or adjust its settings.
 */
package brarerix.dextuploadnj;

public interface EnvironmentInitializer {
	void initialize(Environment env);
}
