/*
 * Authenticates the server running this product from a key=value license file holding PID, SN, OTP
 * and AUTHKEY. authenticate loads the file into a ServerLicense and then branches. The evaluation
 * PID/SN pair goes through a local host and date-window check. Any other pair is posted to the
 * license server over HTTP, with a local MD5 check as fallback when the server cannot be used.
 * Results are recorded through JKLicenseInformation.setResult; failures are thrown as
 * JKAuthFailedException carrying an AuthenticationResult. On the first run of a fresh evaluation
 * or purchased license, OTP and AUTHKEY are filled in and written back to the same file, so later
 * runs take the check-only paths.
 */
package brabevio.license;

import brabevio.JKIoUtil;
import brabevio.JKSecurityUtil;
import brabevio.JKStringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * A server-license manager.
 * If a license information is invalid or does not exist, authentication fails.
 * If the product version and license version do not match, authentication fails.
 * Evaluation period is 30 days.
 */
class ServerLicenseManager
{
    ///////////////////////////////////////////////////////////////////////////
    // Constants of this product.
    
    private static final String PID_PREFIX = "DJJK";
    /**
     * EVALUATION_PID and EVALUATION_SN together mark an evaluation license; isEvaluation requires
     * both to match, ignoring case.
     */
    private static final String EVALUATION_PID = "DEXT";
    private static final String EVALUATION_SN = "DEXT";
    /**
     * Number of days, counting today as offset 0, whose date digest isAvailableEvaluation accepts
     * as AUTHKEY.
     */
    private static final int EVALUATION_LIMIT = 30;
    private static final String HTTP_AUTHENICATION_PATH = "http://www.license.example/auth/UploadJKSetup.asp";
    /**
     * Positional arguments are PID, SN, host name, IP, version, CPU bits and domain, in that
     * order; authenticateThroughHttp fills them and sends the result as the request body, with the
     * values inserted exactly as they are.
     */
    private static final String URL_QUERY = "PID=%1$s&SN=%2$s&CName=%3$s&IP=%4$s&VER=%5$s&CPU=%6$s&URL=%7$s";
    /**
     * Internal codes returned by authenticateThroughHttp; authenticateCertificateLicense maps each
     * one to a result or an exception, and the two license branches treat several of them
     * differently.
     */
    private static final int HTTP_AUTHENTICATION_CODE_NOTRY = 0;
    private static final int HTTP_AUTHENTICATION_CODE_SERVERPROBLEM = 1;
    private static final int HTTP_AUTHENTICATION_CODE_ILLEGALRESP = 2;
    private static final int HTTP_AUTHENTICATION_CODE_FAIL = 3;
    /**
     * OK is the only code for which authenticateThroughHttp has replaced the license's OTP and
     * AUTHKEY with the server's values.
     */
    private static final int HTTP_AUTHENTICATION_CODE_OK = 4;
    private static final int HTTP_AUTHENTICATION_CODE_UNKNOWNERR = 5;
    private static final int HTTP_AUTHENTICATION_CODE_VERSIONERR = 6;
    private static final int HTTP_AUTHENTICATION_CODE_TARGETERR = 7;
    
    ///////////////////////////////////////////////////////////////////////////
    
    public ServerLicenseManager()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner class
    
    /**
     * The model(value) class of a server license, which saves data of the license file.
     *
     */
    private class ServerLicense
    {
        /**
         * Each field holds the trimmed, upper-cased value read by loadLicenseFromFile, or null
         * when its key is absent from the file.
         */
        private String pid;
        private String sn;
        private String otp;
        private String authkey;
        /**
         * The file the values came from; writeLicenseToFile overwrites this same path.
         */
        private File licenseFile;
        
        public String getPid()
        {
            return this.pid;
        }

        public void setPid(String pid)
        {
            this.pid = pid;
        }

        public String getSn()
        {
            return this.sn;
        }

        public void setSn(String sn)
        {
            this.sn = sn;
        }
        
        public String getOtp()
        {
            return this.otp;
        }

        public void setOtp(String otp)
        {
            this.otp = otp;
        }

