package emas.sign.exception;

/**
 * Checked fault raised by the CMS/PKCS7 signing component.
 */
public class PrivateKeyRetrievalFault extends Exception {

	private static final long serialVersionUID = 1L;

	public PrivateKeyRetrievalFault(String message) {
		super(message);
	}

	public PrivateKeyRetrievalFault(String message, Throwable cause) {
		super(message, cause);
	}
}
