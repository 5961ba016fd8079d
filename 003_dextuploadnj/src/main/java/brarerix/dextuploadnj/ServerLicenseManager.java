/*
 * Decides whether this component may run by reading a KEY=VALUE license file and recording the
 * outcome through NJLicenseInformation.setResult, throwing the authentication-failed exception on
 * refusal. authenticate loads the file, then sends the fixed trial PID/SN pair to a local trial
 * check and any other pair to the paid-license check. A trial is stamped on first use with MD5
 * digests of the host name and today's date, and is accepted while the stored date digest matches
 * one of the last 30 days on the same host. A paid license is posted to a remote HTTP endpoint
 * whose numeric reply is mapped to internal codes; on first activation the returned OTP and
 * AUTHKEY are written back to the file, and when the server gives no usable answer an installed
 * license is checked by recomputing both digests locally. Explicit refusals set a result before
 * throwing, so the outcome can be read after the exception, while I/O and host-lookup failures are
 * wrapped without setting one.
 */
package brarerix.dextuploadnj;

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

class ServerLicenseManager
{
    /**
     * A paid license PID must start with this prefix; authenticateCertificateLicense rejects any
     * other PID before contacting the server.
     */
    private final static String PID_PREFIX = "DJNJ";
    /**
     * A license is a trial only when both PID and SN equal these values, ignoring case.
     */
    private final static String EVALUATION_PID = "BRARERIX";
    private final static String EVALUATION_SN = "BRARERIX";
    /**
     * Number of days, counting today as day 0, whose date digest isAvailableEvaluation accepts: a
     * trial stamped 29 days ago still passes, one stamped 30 days ago does not.
     */
    private final static int EVALUATION_LIMIT = 30;
    private final static String HTTP_AUTHENICATION_PATH = "http://auth.vendor.example/auth/setup.asp";
    /**
     * Form body posted to the server; positions 1 to 7 take PID, SN, upper-cased host name, host
     * IP, the fixed version string, 32 or 64 for the JVM data model, and the domain passed to
     * authenticate.
     */
    private final static String URL_QUERY =
        "PID=%1$s&SN=%2$s&CName=%3$s&IP=%4$s&VER=%5$s&CPU=%6$s&URL=%7$s";
    /**
     * Codes returned by authenticateThroughHttp; only OK means the reply carried new OTP and
     * AUTHKEY values, and authenticateCertificateLicense maps each code to an
     * AuthenticationResult.
     */
    private final static int HTTP_AUTHENTICATION_CODE_NOTRY = 0;			// 서버인증 시도 자체가 불가능한 경우 (인터넷 차단)
    private final static int HTTP_AUTHENTICATION_CODE_SERVERPROBLEM = 1;	// 서버 자원 등의 문제로 인증 결과의 정상 수신이 불가능한 경우
    private final static int HTTP_AUTHENTICATION_CODE_ILLEGALRESP = 2;		// 서버인증 결과값의 해독에서 문제가 발생되는 경우 (프록시 장비의 결과 간섭 등)
    private final static int HTTP_AUTHENTICATION_CODE_FAIL = 3;				// 서버인증 실패
    private final static int HTTP_AUTHENTICATION_CODE_OK = 4;				// 서버인증 성공
    private final static int HTTP_AUTHENTICATION_CODE_UNKNOWNERR = 5;		// 서버인증 과정에서의 알 수 없는 에러
    private final static int HTTP_AUTHENTICATION_CODE_VERSIONERR = 6;		// 서버인증 실패, 사용판본 다름
    private final static int HTTP_AUTHENTICATION_CODE_TARGETERR = 7;		// 서버인증 실패, 사용 도메인 다름

    public ServerLicenseManager()
    {
    }
    
