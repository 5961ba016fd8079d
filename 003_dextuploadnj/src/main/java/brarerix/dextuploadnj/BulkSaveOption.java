package brarerix.dextuploadnj;

/**
 * Holds the settings shared by a save of all files: target directory, overwrite, copy and NFC
 * normalisation of the names. A null or empty directory means the default repository; each file
 * keeps the client's filename.
 */
public class BulkSaveOption implements Cloneable {
	
	private String targetDirectoryPath;
	
	/**
	 * false: an existing file is kept and the new one gets a unique name.
	 */
	private boolean overwrite;
	
	/**
	 * false: the temp files are moved.
	 */
	private boolean copy;
	
	private boolean nfc;

	public BulkSaveOption(String targetDirectoryPath, boolean overwrite, boolean copy, boolean nfc) {
		super();
		this.setTargetDirectoryPath(targetDirectoryPath);
		this.setOverwrite(overwrite);
		this.setCopy(copy);
		this.nfc = nfc;
	}

	/**
	 * Defaults are the default repository, no overwrite, move and no NFC.
	 */
	public BulkSaveOption() {
		
		this(null, false, false, false);
	}
	
	public String getTargetDirectoryPath() {
		return targetDirectoryPath;
	}

	public void setTargetDirectoryPath(String targetDirectoryPath) {
		this.targetDirectoryPath = targetDirectoryPath;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public boolean isNfc() {
		return nfc;
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new DEXTUploadNJException("[DEXTNJ: BulkSaveOption.clone]", e);
		}
	}
}
