/*
 * Records which license source AuthenticationComponent used to authenticate.
 */
package brarerix.dextuploadnj;

enum AuthenticationType {
	Unknown,
	Server,
	ServerXml,
	Domain,
	Combination;
}