    /**
     * The file must be loaded first because isEvaluation needs its PID and SN; host is used only
     * on the paid path, where it is sent as the domain field.
     */
    public void authenticate(
        File licenseFile
        , String host)
    {
        ServerLicense lic = this.loadLicenseFromFile(licenseFile);
        
        if(this.isEvaluation(lic))
        {
            // 평가판 라이센스 인증
            this.authenticateToEvaluation(lic);
        }
        else
        {
            // 정품 라이센스 인증
            this.authenticateCertificateLicense(lic, host);
        }
    }
    
    /**
     * ServerLicense 파일로부터 라이센스 정보를 읽어온다
     * @param licenseFile ServerLicense
     * @return {@link ServerLicense}
     */
    private ServerLicense loadLicenseFromFile(File licenseFile)
    {
        // The file is kept on the license so a later writeLicenseToFile overwrites the same path.
        ServerLicense license = new ServerLicense();
        license.setLicenseFile(licenseFile);
        
        FileInputStream fs = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        
        try
        {
            // Existence, file type and readability are checked separately so each case gets its
            // own message, and each sets Error before throwing.
            if(!licenseFile.exists())
            {
                NJLicenseInformation.setResult(AuthenticationResult.Error);
                throw new DEXTUploadNJAuthenticateFailedException(
                    String.format("[DEXTNJ: ServerLicenseManager.loadLicenseFromFile] The license file[%1$s] cannot be found.", licenseFile.getCanonicalPath()));
            }
            
            if(!licenseFile.isFile())
            {
                NJLicenseInformation.setResult(AuthenticationResult.Error);
                throw new DEXTUploadNJAuthenticateFailedException(
                    String.format("[DEXTNJ: ServerLicenseManager.loadLicenseFromFile] The license file[%1$s] is not file.", licenseFile.getCanonicalPath()));
            }
            
            if(!licenseFile.canRead())
            {
                NJLicenseInformation.setResult(AuthenticationResult.Error);
                throw new DEXTUploadNJAuthenticateFailedException(
                    String.format("[DEXTNJ: ServerLicenseManager.loadLicenseFromFile] Not accessible file[%1$s].", licenseFile.getCanonicalPath()));
            }
            
            fs = new FileInputStream(licenseFile);
            isr = new InputStreamReader(fs, "UTF-8");
            br = new BufferedReader(isr);
            
            String line = null;
            String[] tokens = null;
            boolean isFirstLine = true;
            while(null != (line = br.readLine()))
            {
                // line 의 첫째 줄에서 BOM 이 읽혀 문제를 만들 수 있다.
                if(isFirstLine)
                {
                    // Only the first line is stripped, since a byte order mark can appear only at
                    // the start of the file.
                    line = NJStringUtil.dicardUtf8Bom(line);
                    isFirstLine = false;
                }
                
                // The whole line is upper-cased, so stored values are upper case too. Only a line
                // with exactly one '=' gives two tokens: 'PID=' yields one token because split
                // drops trailing empty strings, and 'A=B=C' yields three, so both are ignored.
                // Blank lines and unknown keys are skipped, and a repeated key keeps its last
                // value.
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
        catch(DEXTUploadNJAuthenticateFailedException e)
        {
            // Rethrown unchanged so the message built above reaches the caller as it is.
            throw e;
        }
        catch(FileNotFoundException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseManager.loadLicenseFromFile]", e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseManager.loadLicenseFromFile]", e);
        }
        catch(IOException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseManager.loadLicenseFromFile]", e);
        }
        finally
        {
            // Runs on success and on every throw, so the file is not left open.
            NJIoUtil.closeIO(br, isr, fs);
        }
        
