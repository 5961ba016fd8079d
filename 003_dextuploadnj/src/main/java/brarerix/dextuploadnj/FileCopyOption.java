/*
 * Selects how MultipartFileItem.copyFile copies a temp file to its target.
 */
package brarerix.dextuploadnj;

public enum FileCopyOption {
	Stream,
	Channel,
	ScatterGather,
	MemoryMapping
}
