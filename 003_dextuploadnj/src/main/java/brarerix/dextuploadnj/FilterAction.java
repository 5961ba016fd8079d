package brarerix.dextuploadnj;

/**
 * When a file part breaks a filter condition, either an error is raised (Error) or the part's data
 * is discarded without being written (Flushing).
 */
public enum FilterAction {
	/**
	 * Consulted only after a filter has marked the part Filtered.
	 */
	Error, Flushing;
}
