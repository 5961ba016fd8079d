/*
 * Runs license authentication and acts on the result kept in JKLicenseInformation. While that
 * result is NotYet, the constructor picks one source from the environment and authenticates with
 * it, in this order: a license file, then a license configuration XML, then an authKey. The loop
 * then reads the stored result again. Depending on the result, the constructor returns (after a
 * host check for Evaluation or Commercial) or throws JKAuthFailedException. The authKey paths
 * store the decoded domain or combination license in JKLicenseInformation, so
 * checkServiceValidation can check the host on later constructions without decoding again.
 */
package brabevio.license;

import brabevio.JKStringUtil;
import brabevio.engine.Environment;

import java.io.File;

/**
 * The entry point that start the authentication.
 *
 */
public abstract class AuthenticationComponent {

    /**
     * At most three passes are made. A typical run takes two: one NotYet pass that authenticates,
     * and one that acts on whatever result that pass left behind.
     */
    public AuthenticationComponent(Environment environment, String host) {
        // If the authentication has not finished yet, try up to 3 times
        for (int i = 0; i < 3; ++i) {
            // The break statements inside the NotYet case leave only the switch, not the loop, so
            // control goes back to the for statement and the result is read again.
            switch (JKLicenseInformation.getResult()) {
                case NotYet: {
                    String licenseFilePath = environment.getLicenseFilePath();
                    String licenseConfigXmlPath = environment.getLicenseConfigXmlPath();
                    String licenseAuthKey = environment.getLicenseAuthKey();
                    // Only the first non-blank source is used. For example, when both a license
                    // file path and an authKey are set, the authKey is ignored.
                    if (!JKStringUtil.isNullOrWhiteSpace(licenseFilePath)) {
                        this.autenticateServerLicense(licenseFilePath, host);
                        break;
                    } else if (!JKStringUtil.isNullOrWhiteSpace(licenseConfigXmlPath)) {
                        this.autenticateServerXmlLicense(licenseConfigXmlPath, host);
                        break;
                    } else if (!JKStringUtil.isNullOrWhiteSpace(licenseAuthKey)) {
                        this.initializeFromAutheKey(licenseAuthKey);
                        break;
                    } else {
                        // The Error result is stored before throwing, so any later construction
                        // fails at the Error case without reading the environment again.
                        JKLicenseInformation.setResult(AuthenticationResult.Error);
                        throw new JKAuthFailedException("[JK] The license string is not set. (license file, license configruation xml file or AuthKey)");
                    }
                }
                case Error:
                    throw new JKAuthFailedException("[JK] Some problems occurred during the authentication process.");
                    
                case Evaluation:
                case Commercial:
                    // Evaluation and Commercial are set here only by the authKey path. The host is
                    // checked against the stored license on every such pass, and the constructor
                    // returns only if that check does not throw.
                    this.checkServiceValidation(host);
                    return;

                case Expired:
                    throw new JKAuthFailedException("[JK] Evaluation period of the product has expired.");

                // ServerOk returns with no host check in this class.
                case ServerOk:
                    return;

                case ServerFail:
                    throw new JKAuthFailedException("[JK] Authentication failed. To determine the cause of the current authentication failure, restart this web application or WAS, and then check the first error log after the upload.");
            }
        }

        // Reached only when all three passes ended in NotYet, that is, when the chosen
        // authentication left the stored result unchanged each time.
        throw new JKAuthFailedException(AuthenticationResult.Error, "[JK] Some problems(loop out) occurred during the authentication process.");
    }


    /**
     * Records the type and a [LIC]-prefixed path, then delegates to ServerLicenseManager. Only the
     * File argument is trimmed; the recorded path keeps any surrounding spaces.
     */
    private void autenticateServerLicense(String licenseFilePath, String host) {
        // license file
        JKLicenseInformation.setType(AuthenticationType.Server);
        JKLicenseInformation.setLicensePath("[LIC] " + licenseFilePath);

        ServerLicenseManager slm = new ServerLicenseManager();
        slm.authenticate(new File(licenseFilePath.trim()), host);
    }

    private void autenticateServerXmlLicense(String licenseConfigXmlPath, String host) {
        // XML configuration file
        JKLicenseInformation.setType(AuthenticationType.ServerXml);
        // The XML file is resolved to one license file path. Both paths are recorded before that
        // file is authenticated.
        String proper = ServerLicenseXmlParser.findProperLicenseFile(licenseConfigXmlPath);
        JKLicenseInformation.setLicensePath(String.format("[XML] %s [LIC] %s",
                licenseConfigXmlPath, proper));

        ServerLicenseManager slm = new ServerLicenseManager();
        slm.authenticate(new File(proper.trim()), host);
    }

