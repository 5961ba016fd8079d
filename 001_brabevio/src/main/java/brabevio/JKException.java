/*
 * An unchecked exception whose getMessage puts the product name, version, local host name and IP,
 * and the license result before the plain message. Subclasses can still reach the plain message
 * through getNotDecoratedMessage. The host data is looked up once, when the class loads.
 */
package brabevio;

import brabevio.license.JKLicenseInformation;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Common exception
 */
public class JKException extends RuntimeException {
	
	/** serialVersionUID */
	private static final long serialVersionUID = 9100040503684179753L;
	
	/** Current host's name */
    protected static String hostName;
    /** Current host's IP */
    protected static String ip;
    static {
    	InetAddress inet = null;
    	try {
    		// Every instance reports this same host. If the lookup fails, fixed fallback text is
    		// stored instead of an exception being thrown.
    		inet = InetAddress.getLocalHost();
			hostName = inet.getHostName().toUpperCase();
			ip = inet.getHostAddress();
		} catch (UnknownHostException e) {
			hostName = "The local host name could not be resolved into an address.";
			ip = "Unknown";
		}    	
    }
    /**
     * Build exception instance
     */
	public JKException() {
		super();
	}
	/**
     * Build exception instance
     */
	public JKException(String message) {
		super(message);
	}
	/**
     * Build exception instance
     */
	public JKException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
     * Build exception instance
     */
	public JKException(Throwable cause) {
		super(cause);
	}
	
	@Override
	public String getMessage() {
		String ls = System.getProperty("line.separator");
		
		// %2$s puts the line separator after each field. A null plain message is printed as
		// "null".
		return String.format(
				  
				  //KEYVALUE
				  "PRODUCT = %1$s%2$s"
				+ "VERSION = %3$s%2$s"
				+ "TARGET HOST = %4$s[%5$s]%2$s"
				+ "CURRENT AUTHENTICATION = %6$s%2$s"
				+ "%7$s",
				
				//ARGUMENTS
				Definition.PRODUCT_NAME,
				ls,
				Definition.PRODUCT_VERSION,
				hostName,
				ip,
				JKLicenseInformation.getResult(),
				getNotDecoratedMessage()
				);
	}
	
	/**
	 * this message is not decorated by {@code JKException}.
	 * @return
	 */
	protected String getNotDecoratedMessage() {
		// Returns the constructor's message, or the cause's toString when only a cause was given,
		// without the decoration.
		return super.getMessage();
	}
	
}