        public String getAuthkey()
        {
            return this.authkey;
        }

        public void setAuthkey(String authkey)
        {
            this.authkey = authkey;
        }

        public File getLicenseFile()
        {
            return this.licenseFile;
        }

        public void setLicenseFile(File filePath)
        {
            this.licenseFile = filePath;
        }
        
        /**
         * Produces the same KEY=value layout that loadLicenseFromFile parses, one entry per line
         * with the platform line separator; String.format writes a null field as the text "null".
         */
        public String toFileContent()
        {
            String ls = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("PID=%1$s%2$s", this.getPid(), ls));
            sb.append(String.format("SN=%1$s%2$s", this.getSn(), ls));
            sb.append(String.format("OTP=%1$s%2$s", this.getOtp(), ls));
            sb.append(String.format("AUTHKEY=%1$s%2$s", this.getAuthkey(), ls));
            
            return sb.toString();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Reuses the file layout, so printing a license shows the same four lines that would
            // be written.
            return this.toFileContent();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // service
    
    
    /**
     * Authenticate the license of server running this product.
     * @param licenseFile the license file.
     * @param host http or https domain
     */
    public void authenticate(File licenseFile, String host)
    {
        // Loading throws on a missing or unreadable file, and isEvaluation throws on a blank PID
        // or SN, so either branch below runs only with a parsed PID and SN.
        ServerLicense lic = this.loadLicenseFromFile(licenseFile);
        
        if (this.isEvaluation(lic))
        {
            this.authenticateToEvaluation(lic);
        }
        else
        {
            this.authenticateCertificateLicense(lic, host);
        }
    }
    
    /**
     * @param licenseFile license file
     * @return ServerLicense
     * @throws JKAuthFailedException
     */
    private ServerLicense loadLicenseFromFile(File licenseFile)
    {
        // The license keeps its source file so a later write goes back to the same path.
        ServerLicense license = new ServerLicense();
        license.setLicenseFile(licenseFile);
        
        FileInputStream fs = null;
        InputStreamReader isr = null;
        BufferedReader br = null;  
        
        try
        {
            // These three checks turn a missing, non-regular or unreadable file into an Error
            // result whose message carries the canonical path.
            if(!licenseFile.exists())
            {
                throw new JKAuthFailedException(AuthenticationResult.Error
                        , String.format("[JK] The license file[%1$s] cannot be found.", licenseFile.getCanonicalPath()));
            }
            if(!licenseFile.isFile())
            {
                throw new JKAuthFailedException(AuthenticationResult.Error
                    , String.format("[JK] The license file[%1$s] is not file.", licenseFile.getCanonicalPath()));
            }
            if(!licenseFile.canRead())
            {
                throw new JKAuthFailedException(AuthenticationResult.Error
                    , String.format("[JK] Not accessible file[%1$s].", licenseFile.getCanonicalPath()));
            }
 
            fs = new FileInputStream(licenseFile);
            isr = new InputStreamReader(fs, "UTF-8");
            br = new BufferedReader(isr);
            
            /**
             * <pre>
             * Sample (one key per line):
             * PID=$0
             * SN=$1
             * OTP=$2
             * AUTHKEY=$3
             * </pre>
             */
            String line = null;
            String[] tokens = null;
            boolean isFirstLine = true;
            
            while(null != (line = br.readLine()))
            {
                if(isFirstLine)
                {
                    // Only the first line can start with a UTF-8 byte-order mark, which would
                    // otherwise stop "PID" from matching.
                    line = JKStringUtil.dicardUtf8Bom(line);
                    isFirstLine = false;
                }
                
                // Lines are upper-cased before splitting, so stored values are upper-case; for
                // example, "sn=ab12" gives SN "AB12". A line is used only when it splits into
                // exactly two parts, so a value containing "=", an empty value ("OTP=" splits into
                // one token), a blank line or an unknown key is ignored. A repeated key overwrites
                // the earlier value.
                tokens = line.toUpperCase().split("=");
                if(null != tokens && 2 == tokens.length)
                {
                    if(tokens[0].trim().equalsIgnoreCase("PID"))
                    {
                        license.setPid(tokens[1].trim());
                    }
                    else if(tokens[0].trim().equalsIgnoreCase("SN"))
                    {
                        license.setSn(tokens[1].trim());
                    }
                    else if(tokens[0].trim().equalsIgnoreCase("OTP"))
                    {
                        license.setOtp(tokens[1].trim());
                    }
                    else if(tokens[0].trim().equalsIgnoreCase("AUTHKEY"))
                    {
                        license.setAuthkey(tokens[1].trim());
                    }  
                }
            }
        }
        catch (JKAuthFailedException e)
        {
            // Rethrown unchanged so the Error results built above keep their own messages.
            throw e;
        }
        catch (FileNotFoundException | UnsupportedEncodingException e)
        {
            // Stream-open and encoding failures become a JKAuthFailedException wrapping the cause.
            throw new JKAuthFailedException(e);
        }
        catch (IOException e)
        {
            throw new JKAuthFailedException(e);
        }
        finally
        {
            // Runs on every path, including the throws above, so the reader chain is closed even
            // when validation fails.
            JKIoUtil.closeIO(br, isr, fs);
        }
        
        return license;
    }
    
