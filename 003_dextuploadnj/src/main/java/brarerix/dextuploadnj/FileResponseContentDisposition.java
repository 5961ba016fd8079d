/*
 * Chooses the Content-Disposition form: inline with a name, bare attachment, or attachment with a
 * name.
 */
package brarerix.dextuploadnj;

public enum FileResponseContentDisposition {
	Inline,
	Attachment,
	AttachmentWithName
}
