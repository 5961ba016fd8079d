/*
 * Validates a client product's authKey against a requesting domain. getValidator maps a provider
 * name, compared case-insensitively, to a concrete validator. Its checkValidation decrypts the key
 * with AES-128, reads pipe-separated name=value fields, and then either returns when the domain is
 * allowed or throws JKException. License type 4 matches this machine's IP address, while types 0
 * to 3 match the domain against a limited number of listed entries.
 */
package brabevio.license;

import brabevio.JKException;
import brabevio.JKSecurityUtil;
import brabevio.JKStringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * It checks the validation of the client license.
 */
abstract class ClientAuthenticationValidator {

    /**
     * Only one provider name is recognized and any other throws. provider must be non-null because
     * compareToIgnoreCase is called on it.
     */
    public static ClientAuthenticationValidator getValidator(String provider) {
        if (provider.compareToIgnoreCase("dextuploadx5") == 0) {
            return new DEXTUploadX5AuthenticationValidator();
        } else {
            throw new JKException("[JK] It is an unknown provider.");
        }
    }

    public abstract void checkValidation(String authKey, String host);

    static class DEXTUploadX5AuthenticationValidator
            extends ClientAuthenticationValidator {

        /**
         * key and iv are set once in the constructor and shared by encode and decode, so text
         * encoded here decodes with the same values.
         */
        private byte[] key;
        private byte[] iv;

        public DEXTUploadX5AuthenticationValidator() {
            this.key = "PLACEHOLDER_KEY1".getBytes(Charset.forName("ASCII"));
            this.iv = "0102030405060708".getBytes(Charset.forName("ASCII"));
        }

        private String encode(String source) {
            return JKSecurityUtil.encodeAES128(source, this.key, this.iv,
                    Charset.forName("UTF-8"));
        }

        private String decode(String source) {
            return JKSecurityUtil.decodeAES128(source, this.key, this.iv,
                    Charset.forName("UTF-8"));
        }

        /**
         * dom is upper-cased before any comparison, and domain entries are upper-cased as they are
         * examined, so domain matching ignores case. Fields missing from the decoded text stay
         * empty strings. For example, a missing licensetype leads to the unknown-license-type
         * exception.
         */
        @Override
        public void checkValidation(String authkey, String dom) {
            if (JKStringUtil.isNullOrWhiteSpace(authkey)) {
                throw new JKException("[JK] The AuthKey(client) does not exist.");
            }

            String pid = "";
            String sn = "";
            String version = "";
            String ltype = "";
            String domains = "";
            String expiredate = "";
            dom = dom.toUpperCase();

            String text = this.decode(authkey);
            // Field names are matched case-insensitively by prefix. Splitting with limit 2 keeps
            // any later '=' inside the value, so domains=a.com;b.com yields a.com;b.com. A
            // repeated field keeps its last value.
            for (String itemStr : text.split("\\|")) {
                if (itemStr.toLowerCase().startsWith("pid=")) {
                    pid = itemStr.split("=", 2)[1];
                } else if (itemStr.toLowerCase().startsWith("sn=")) {
                    sn = itemStr.split("=", 2)[1];
                } else if (itemStr.toLowerCase().startsWith("version=")) {
                    version = itemStr.split("=", 2)[1];
                } else if (itemStr.toLowerCase().startsWith("licensetype=")) {
                    ltype = itemStr.split("=", 2)[1];
                } else if (itemStr.toLowerCase().startsWith("domains=")) {
                    domains = itemStr.split("=", 2)[1];
                } else if (itemStr.toLowerCase().startsWith("expiredate=")) {
                    expiredate = itemStr.split("=", 2)[1];
                }
            }
            
            // localhost and 127.0.0.1 are always valid.
            if ((dom.equals("LOCALHOST") == true)
                    || (dom.equals("127.0.0.1") == true)) {
                // Local hosts pass after decoding but before the license type is read, so they
                // succeed even with an unknown type or an expired evaluation.
                return;
            }

            // number for the permit
            String[] validDomainsOrIPs = domains.split(";");
            // permitCount caps how many listed entries are examined, and entries past it are
            // ignored. For example, type 1 with domains A;B;C checks only A and B.
            int permitCount = 0;
            boolean isUltimate = false;
            String licenseName = null;

            // Type 4 compares this machine's own address, not dom, with the first ten entries
            // using exact, case-sensitive equality.
            if (ltype.equals("4")) {
                permitCount = 10;

                String hostIP = null;
                try {
                    InetAddress ip = InetAddress.getLocalHost();
                    hostIP = ip.getHostAddress();
                } catch (UnknownHostException ex) {
                    throw new JKException("[JK] The host ip is unknown.", ex);
                }

                for (int i = 0; i < validDomainsOrIPs.length && i < permitCount; ++i) {
                    if (validDomainsOrIPs[i].equals(hostIP)) {
                        // pass from here
                        return;
                    }
                }

                throw new JKException("[JK] Your IP license is not valid.");
            } else {
                if (ltype.equals("0")) {
                    permitCount = 1;
                    licenseName = "Evaluation";
                } else if (ltype.equals("1")) {
                    permitCount = 2;
                    licenseName = "1~2 Domains";
                } else if (ltype.equals("2")) {
                    permitCount = 8;
                    licenseName = "1~8 Domains";
                } else if (ltype.equals("3")) {
                    permitCount = 2;
                    isUltimate = true;
                    licenseName = "Ultimate";
                } else {
                    throw new JKException(String.format("[JK] It is unknown license type[%1$s].", ltype));
                }

                // One day is added to the parsed date, so an evaluation expiring on day D still
                // passes until midnight at the start of D+1, local time.
                if (ltype.equals("0")) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                        Calendar target = Calendar.getInstance();
                        target.setTime(format.parse(expiredate));
                        target.add(Calendar.DATE, 1);

                        Calendar now = Calendar.getInstance();
                        if (target.compareTo(now) < 0) {
                            throw new JKException("[JK] Your evaluation license of client product is expired.");
                        }
                    } catch (ParseException ex) {
                        throw new JKException("[JK] Expired date format is wrong.");
                    } catch (JKException ex) {
                        // The expiry JKException thrown inside the try is rethrown unchanged, so
                        // only parse errors become the date-format message.
                        throw ex;
                    }
                }

                String cdomain = null;
                int mi = -1;
                for (int i = 0; i < validDomainsOrIPs.length && i < permitCount; ++i) {
                    cdomain = validDomainsOrIPs[i].toUpperCase();

                    if (isUltimate) {
                        if (cdomain.startsWith(".")) {
                            cdomain = cdomain.substring(1);
                        } else if (cdomain.startsWith("*.")) {
                            cdomain = cdomain.substring(2);
                        }

                        mi = dom.indexOf(cdomain);
                        if (mi == 0 && dom.length() == cdomain.length()) {
                            // pass from here
                            return;
                        } else if (mi > 0 && dom.charAt(mi - 1) == '.'
                                && dom.length() == mi + cdomain.length()) {
                            // pass from here
                            return;
                        }
                    } else {
                        if (cdomain.equals(dom)) {
                            // pass from here
                            return;
                        }
                    }
                }
            }

            // Reached when no examined entry matched. licenseName puts the type into the message.
            throw new JKException(String.format(
                    "[JK] The %1$s is not valid in your %2$s license.", dom, licenseName));
        }
    }
}