    /**
     * @param license
     * @return true or false
     */
    private boolean isEvaluation(ServerLicense license)
    {       
        // Also acts as validation: a license without a PID or SN fails here with an Error result
        // before either authentication branch runs.
        if(JKStringUtil.isNullOrWhiteSpace(license.getPid()))
        {
            throw new JKAuthFailedException(AuthenticationResult.Error
                    , "[JK] The PID(Product ID) does not exist.");
        }
        
        if(JKStringUtil.isNullOrWhiteSpace(license.getSn()))
        {
            throw new JKAuthFailedException(AuthenticationResult.Error
                    , "[JK] The SN(Serial Number) doese not exist.");
        }
        
        return EVALUATION_PID.equalsIgnoreCase(license.getPid()) && EVALUATION_SN.equalsIgnoreCase(license.getSn());
    }

    /**
     * @param license
     */
    private void authenticateToEvaluation(ServerLicense license)
    {
        // OTP and AUTHKEY decide which of three evaluation states the file is in.
        String otp = license.getOtp();
        String authkey = license.getAuthkey();
        
        // Both blank means a fresh evaluation file: it is stamped with this host and today's date
        // and written back, so the evaluation period starts today.
        if(JKStringUtil.isNullOrWhiteSpace(otp) && JKStringUtil.isNullOrWhiteSpace(authkey))
        {
            this.setEvaluationLicense(license);         
            // The write comes before setResult, so a failed write throws and leaves no Evaluation
            // result recorded.
            this.writeLicenseToFile(license);
            JKLicenseInformation.setResult(AuthenticationResult.Evaluation);
        }
        else
        {
            // Exactly one of the two being present is an inconsistent file and fails with an Error
            // result.
            if(JKStringUtil.isNullOrWhiteSpace(otp) || JKStringUtil.isNullOrWhiteSpace(authkey))
            {
                throw new JKAuthFailedException(AuthenticationResult.Error
                        , "[JK] It is an evaluation license that OTP or AUTHKEY information is missing.");
            }
                
            // isAvailableEvaluation also returns false on a host-name mismatch, so a file copied
            // to another host is reported as Expired as well.
            if(!this.isAvailableEvaluation(license))
            {
                throw new JKAuthFailedException(AuthenticationResult.Expired
                        , "[JK] Evaluation period of the product has expired.");
            }
                
            JKLicenseInformation.setResult(AuthenticationResult.Evaluation);
        }
    }
    
