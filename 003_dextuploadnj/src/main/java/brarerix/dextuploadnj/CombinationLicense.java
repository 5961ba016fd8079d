/*
 * Holds the fields parsed from a combination license and renders them back in pipe-separated
 * name=value form. clear resets every field and empties the services list in place, and the
 * constructor calls it. A fresh object therefore has licenseType -1, which toString rejects until
 * a type of 0 or 1 is set.
 */
package brarerix.dextuploadnj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CombinationLicense {
	
	private String pid;
	private String sn;
	/**
	 * The same instance is handed out by getServices and emptied by clear; with no setter, callers
	 * fill it through the returned list.
	 */
	private List<String> services = new ArrayList<String>();
	/**
	 * Set to -1 by clear; only 0 and 1 can be rendered by toString.
	 */
	private int licenseType;    // 0 or 1
	private int serviceCount;   // count of services
	private boolean usingHD;
	private Date expired;

	public CombinationLicense()
	{
		clear();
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
  
    public boolean isUsingHD() {
        return usingHD;
    }

    public void setUsingHD(boolean usingHD) {
        this.usingHD = usingHD;
    }

    public void clear()
    {
    	setPid(null);
    	setSn(null);
    	setLicenseType(-1);
    	setServiceCount(0);
    	setUsingHD(false);
    	setExpired(null);
    	
    	getServices().clear();
    }

    @Override
    public String toString()
    {
        // Both forms write licenseType as ml and serviceCount as sl, and join services with ";".
        // Type 0 appends expired as yyyyMMdd, so expired must be set; type 1 appends hd as 1 or 0
        // instead.
        if (licenseType == 0)
        {
            return String.format("pid=%s|sn=%s|ml=%d|sl=%d|services=%s|expired=%s", 
                    pid,
                    sn,
                    licenseType,
                    serviceCount,
                    NJStringUtil.join(services, ";"),
                    new SimpleDateFormat("yyyyMMdd").format(expired));
        }
        else if (licenseType == 1)
        {
            return String.format("pid=%s|sn=%s|ml=%d|sl=%d|services=%s|hd=%d", 
                    pid,
                    sn,
                    licenseType,
                    serviceCount,
                    NJStringUtil.join(services, ";"),
                    (usingHD ? 1 : 0));
        }
        else
        {
            throw new DEXTUploadNJAuthenticateFailedException("The value of the licenseType field should be 0 or 1.");
        }
    }
    
}
