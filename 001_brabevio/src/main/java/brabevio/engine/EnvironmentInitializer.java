/*
 * Callback that receives an Environment to set it up.
 */
package brabevio.engine;

public interface EnvironmentInitializer {
  void initialize(Environment env);
}
