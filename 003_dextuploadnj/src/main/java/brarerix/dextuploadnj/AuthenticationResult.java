/*
 * Authentication outcomes; AuthenticationComponent authenticates only while the stored value is
 * NotYet.
 */
package brarerix.dextuploadnj;

public enum AuthenticationResult {
	NotYet,
	Error,
	Evaluation,
	Expired,
	ServerFail,
	ServerOk,
	Commercial;
}
