package brabevio.license;

/**
 * The result of authentication.
 *
 */
public enum AuthenticationResult {
    NotYet,
    Error,
    Evaluation,
    Expired,
    ServerFail,
    ServerOk,
    Commercial,
}
