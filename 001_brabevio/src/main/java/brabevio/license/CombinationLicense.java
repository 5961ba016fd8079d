/*
 * Holds the fields decoded from a combination authKey: product id, serial number, license type,
 * permitted service count, service list, a hardware flag and an evaluation expiry date. clear sets
 * the empty state that the constructor starts from. toString writes the fields back in the
 * pipe-separated name=value layout that CombinationLicenseTool.loadLicenseInfo reads, with the
 * last field depending on the type.
 */
package brabevio.license;

import brabevio.JKStringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The information of a Combination license.
 *
 */
class CombinationLicense {

    private String pid;
    private String sn;
    /**
     * -1 after clear. loadLicenseInfo sets it from ml. CombinationLicenseTool treats 0 as
     * evaluation and 1 or 2 as commercial, with 2 enabling subdomain matching.
     */
    private int licenseType;
    /**
     * Taken from sl; it caps how many services entries authenticate examines.
     */
    private int serviceCount;
    /**
     * getServices returns this list itself, so loadLicenseInfo fills it directly and clear empties
     * it in place.
     */
    private List<String> services = new ArrayList<String>();
    /**
     * True only when the decoded hd field is exactly "1".
     */
    private boolean usingHD;
    
    // only for Evaluation
    private Date expired;

    public CombinationLicense() {
        this.clear();
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public List<String> getServices() {
        return services;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(int serviceCount) {
        this.serviceCount = serviceCount;
    }

    public Date getExpired() {
        return expired;
    }

    public void setExpired(Date expired) {
        this.expired = expired;
    }

    /**
     * @return the usingHD
     */
    public boolean isUsingHD() {
        return usingHD;
    }

    /**
     * @param usingHD the usingHD to set
     */
    public void setUsingHD(boolean usingHD) {
        this.usingHD = usingHD;
    }

    public void clear() {
        this.setPid(null);
        this.setSn(null);
        this.setLicenseType(-1);
        this.setServiceCount(0);
        this.setUsingHD(false);
        this.setExpired(null);
        this.getServices().clear();
    }

    @Override
    public String toString() {
        String result;
        // Type 0 also writes expired, which must be set. Type 1 writes hd as 1 or 0. Any other
        // value, including the -1 left by clear and type 2, throws.
        if (this.licenseType == 0) {
            // it is evaluation
            result = String.format(
                    "pid=%s|sn=%s|ml=%d|sl=%d|services=%s|expired=%s",
                    this.pid,
                    this.sn,
                    this.licenseType,
                    this.serviceCount,
                    JKStringUtil.join(this.services, ";"),
                    new SimpleDateFormat("yyyyMMdd").format(expired)
            );
        } else if (this.licenseType == 1) {
            result = String.format(
                    "pid=%s|sn=%s|ml=%d|sl=%d|services=%s|hd=%d",
                    this.pid,
                    this.sn,
                    this.licenseType,
                    this.serviceCount,
                    JKStringUtil.join(this.services, ";"),
                    this.usingHD ? 1 : 0
            );
        } else {
            throw new JKAuthFailedException("The value of the licenseType field should be 0 or 1.");
        }
        return result;
    }
}
