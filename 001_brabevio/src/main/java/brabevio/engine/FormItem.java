/*
 * Field item that exposes a single string value.
 */
package brabevio.engine;

public interface FormItem extends FieldItem{
	
	public String getValue();
}
