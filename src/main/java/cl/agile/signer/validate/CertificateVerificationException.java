package cl.agile.signer.validate;

/**
 * The certificate failed a check: it is revoked, or its revocation status could not be read.
 */
public class CertificateVerificationException extends Exception {

	public CertificateVerificationException(String message) {
		super(message);
	}

	/**
	 * Keeps the I/O or parsing failure that prevented the check as the cause.
	 */
	public CertificateVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