        // Keys absent from the file leave their fields null: isEvaluation rejects a missing PID or
        // SN, while missing OTP and AUTHKEY together mark a first run.
        return license;
    }
    
    /**
     * 평가판인가 판단한다.
     * @param license
     * @return
     */
    private boolean isEvaluation(ServerLicense license)
    {
        // PID and SN are required on both paths, so their absence is an Error rather than a trial.
        if(NJStringUtil.isNullOrWhiteSpace(license.getPid()))
        {
            NJLicenseInformation.setResult(AuthenticationResult.Error);
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseManager.isEvaluation] The PID(Product ID) does not exist.");
        }
        
        if(NJStringUtil.isNullOrWhiteSpace(license.getSn()))
        {
            NJLicenseInformation.setResult(AuthenticationResult.Error);
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseManager.isEvaluation] The SN(Serial Number) doese not exist.");
        }
        
        // Both must match; a trial PID with any other SN goes to the paid path, where it fails the
        // prefix check.
        return
            EVALUATION_PID.equalsIgnoreCase(license.getPid()) && EVALUATION_SN.equalsIgnoreCase(license.getSn());
    }
    
    /**
     * 평가판 라이센스 인증
     * 
     * @param license
     */
    private void authenticateToEvaluation(ServerLicense license)
    {
        String otp = license.getOtp();
        String authkey = license.getAuthkey();
        
        
        // Both empty means a first run: stamp the license with host and date digests, persist it,
        // and accept.
        if(NJStringUtil.isNullOrWhiteSpace(otp) && NJStringUtil.isNullOrWhiteSpace(authkey))
        {
            // 신규 평가판 라이센스 설치
            this.setEvaluationLicense(license);
            // Written before the result is set, so a write failure throws and no Evaluation result
            // is recorded.
            this.writeLicenseToFile(license);
            
            NJLicenseInformation.setResult(AuthenticationResult.Evaluation);
        }
        else if(!(NJStringUtil.isNullOrWhiteSpace(otp) || NJStringUtil.isNullOrWhiteSpace(authkey)))
        {
            // 이미 설치된 평자판 라이센스
            if(isAvailableEvaluation(license))
            {
                NJLicenseInformation.setResult(AuthenticationResult.Evaluation);
            }
            else
            {
                // Expired covers both a different host and a date digest outside the window, since
                // isAvailableEvaluation returns false for either without telling them apart.
                NJLicenseInformation.setResult(AuthenticationResult.Expired);
                throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateToEvaluation] Evaluation period of the product has expired.");
            }
        }
        else
        {
            // OTP, AUTHKEY 정보 중 하나만 있다.
            NJLicenseInformation.setResult(AuthenticationResult.Error);
            // setEvaluationLicense always sets both values, so a file holding only one of them was
            // not produced by that step.
            throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: ServerLicenseManager.authenticateToEvaluation] It is an evaluation license that OTP or AUTHKEY information is missing.");
        }
    }
    
    /**
     * 평가판 라이센스를 설정한다.
     * 
     * @param license
     */
    private void setEvaluationLicense(ServerLicense license)
    {
        InetAddress inet = null;
        try
        {
            // A failed host lookup throws here without setting a result.
            inet = java.net.InetAddress.getLocalHost();
        }
        catch(UnknownHostException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: ServerLicenseManager.setEvaluationLicense] The local host name could not be resolved into an address.");
        }
        
        // Upper-cased the same way isAvailableEvaluation does, so the two digests are computed
        // from identical input.
        String hostName = inet.getHostName().toUpperCase();
        
        license.setOtp(NJSecurityUtil.makeMd5Digest(hostName));
        
        // 오늘 날짜에 대한 md5 값을 취한다.
        String ymd = createDateStringFromToday(0);
        // Day 0 is today; isAvailableEvaluation later searches back from its own today for this
        // same digest.
        license.setAuthkey(NJSecurityUtil.makeMd5Digest(ymd));
    }
    
    /**
     * 라이센스 정보를 라이센스 파일로 만든다.
     * @param license
     */
    private void writeLicenseToFile(ServerLicense license)
    {
        FileWriter fw = null;
        BufferedWriter bw = null;
        
        try
        {
            // Overwrites the whole file with the four key lines from toFileContent, so any other
            // lines the file held are lost.
            fw = new FileWriter(license.getLicenseFile());
            bw = new BufferedWriter(fw);
            bw.write(license.toFileContent());
        }
        catch(IOException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseManager.writeLicenseToFile]", e);
        }
        finally
        {
            NJIoUtil.closeIO(bw, fw);
        }
    }
    
    /**
     * 오늘부터 agoDays만큼 이전의 날짜를 생성해서 문자열로 만든다.
     * 
     * @param agoDays
     * @return
     */
    private String createDateStringFromToday(int agoDays)
    {
        Calendar cal = Calendar.getInstance();
        // Subtracting through Calendar rolls across month and year boundaries.
        cal.add(Calendar.DATE, -agoDays);
        
        // Year, zero-based Calendar month and day of month are joined without padding, so the
        // string is not fixed width; only digest equality is used, so every caller must build it
        // through this method.
        return
            String.format("%1$d%2$d%3$d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    }
    
    /**
     * 이용할 수 있는 평가판인가 검사하여 반환한다.
     * @param license
     * @return
     */
    private boolean isAvailableEvaluation(ServerLicense license)
    {
        InetAddress inet = null;
        try
        {
            inet = java.net.InetAddress.getLocalHost();
        }
        catch(UnknownHostException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: ServerLicenseManager.isAvailableEvaluation] The local host name could not be resolved into an address.");
        }
        
        String hostName = inet.getHostName().toUpperCase();
        
        // OTP
        // 최초 설치된 컴퓨터에서만 이용 가능
        if(!license.getOtp().equals(NJSecurityUtil.makeMd5Digest(hostName)))
        {
            return false;
        }
        
        // AUTHKEY
        // 오늘부터 EVALUATION_LIMIT 일수만큼 사용가능
        for(int i = 0; i < EVALUATION_LIMIT; i++)
        {
            String md5Date = NJSecurityUtil.makeMd5Digest(createDateStringFromToday(i));
            if(license.getAuthkey().equalsIgnoreCase(md5Date))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 정품 라이센스 인증을 시도한다.
     * @param license
     * @param domain
     */
    private void authenticateCertificateLicense(
        ServerLicense license
        , String domain)
    {
        String otp = license.getOtp();
        String authkey = license.getAuthkey();
        
        // Checked before OTP and AUTHKEY so a PID for another product never reaches the server.
        if(!license.getPid().startsWith(PID_PREFIX))
        {
            NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
            
            throw new DEXTUploadNJAuthenticateFailedException(
                String.format("[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Your license[%1$s] is not acceptable for this product. Please make sure your license."
                    , license.getPid()));
        }
        
        // Both empty means first activation: authenticateThroughHttp writes the server-issued OTP
        // and AUTHKEY into license on a 600 reply.
        if(NJStringUtil.isNullOrWhiteSpace(otp) && NJStringUtil.isNullOrWhiteSpace(authkey))
        {
            // 신규 정품 인증
            int code = this.authenticateThroughHttp(license, domain);
            
            switch(code)
            {
                case HTTP_AUTHENTICATION_CODE_OK:
                    // 인증된 라이센스 정보를 성공적으로 받았으면 저장해 둔다.
                    this.writeLicenseToFile(license);
                    NJLicenseInformation.setResult(AuthenticationResult.ServerOk);
                    break;
                    
                // Failures to get or read an answer are reported as NotYet, while the server's
                // explicit refusals below are reported as ServerFail.
                case HTTP_AUTHENTICATION_CODE_NOTRY:
                    NJLicenseInformation.setResult(AuthenticationResult.NotYet);
                    throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Server authentication cannot be tried. Internet access is blocked or filtered, or 'vendor.example' cannot be found from DNS.");
                    
                case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
                    NJLicenseInformation.setResult(AuthenticationResult.NotYet);
                    throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Server authentication error(500, 404, etc.) occurred. Please contact Example Vendor Inc.");
                    
                case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
                    NJLicenseInformation.setResult(AuthenticationResult.NotYet);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] There is a problem with authentication result. Please contact Example Vendor Inc.");
                    
                case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
                    NJLicenseInformation.setResult(AuthenticationResult.NotYet);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] There is a problem during authentication process. Please contact Example Vendor Inc.");
                    
                case HTTP_AUTHENTICATION_CODE_FAIL:
                    NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Server authentication has failed. Please make sure the PID(Product ID), SN(Serial Number) and try again.");

                case HTTP_AUTHENTICATION_CODE_VERSIONERR:
                    NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Your license cannot use current product. Please change the product with proper version, or purchase MT license.");

                case HTTP_AUTHENTICATION_CODE_TARGETERR:
                    NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Your license is already used at another server. If you want to check an available server of the license, please visit our site and modify your information(installation) of the license.");
            }
        }
        else if(!(NJStringUtil.isNullOrWhiteSpace(otp) || NJStringUtil.isNullOrWhiteSpace(authkey)))
        {
            // 설치된 정품 라이센스
            // 1. http 통신 인증 (이 경우 서버로부터 새로운 otp, authkey를 받을 수 있으므로 백업해 두어야 한다.)
            //		okay -> 받은 otp, authkey가 기존 값과 같으면 성공, 다르면 실패
            //		fail -> 틀린 정보이므로 오류 메시지 내보냄. localAuthentication 시도 안함
            //		오류메시지 내보냄(통신불가능, 500, 404 등) -> 2. local authentication
            // 2. http 통신 불가시 authenticateLocally로 판별
            //		okay -> 성공. http 통신 외의 어떤 정보도 교체 불가
            //		fail -> 실패, 오류 메시지 내보냄
            
            // otp, authkey 정보를 백업해 둔다.
            String tempOTP = license.getOtp();
            String tempAUTHKEY = license.getAuthkey();
            
            // Same request as first activation, but here a successful reply is only compared with
            // the saved values and never written to the file.
            int code = this.authenticateThroughHttp(license, domain);
            
            switch(code)
            {
                case HTTP_AUTHENTICATION_CODE_OK:
                    // otp, authkey 정보가 변경된 경우 성공으로 판단하지 않는다.
                    if(tempOTP.equalsIgnoreCase(license.getOtp())
                        && tempAUTHKEY.equalsIgnoreCase(license.getAuthkey()))
                    {
                        NJLicenseInformation.setResult(AuthenticationResult.ServerOk);
                    }
                    else
                    {
                        NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                        throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Server authentication has failed. OTP, AUTHKEY do not match.");
                    }
                    
                    break;
                    
                case HTTP_AUTHENTICATION_CODE_NOTRY:
                case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
                case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
                case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
                    // 서버로 부터의 인증 결과가 정상적으로 해석되지 못하면 로컬 서버 정보로 판단한다.
                    
                    // 로컬 정보로 판별해야 하기 때문에 인증서버로부터 새로 받은 otp, authkey는 무시되어야한다.
                    license.setOtp(tempOTP);
                    license.setAuthkey(tempAUTHKEY);
                    
                    // Reached only when the server gave no usable answer; an explicit refusal
                    // below never falls back to the local check.
                    if(this.authenticateLocally(license))
                    {
                        NJLicenseInformation.setResult(AuthenticationResult.ServerOk);
                    }
                    else
                    {
                        NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                        throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Local authentication has failed.");
                    }
                    break;
                    
                case HTTP_AUTHENTICATION_CODE_FAIL:
                    NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Server authentication has failed. Please make sure the PID(Product ID), SN(Serial Number) and try again.");

                case HTTP_AUTHENTICATION_CODE_VERSIONERR:
                    NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Your license cannot use current product. Please change the product with proper version, or purchase MT license.");

                case HTTP_AUTHENTICATION_CODE_TARGETERR:
                    NJLicenseInformation.setResult(AuthenticationResult.ServerFail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] Your license is already used at another server. If you want to check an available server of the license, please visit our site and modify your information(installation) of the license.");
            }
        }
        else
        {
            // OTP, AUTHKEY 정보 중 하나만 있다.
            NJLicenseInformation.setResult(AuthenticationResult.Error);
            // Only one of OTP and AUTHKEY is present, which neither activation path produces.
            throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: ServerLicenseManager.authenticateCertificateLicense] It is a license that the OTP or AUTHKEY information is missing.");
        }
    }
    
    /**
     * 서버로 부터 인증을 받아온다.
     * @param license
     * @param domain
     * @return HTTP_AUTHENTICATION_CODE_* 값
     */
    private int authenticateThroughHttp(ServerLicense license, String domain)
    {
        InetAddress inet = null;
        try
        {
            inet = java.net.InetAddress.getLocalHost();
        }
        catch(UnknownHostException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: ServerLicenseManager.authenticateThroughHttp] The local host name could not be resolved into an address.");
        }
        // The host name is sent upper-cased and the IP as a literal address string.
        String hostName = inet.getHostName().toUpperCase();
        String ip = inet.getHostAddress();
        
        // Any data model value containing '64' reports 64; a missing property reports 32.
        String cpu = System.getProperty("sun.arch.data.model");
        cpu = (null != cpu && 0 <= cpu.indexOf("64")) ? "64" : "32";
        
        String data = String.format(URL_QUERY,
                                    license.getPid(),
                                    license.getSn(),
                                    hostName,
                                    ip,
                                    "2.13.0",
                                    cpu,
                                    domain);
        
        // retCode starts at NOTRY (0) and statusCode at 0, so an IOException before any response
        // is classified as NOTRY.
        int retCode = 0;
        int statusCode = 0;
        String message = "";
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(HTTP_AUTHENICATION_PATH);
            conn = (HttpURLConnection) url.openConnection();
            // Three-second connect and read limits bound how long the caller waits; a timeout
            // surfaces as an IOException and is classified by the status read so far.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            // Enabling output makes the connection send the form as a POST body.
            conn.setDoOutput(true);
            
            OutputStreamWriter ow = null;
            try
            {
                ow = new OutputStreamWriter(conn.getOutputStream());
                ow.write(data);
                ow.flush();
            }
            finally
            {
                NJIoUtil.closeIO(ow);
            }
            
            // Read before the body: for a 4xx or 5xx status getInputStream throws an IOException,
            // and the saved status then selects SERVERPROBLEM.
            statusCode = conn.getResponseCode();
            
            InputStreamReader ir = null;
            BufferedReader br = null;
            try
            {
                ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
                br = new BufferedReader(ir);
                
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    // Lines are joined without separators, so a multi-line reply is parsed as one
                    // string.
                    message = message.concat(line);
                }
            }
            finally
            {
                NJIoUtil.closeIO(br, ir);
            }
            
            if (message == null)	// access문제
            {
                retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
            }
            else
            {
                // A reply '600,abc,def' gives tokens 600, ABC and DEF, which become the new OTP
                // and AUTHKEY; 601, 602 and 603 map to FAIL, VERSIONERR and TARGETERR, and any
                // other first token, including the single empty token of an empty reply, is
                // ILLEGALRESP.
                String[] tokens = message.toUpperCase().split(",");
                if(tokens.length > 0)
                {
                    if (tokens[0].trim().equals("600"))		// 600,otp,authkey
                    {
                        // Only this branch changes the license, and only in memory; whether to
                        // persist it is decided by authenticateCertificateLicense.
                        license.setOtp(tokens[1].trim());
                        license.setAuthkey(tokens[2].trim());
                        retCode = HTTP_AUTHENTICATION_CODE_OK;
                    }
                    else if (tokens[0].trim().equals("601"))
                    {
                        retCode = HTTP_AUTHENTICATION_CODE_FAIL;
                    }
                    else if (tokens[0].trim().equals("602"))
                    {
                        retCode = HTTP_AUTHENTICATION_CODE_VERSIONERR;
                    }
                    else if (tokens[0].trim().equals("603"))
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
        catch(MalformedURLException e)
        {
            // 이 에러는 발생하지 않아야 하는 에러이다.
            retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        }
        catch(IOException e)
        {
            // A failure after a status of 400 or above means the server answered with an error;
            // failures before any status, such as DNS errors or timeouts, are reported as NOTRY.
            if(statusCode >= 400)
            {
                retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
            }
            else
            {
                retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
            }
        }
        catch(Exception e)
        {
            // Catches anything else, such as an index error from a 600 reply with fewer than three
            // fields, and reports UNKNOWNERR.
            retCode = HTTP_AUTHENTICATION_CODE_UNKNOWNERR;
        }
        finally
        {
            try
            {
                // Disconnect errors are ignored so they cannot replace the code already chosen.
                if(null != conn)
                {
                    conn.disconnect();
                }
            }
            catch(Exception e1)
            {
                // do not care
            }
        }
        
        return retCode;
    }
    
    /**
     * 로컬 인증을 시도한다.
     * @return
     */
    private boolean authenticateLocally(ServerLicense license)
    {
        InetAddress inet = null;
        try
        {
            inet = java.net.InetAddress.getLocalHost();
        }
        catch(UnknownHostException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: ServerLicenseManager.authenticateLocally] The local host name could not be resolved into an address.");
        }
        
        String hostName = inet.getHostName().toUpperCase();
        
        // 저장할 때 만드는 방식과 동일하게 otp 와 authkey를 만들어 본다.
        // otp 는 라이센스 정보 하나만 나오는 샘플에 해당되므로 otp도 같이 검증해 준다.
        String otp = NJSecurityUtil.makeMd5Digest(
                            String.format("%1$s%2$s%3$s%1$s%2$s%3$s", license.getPid(), license.getSn(), hostName));
        String auth = NJSecurityUtil.makeMd5Digest(
                            String.format("%1$s%2$s%3$s%4$s", license.getPid(), license.getSn(), hostName, otp));
        
        // Both values must match, ignoring case, so a license copied to a host with a different
        // name fails.
        if(otp.equalsIgnoreCase(license.getOtp()) && auth.equalsIgnoreCase(license.getAuthkey()))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * 라이센스 정보를 담기 위한 클래스
     */
    private class ServerLicense
    {
        /**
         * Each field stays null until a matching key is read from the file or an authentication
         * step sets it.
         */
        private String pid;
        private String sn;
        private String otp;
        private String authkey;
        private File licenseFile;
        
        public String getPid()
        {
            return pid;
        }
        public void setPid(String pid)
        {
            this.pid = pid;
        }
        
        public String getSn()
        {
            return sn;
        }
        public void setSn(String sn)
        {
            this.sn = sn;
        }
        
        public String getOtp()
        {
            return otp;
        }
        public void setOtp(String otp)
        {
            this.otp = otp;
        }
        
        public String getAuthkey()
        {
            return authkey;
        }
        public void setAuthkey(String authkey)
        {
            this.authkey = authkey;
        }
        
        public File getLicenseFile()
        {
            return licenseFile;
        }
        public void setLicenseFile(File licenseFile)
        {
            this.licenseFile = licenseFile;
        }
        
        /**
         * 라이센스 파일에 기재될 데이터로 내용물을 만든다.
         * @return
         */
        public String toFileContent()
        {
            // The platform line separator is safe to use because readLine ends a line on \n, \r or
            // \r\n.
            String ls = System.getProperty("line.separator");
            
            StringBuilder sb = new StringBuilder();
            // Upper-case keys in the same KEY=VALUE form loadLicenseFromFile parses, so a written
            // file reads back into the same four fields.
            sb.append(String.format("PID=%1$s%2$s", this.getPid(), ls));
            sb.append(String.format("SN=%1$s%2$s", this.getSn(), ls));
            sb.append(String.format("OTP=%1$s%2$s", this.getOtp(), ls));
            sb.append(String.format("AUTHKEY=%1$s%2$s", this.getAuthkey(), ls));
            
            return sb.toString();
        }
        
        @Override
        public String toString()
        {
            // Returns the file text, so printing a license shows its OTP and AUTHKEY.
            return this.toFileContent();
        }
    }
}
