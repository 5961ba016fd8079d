package brabevio.license;

/**
 * The type of license.
 *
 */
enum AuthenticationType {
    Unknown,
    Server,
    ServerXml,
    Domain,
    Combination,
}
