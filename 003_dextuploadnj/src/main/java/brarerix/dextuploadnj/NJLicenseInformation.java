package brarerix.dextuploadnj;

/**
 * The authentication information for the license.
 */
public final class NJLicenseInformation {

    /**
     * All license state is static and shared by every caller in this class loader. The
     * synchronized accessors lock on the class object, so values set through them are seen by
     * readers that also go through them.
     */
    private static AuthenticationResult  result = AuthenticationResult.NotYet;
    private static AuthenticationType    type = AuthenticationType.Unknown;
    /**
     * The path starts as a readable message rather than null, so code that reports it before any
     * license is loaded still has text to show.
     */
    private static String                licensePath = "The license path(licenseFilePath, xmlFilePath or authKey) is not set.";
    private static DomainLicense         domainLicense = null;
    private static CombinationLicense    x5combLicense = null;



    /**
     * Gets the result the authentication result (Succeeded or Failed or Not yet).
     *
     * @return      the result the authentication result (Succeeded or Failed or Not yet).
     * @see         brarerix.dextuploadnj.AuthenticationResult
     */
    public synchronized static AuthenticationResult getResult () {

        return result;
    }



    /**
     * Sets the result the authentication result (Succeeded or Failed or Not yet).
     *
     * @param _result the new result.
     */
    synchronized static void setResult (AuthenticationResult _result) {

        // The setters are package-private, so only classes in this package change the license
        // state, and outside code can only read it.
        result = _result;
    }



    /**
     * Gets the type the authentication type (Domain or Combination or Unknown).
     *
     * @return      the type the authentication type (Domain or Combination or Unknown).
     * @see         brarerix.dextuploadnj.AuthenticationType
     */
    public synchronized static AuthenticationType getType () {

        return type;
    }



    /**
     * Sets the type the authentication type (Domain or Combination or Unknown).
     *
     * @param _type the new type.
     */
    synchronized static void setType (AuthenticationType _type) {

        type = _type;
    }



    /**
     * Gets the path the authentication license path.
     *
     * @return      the path the authentication license path.
     */
    public synchronized static String getLicensePath () {

        return licensePath;
    }



    /**
     * Sets the path the authentication license (It can be file path, xml file path, authKey).
     *
     * @param path the new path (It can be file path, xml file path, authKey).
     */
    synchronized static void setLicensePath (String path) {

        licensePath = path;
    }



    /**
     * Gets the domain license.
     *
     * @return      the domain license.
     * @see DomainLicense
     */
    synchronized static DomainLicense getDomainLicense () {

        return domainLicense;
    }



    /**
     * Sets the domain license.
     *
     * @param _domainLicense the new domain license.
     */
    synchronized static void setDomainLicense (DomainLicense _domainLicense) {

        domainLicense = _domainLicense;
    }



    /**
     * Gets the X5 combination license.
     *
     * @return      the X5 combination license.
     * @see CombinationLicense
     */
    static CombinationLicense getX5CombinationLicense () {

        return x5combLicense;
    }



    /**
     * Sets the X5 combination license.
     *
     * @param _x5combLicense the new X5 combination license.
     */
    synchronized static void setX5CombinationLicense (CombinationLicense _x5combLicense) {

        x5combLicense = _x5combLicense;
    }
}