    /**
     * @param license
     * OTP : MD5Digest(CNAME)
     * AuthKey : MD5Digest(today's date) 
     */
    private void setEvaluationLicense(ServerLicense license)
    {
        InetAddress inet = null;
        
        try
        {
            // OTP ties the evaluation to this host's name, and AUTHKEY records the start day as
            // the digest of today's date string.
            inet = InetAddress.getLocalHost();  
        }
        catch (UnknownHostException e)
        {
            throw new JKAuthFailedException("[JK] The local host name could not be resolved into an address.");
        }
        
        String hostName = inet.getHostName().toUpperCase();
        // The host name is upper-cased before hashing; isAvailableEvaluation must do the same to
        // reproduce this digest.
        license.setOtp(JKSecurityUtil.makeMd5Digest(hostName));
        
        String ymd = this.createDateStringFromToday(0);
        // Offset 0 is today, which isAvailableEvaluation matches at i = 0 on the first day.
        license.setAuthkey(JKSecurityUtil.makeMd5Digest(ymd));       
    }
    
    /**
     * 
     * @param license
     */
    private void writeLicenseToFile(ServerLicense license)
    {         
        FileWriter fw = null;
        BufferedWriter bw = null;
        
        try
        {
            // FileWriter truncates the file and uses the platform default charset, so the whole
            // file is replaced by the four lines from toFileContent.
            fw = new FileWriter(license.getLicenseFile());
            bw = new BufferedWriter(fw);
            bw.write(license.toFileContent());
        }
        catch (IOException e)
        {
            throw new JKAuthFailedException(e);
        }
        finally
        {
            // Closing the BufferedWriter first flushes the buffered content; this runs on every
            // path.
            JKIoUtil.closeIO(bw, fw);
        }
    }
    
