/*
 * Holds one decoded license record (product id, serial, license type, service count, service names
 * and expiry date) and can write it back as pipe-separated key=value text. clear() runs from the
 * constructor, so a new instance starts with null strings, type -1, zero services, no expiry and
 * an empty list.
 */
package brarerix.dextuploadnj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DomainLicense {
	private String pid;
	private String sn;
	private int licenseType;
	private int serviceCount;
	private List<String> services = new ArrayList<String>();
	private Date expired;
	
	public DomainLicense() {
		clear();
	}
	
	public String getPid() { return this.pid; }
	public void setPid(String pid) { this.pid = pid; }
	
	public String getSn() { return this.sn; }
	public void setSn(String sn) { this.sn = sn; }
	
	/**
	 * Returns the live list, not a copy: loadLicenseInfo fills it through this getter and clear()
	 * empties it the same way.
	 */
	public List<String> getServices() { return this.services; }
	
	public int getLicenseType() { return this.licenseType; }
	public void setLicenseType(int licenseType) { this.licenseType = licenseType; }
	
	public int getServiceCount() { return this.serviceCount; }
	public void setServiceCount(int serviceCount) { this.serviceCount =  serviceCount; }

	public Date getExpired() { return this.expired; }
	public void setExpired ( Date expired ) { this.expired = expired; }
	
	public void clear() {
		setPid(null);
		setSn(null);
		setLicenseType(-1);
		setServiceCount(0);
		setExpired((Date)null);
		getServices().clear();
	}
	
	@Override
	public String toString() {
		// Type 0 also writes expired=yyyyMMdd and type 1 leaves it out. Any other type throws,
		// including the -1 that clear() sets. Services are joined with ';', the separator
		// loadLicenseInfo splits on.
		if(licenseType == 0) {
			return String.format(
				"pid=%s|sn=%s|ml=%d|sl=%d|services=%s|expired=%s",
				pid,
				sn,
				licenseType,
				serviceCount,
				NJStringUtil.join(services, ";"),
				new SimpleDateFormat("yyyyMMdd").format(expired)
			);
		} else if(licenseType == 1) {
			return String.format(
				"pid=%s|sn=%s|ml=%d|sl=%d|services=%s",
				pid,
				sn,
				licenseType,
				serviceCount,
				NJStringUtil.join(services, ";")
			);
		} else {
			throw new DEXTUploadNJAuthenticateFailedException("The value of the licenseType field should be 0 or 1.");
		}
	}
}
