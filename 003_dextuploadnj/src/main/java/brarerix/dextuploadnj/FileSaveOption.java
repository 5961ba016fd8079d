package brarerix.dextuploadnj;

/**
 * Holds the settings of one file save: target directory, target name, overwrite, copy and NFC
 * normalisation of the name. A null or empty directory means the default repository, and a null
 * or empty name means the client's filename.
 */
public class FileSaveOption implements Cloneable {
	
	private String targetDirectoryPath;
	
	private String targetFilename;
	
	/**
	 * false: an existing file is kept and the new one gets a unique name.
	 */
	private boolean overwrite;
	
	/**
	 * false: the temp file is moved.
	 */
	private boolean copy;
	
	private boolean nfc;

	public FileSaveOption(String targetDirectoryPath, String targetFilename,
			boolean overwrite, boolean copy, boolean nfc) {
		super();
		this.setTargetDirectoryPath(targetDirectoryPath);
		this.setTargetFilename(targetFilename);
		this.setOverwrite(overwrite);
		this.setCopy(copy);
		this.nfc = nfc;
	}

	/**
	 * Defaults are the default repository, the client's filename, no overwrite, move and no NFC.
	 */
	public FileSaveOption() {
		
		this(null, null, false, false, false);
	}
	
	public String getTargetDirectoryPath() {
		return targetDirectoryPath;
	}

	public void setTargetDirectoryPath(String targetDirectoryPath) {
		this.targetDirectoryPath = targetDirectoryPath;
	}

	public String getTargetFilename() {
		return targetFilename;
	}

	public void setTargetFilename(String targetFilename) {
		this.targetFilename = targetFilename;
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
			throw new DEXTUploadNJException("[DEXTNJ: FileSaveOption.clone]", e);
		}
	}
}