    /**
     * @param agoDays n-days ago of today 
     * @return YearMonthDay
     */
    private String createDateStringFromToday(int agoDays)
    {
        // Produces a key for a given day that is comparable only by digest, not a readable date.
        Calendar cal = Calendar.getInstance();
        // A negative offset moves the calendar back, and Calendar.add carries across month and
        // year boundaries; 0 gives today and 29 gives 29 days ago.
        cal.add(Calendar.DATE, -(agoDays));
        // Year, Calendar.MONTH (zero-based) and day are joined as plain decimal numbers, without
        // padding or separators.
        return String.format("%1$d%2$d%3$d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
    
    /**
     * @param license
     * @return value(true or false)
     * OTP : MD5Digest(CNAME)
     * Authkey : MD5Digest(a date within the evaluation period)
     */   
    private boolean isAvailableEvaluation(ServerLicense license)
    {
        InetAddress inet = null;
        
        try
        {
            inet = InetAddress.getLocalHost();  
        }
        catch (UnknownHostException e)
        {
            throw new JKAuthFailedException("[JK] The local host name could not be resolved into an address.");
        }
        
        String hostName = inet.getHostName().toUpperCase();
        // OTP must equal the digest of this host's upper-cased name, so a file moved to a host
        // with a different name fails here before any date is tried.
        if(!license.getOtp().equals(JKSecurityUtil.makeMd5Digest(hostName)))
        {
            return false;
        }
        
        // Tries today and each of the previous 29 days (i = 0 to 29). An AUTHKEY stamped 5 days
        // ago matches at i = 5; from day 30 onward no offset reaches it and the method returns
        // false.
        for(int i = 0; i < EVALUATION_LIMIT; i++)
        {
            String md5Date = JKSecurityUtil.makeMd5Digest(this.createDateStringFromToday(i));
            if(license.getAuthkey().equalsIgnoreCase(md5Date))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Authenticates a purchased license through the server, falling back to
     * local authentication when the server cannot be used.
     * @param license
     * @param domain
     */
    private void authenticateCertificateLicense(ServerLicense license, String domain)
    {
        String otp = license.getOtp();
        String authkey = license.getAuthkey();
        
        // A purchased license must carry the product PID prefix; any other PID is refused before
        // any network call.
        if(!license.getPid().startsWith(PID_PREFIX))
        {
            throw new JKAuthFailedException(AuthenticationResult.ServerFail
                    , String.format("[JK] Your license[%1$s] is not acceptable for this product. Please make sure your license."
                            , license.getPid()));
        }
        
        // Both blank means first activation: only an OK reply succeeds, and every other code
        // throws with NotYet or ServerFail depending on whether retrying could help.
        if(JKStringUtil.isNullOrWhiteSpace(otp) && JKStringUtil.isNullOrWhiteSpace(authkey))
        {
            int code = this.authenticateThroughHttp(license, domain);
            switch (code)
            {
                case HTTP_AUTHENTICATION_CODE_NOTRY:
                    
                    throw new JKAuthFailedException(AuthenticationResult.NotYet
                            , "[JK] Server authentication cannot be tried."
                                + " Internet access is blocked or filtered,"
                                + " or 'license.example' cannot be found from DNS.");
                    
                case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
                    
                    throw new JKAuthFailedException(AuthenticationResult.NotYet
                            , "[JK] Server authentication error(500, 404, etc.) occurred."
                                    + " Please contact Example Software Inc.");
                    
                case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
                    
                    throw new JKAuthFailedException(AuthenticationResult.NotYet
                            , "[JK] There is a problem with authentication result."
                                    + " Please contact Example Software Inc.");
                    
                case HTTP_AUTHENTICATION_CODE_FAIL:
                    
                    throw new JKAuthFailedException(AuthenticationResult.ServerFail
                            , "[JK] Server authentication has failed."
                                + " Please make sure the PID(Product ID), SN(Serial Number) and try again.");
                    
                case HTTP_AUTHENTICATION_CODE_OK:
                    
                    // The license now holds the OTP and AUTHKEY from the server reply; rewriting
                    // the file means later runs take the already-activated branch below.
                    this.writeLicenseToFile(license);
                    JKLicenseInformation.setResult(AuthenticationResult.ServerOk);
                    break;
                    
                case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
                    
                    throw new JKAuthFailedException(AuthenticationResult.NotYet
                            , "[JK] There is a problem during authentication process."
                                    + " Please contact Example Software Inc.");
                    
                case HTTP_AUTHENTICATION_CODE_VERSIONERR:
                    
                    throw new JKAuthFailedException(AuthenticationResult.ServerFail
                            , "[JK] Your license cannot use current product."
                                + " Please change the product with proper version, or purchase MT license.");
                    
                case HTTP_AUTHENTICATION_CODE_TARGETERR:
                    throw new JKAuthFailedException(AuthenticationResult.ServerFail
                            , "[JK] Your license is already used at another server."
                                + " If you want to check an available server of the license,"
                                    + " please visit our site and modify your information(installation) of the license.");
            }
        }
        else if(!JKStringUtil.isNullOrWhiteSpace(otp) && !JKStringUtil.isNullOrWhiteSpace(authkey))
        {
            // Both present means an already activated license. The file's values are saved so they
            // can be compared with the server's reply and restored before a local check.
            String tempOTP = license.getOtp();
            String tempAUTHKEY = license.getAuthkey();
            
            int code = this.authenticateThroughHttp(license, domain);
            switch (code)
            {
                case HTTP_AUTHENTICATION_CODE_FAIL:
                    
                    throw new JKAuthFailedException(AuthenticationResult.ServerFail
                            , "[JK] Server authentication has failed."
                                + " Please make sure the PID(Product ID), SN(Serial Number) and try again.");
                    
                case HTTP_AUTHENTICATION_CODE_OK:
                    
                    // If OTP, AUTHKEY information of the file is
                    // effectively changed by server,
                    // server authentication has failed
                    if(tempOTP.equalsIgnoreCase(license.getOtp()) && tempAUTHKEY.equalsIgnoreCase(license.getAuthkey()))
                    {
                        JKLicenseInformation.setResult(AuthenticationResult.ServerOk);
                    }
                    else
                    {
                        throw new JKAuthFailedException(AuthenticationResult.ServerFail
                                , "[JK] Server authentication has failed."
                                        + " OTP, AUTHKEY do not match.");
                    }
                    
                    break;
                    
                case HTTP_AUTHENTICATION_CODE_NOTRY:
                    
                case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
                    
                case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
                    
                case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
                    
                    // When the server is unreachable, errors or answers unreadably, authentication
                    // falls back to the local digest check. A malformed OK reply can leave OTP
                    // replaced before UNKNOWNERR is returned, so the saved values are restored
                    // first.
                    license.setOtp(tempOTP);
                    license.setAuthkey(tempAUTHKEY);
                    
                    // A local match records ServerOk, the same result as a successful online
                    // check.
                    if(this.authenticateLocally(license))
                    {
                        JKLicenseInformation.setResult(AuthenticationResult.ServerOk);
                    }
                    else
                    {
                        throw new JKAuthFailedException(AuthenticationResult.ServerFail
                                , "[JK] Local authentication has failed.");
                    }
                    
                    break;
                    
                case HTTP_AUTHENTICATION_CODE_VERSIONERR:
                    throw new JKAuthFailedException(AuthenticationResult.ServerFail
                            , "[JK] Your license cannot use current product."
                                + " Please change the product with proper version, or purchase MT license.");
                case HTTP_AUTHENTICATION_CODE_TARGETERR:
                    throw new JKAuthFailedException(AuthenticationResult.ServerFail
                            , "[JK] Your license is already used at another server."
                                + " If you want to check an available server of the license,"
                                    + " please visit our site and modify your information(installation) of the license.");
            }
        }
        else
        {
            // Exactly one of OTP and AUTHKEY present is inconsistent and fails with an Error
            // result, as for evaluation licenses.
            throw new JKAuthFailedException(AuthenticationResult.Error
                    , "[JK] It is a license that the OTP or AUTHKEY information is missing.");
        }
    }
    
    /**
     * Posts the license data to the authentication server.
     * @param license
     * @param domain a server address(http or https domain)
     * @return one of the HTTP_AUTHENTICATION_CODE_* values
     * 
     * Name-Value Pair : PID, SN, CNAME, IP, VER, CPU, URL
     * Response : 600, OTP, AUTHKEY / 601 / 602 / 603 / illegal resp
     */
    private int authenticateThroughHttp(ServerLicense license, String domain)
    {
        InetAddress inet = null;
        
        try
        {
            // Only a failure to resolve the local host throws from this method; every network or
            // response problem is reported through the returned code.
            inet = InetAddress.getLocalHost();  
        }
        catch (UnknownHostException e)
        {
            throw new JKAuthFailedException("[JK] The local host name could not be resolved into an address.");
        }
        
        String hostName = inet.getHostName().toUpperCase();
        String ip = inet.getHostAddress();
        // Reduced to "64" when the JVM data-model property contains "64", otherwise "32", for the
        // CPU parameter.
        String cpu = System.getProperty("sun.arch.data.model");
        cpu = 0 <= cpu.indexOf("64") ? "64" : "32";
        
        // The VER parameter is the fixed string passed here, and the domain argument becomes the
        // URL parameter.
        String data = String.format(URL_QUERY, license.getPid(), license.getSn(), hostName, ip, "1.1.0", cpu, domain);
        // retCode and statusCode keep their initial values until each step completes, so the catch
        // handlers can tell how far the exchange got.
        int retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        int statusCode = 0;
        String message = "";
        
        HttpURLConnection conn = null;
        
        try
        {
            URL url = new URL(HTTP_AUTHENICATION_PATH);           
            conn = (HttpURLConnection)url.openConnection();
            
            // The three-second limits keep an unreachable server from stalling authentication; a
            // timeout raises IOException and, with no status yet, maps to NOTRY.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            // Enabling output makes HttpURLConnection send a POST whose body is the formatted
            // query string.
            conn.setDoOutput(true);
            
            OutputStreamWriter writer = null;
            try
            {
                // Encoded with the default charset; the body must be fully written and the stream
                // closed before the response code is read.
                writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(data);
                writer.flush();
            }
            finally
            {
                JKIoUtil.closeIO(writer);
            }
            
            // Recorded before reading the body: for a 4xx or 5xx status getInputStream throws
            // IOException, and the handler below then sees statusCode >= 400 and returns
            // SERVERPROBLEM.
            statusCode = conn.getResponseCode();
            
            InputStreamReader isr = null;
            BufferedReader br = null;           
            try
            {
                isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                br = new BufferedReader(isr);
                for(String line = null; null != (line = br.readLine());)
                {
                    // Lines are joined without separators, so a multi-line body is parsed as one
                    // comma-separated list.
                    message = message.concat(line);
                }
            }
            finally
            {
                JKIoUtil.closeIO(br, isr);
            }
            
            if(null == message)
            {
                retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
            }
            else
            {
                // The reply is upper-cased and split on commas. "600,<otp>,<authkey>" sets both
                // values on the license; 601, 602 and 603 map to FAIL, VERSIONERR and TARGETERR.
                // Anything else, including an empty body (which splits into one empty token), is
                // ILLEGALRESP.
                String[] tokens = message.toUpperCase().split(",");
                if(0 < tokens.length)
                {
                    if(tokens[0].trim().equals("600"))
                    {
                        // A 600 reply needs at least three parts; with fewer, the index exception
                        // falls to the generic handler as UNKNOWNERR, possibly after OTP has
                        // already been replaced.
                        license.setOtp(tokens[1].trim());
                        license.setAuthkey(tokens[2].trim());
                        
                        retCode = HTTP_AUTHENTICATION_CODE_OK;
                    }
                    else if(tokens[0].trim().equals("601"))
                    {
                        retCode = HTTP_AUTHENTICATION_CODE_FAIL;
                    }
                    else if(tokens[0].trim().equals("602"))
                    {
                        retCode = HTTP_AUTHENTICATION_CODE_VERSIONERR;
                    }
                    else if(tokens[0].trim().equals("603"))
                    {
                        retCode = HTTP_AUTHENTICATION_CODE_TARGETERR;
                    }
                    else
                    {
                        retCode = HTTP_AUTHENTICATION_CODE_ILLEGALRESP;
                    }
                }
                else
                {
                    retCode = HTTP_AUTHENTICATION_CODE_ILLEGALRESP;
                }
            }
        }
        catch (MalformedURLException e)
        {
            retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        }
        catch (IOException e)
        {
            // An IOException that follows a 4xx or 5xx status means the server answered with an
            // error, not that it was unreachable.
            if(statusCode >= 400)
            {
                retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
            }
            else
            {
                // No HTTP error status was received: the server could not be reached.
                retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
            }
        }
        catch (Exception e)
        {
            // Any other exception, such as a short 600 reply, becomes UNKNOWNERR.
            retCode = HTTP_AUTHENTICATION_CODE_UNKNOWNERR;
        }
        finally
        {
            try
            {
                if (null != conn)
                {
                    // Disconnect errors are swallowed so they cannot change the code already
                    // chosen.
                    conn.disconnect();
                }
            }
            catch (Exception e)
            {
            }
        }
        
        return retCode;
    }
    
    /**
     * Checks the license against values derived from PID, SN and the host name.
     * @param license
     * @return true if OTP and AUTHKEY match
     */
    private boolean authenticateLocally(ServerLicense license)
    {
        InetAddress inet = null;
        
        try
        {
            inet = InetAddress.getLocalHost();  
        }
        catch (UnknownHostException e)
        {
            throw new JKAuthFailedException("[JK] The local host name could not be resolved into an address.");
        }
        
        // The host name is upper-cased so the digests match however InetAddress reports its case.
        String hostName = inet.getHostName().toUpperCase();
        // The OTP digest input is PID, SN and host name, repeated twice; PID "DJJKA", SN "S1" and
        // host "H" hash "DJJKAS1HDJJKAS1H". The AUTHKEY then hashes PID, SN, host and that OTP
        // digest, so it cannot match unless the OTP does.
        String otp = JKSecurityUtil.makeMd5Digest(String.format("%1$s%2$s%3$s%1$s%2$s%3$s"
                                                        , license.getPid(), license.getSn(), hostName));
        String auth = JKSecurityUtil.makeMd5Digest(String.format("%1$s%2$s%3$s%4$s"
                                                        , license.getPid(), license.getSn(), hostName, otp));
        
        // Comparisons ignore case because values read from the file were upper-cased on load.
        if(otp.equalsIgnoreCase(license.getOtp()) && auth.equalsIgnoreCase(license.getAuthkey()))
        {
            return true;
        }
        
        return false;
    }
}
