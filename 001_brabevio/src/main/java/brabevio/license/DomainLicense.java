/*
 * Holds the fields decoded from a domain authKey: product id, serial number, license type,
 * permitted service count, service list and an evaluation expiry date. clear sets the empty state
 * that the constructor starts from. toString writes the fields back as pipe-separated pid, sn, ml,
 * sl and services fields, like CombinationLicense but without hd.
 */
package brabevio.license;

import brabevio.JKStringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The information of a Domain license.
 *
 */
class DomainLicense {

    private String pid;
    private String sn;
    /**
     * -1 after clear. toString accepts only 0, the evaluation form with an expiry, and 1.
     */
    private int licenseType;
    private int serviceCount;
    /**
     * getServices returns this list itself, so callers fill it directly and clear empties it in
     * place.
     */
    private List<String> services = new ArrayList<String>();
    
    // only for Evaluation
    private Date expired;

    public DomainLicense() {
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
    
    public void clear() {
        this.setPid(null);
        this.setSn(null);
        this.setLicenseType(-1);
        this.setServiceCount(0);
        this.setExpired(null);
        this.getServices().clear();
    }

    @Override
    public String toString() {
        String result;
        // Type 0 also writes the expiry as yyyyMMdd and needs expired to be set. Type 1 omits it.
        // Any other value, including the -1 left by clear, throws.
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
                    "pid=%s|sn=%s|ml=%d|sl=%d|services=%s",
                    this.pid,
                    this.sn,
                    this.licenseType,
                    this.serviceCount,
                    JKStringUtil.join(this.services, ";")
            );
        } else {
            throw new JKAuthFailedException("The value of the licenseType field should be 0 or 1.");
        }
        return result;
    }
}