    /**
     * Decodes the authKey first as a domain license and, if that text lacks pid or sn, then as a
     * combination license. The first format that matches sets the type, stores the license and
     * sets the result to Evaluation or Commercial. An expired evaluation, or a license that is
     * neither, throws instead. If neither format matches, the last decode exception, if there was
     * one, becomes the cause of the thrown error.
     */
    private void initializeFromAutheKey(String authkey) {
        // Domain or Combination
        JKLicenseInformation.setLicensePath("[AUTHKEY] " + authkey);
        String content = null;
        Exception e = null;

        try {
            content = DomainLicenseTool.decodeLicense(authkey);
        } catch (Exception ex) {
            content = null;
            e = ex;
        }

        if (content != null && JKStringUtil.containsAll(
                content, new String[]{"pid", "sn"}, true)) {
            // it is domain
            JKLicenseInformation.setType(AuthenticationType.Domain);

            DomainLicense license = null;

            try {
                license = DomainLicenseTool.loadLicenseInfo(content);
                JKLicenseInformation.setDomainLicense(license);
            } catch (JKAuthFailedException authEx) {
                // Rethrown as it is, so its own result and message are kept instead of being
                // wrapped as a generic parse error.
                throw authEx;
            } catch (Exception ex) {
                throw new JKAuthFailedException(
                        AuthenticationResult.Error,
                        "[JK] The error occured during parsing the authKey(authentication key).",
                        ex);
            }

            // Evaluation is tested before commercial. An expired evaluation throws before any
            // result is set here, although the type and license were already stored.
            if (DomainLicenseTool.isEvaluation(license)) {
                if (DomainLicenseTool.isExpired(license)) {
                    throw new JKAuthFailedException(AuthenticationResult.Expired,
                            "[JK] Your domain license for evaluating is expired.");
                }

                JKLicenseInformation.setResult(AuthenticationResult.Evaluation);
            } else if (DomainLicenseTool.isCommercial(license)) {
                JKLicenseInformation.setResult(AuthenticationResult.Commercial);
            } else {
                throw new JKAuthFailedException(AuthenticationResult.Error, String.format(
                        "[JK] The information(%s, %s, %d, %d) for authenticating is not appropriated with the domain license of the BrabeVio.",
                        license.getPid(),
                        license.getSn(),
                        license.getLicenseType(),
                        license.getServiceCount()));
            }

            return;
        }

        // e is overwritten when this decode throws, so if both decodes fail only the combination
        // exception is kept.
        try {
            content = CombinationLicenseTool.decodeLicense(authkey);
        } catch (Exception ex) {
            content = null;
            e = ex;
        }

        if (content != null && JKStringUtil.containsAll(
                content, new String[]{"pid", "sn"}, true)) {
            // it is Combined
            JKLicenseInformation.setType(AuthenticationType.Combination);

            CombinationLicense license = null;

            try {
                license = CombinationLicenseTool.loadLicenseInfo(content);
                JKLicenseInformation.setX5CombinationLicense(license);
            } catch (JKAuthFailedException authEx) {
                throw authEx;
            } catch (Exception ex) {
                throw new JKAuthFailedException(
                        AuthenticationResult.Error,
                        "[JK] The error occured during parsing the authKey(authentication key).",
                        ex);
            }

            if (CombinationLicenseTool.isEvaluation(license)) {
                if (CombinationLicenseTool.isExpired(license)) {
                    throw new JKAuthFailedException(AuthenticationResult.Expired,
                            "[JK] Your combination license for evaluating is expired.");
                }

                JKLicenseInformation.setResult(AuthenticationResult.Evaluation);
            } else if (CombinationLicenseTool.isCommercial(license)) {
                JKLicenseInformation.setResult(AuthenticationResult.Commercial);
            } else {
                throw new JKAuthFailedException(AuthenticationResult.Error, String.format(
                        "[JK] The information(%s, %s, %d, %d) for authentication is not appropriated with the combination license of the BrabeVio.",
                        license.getPid(),
                        license.getSn(),
                        license.getLicenseType(),
                        license.getServiceCount()));
            }

            return;
        }

        // e is null when both decodes returned text without throwing but neither text contained
        // pid and sn.
        if (e != null) {
            throw new JKAuthFailedException(AuthenticationResult.Error,
                    "[JK] The error occurred during decoding the authKey(authentication key).",
                    e);
        } else {
            throw new JKAuthFailedException(AuthenticationResult.Error,
                    "[JK] The error occurred during decoding the authKey(authentication key).");
        }
    }

    /**
     * Evaluation licenses are tested for expiry again because the stored result stays Evaluation
     * after the date passes. For any type other than Domain or Combination, nothing is checked and
     * the method returns.
     */
    private void checkServiceValidation(String host) {
        if (JKLicenseInformation.getType() == AuthenticationType.Domain) {
            DomainLicense domainLicense = JKLicenseInformation.getDomainLicense();

            if (JKLicenseInformation.getResult() == AuthenticationResult.Evaluation) {
                if (DomainLicenseTool.isExpired(domainLicense)) {
                    throw new JKAuthFailedException(AuthenticationResult.Expired,
                            "[JK] Your domain license for evaluating is expired.");
                }
            }

            DomainLicenseTool.authenticate(domainLicense, host);
        } else if (JKLicenseInformation.getType() == AuthenticationType.Combination) {
            CombinationLicense combinationLicense = JKLicenseInformation.getX5CombinationLicense();
            if (JKLicenseInformation.getResult() == AuthenticationResult.Evaluation) {
                if (CombinationLicenseTool.isExpired(combinationLicense)) {
                    throw new JKAuthFailedException(AuthenticationResult.Expired,
                            "[JK] Your combination license for evaluating is expired.");
                }
            }

            CombinationLicenseTool.authenticate(combinationLicense, host);
        }
    }
}
