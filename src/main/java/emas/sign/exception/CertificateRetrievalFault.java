package emas.sign.exception;

/**
 * Checked fault raised by the CMS/PKCS7 signing component.
 */
public class CertificateRetrievalFault extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateRetrievalFault(String message) {
		super(message);
	}

	public CertificateRetrievalFault(String message, Throwable cause) {
		super(message, cause);
	}
}
