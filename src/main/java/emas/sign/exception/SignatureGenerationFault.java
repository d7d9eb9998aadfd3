package emas.sign.exception;

/**
 * Checked fault raised by the CMS/PKCS7 signing component.
 */
public class SignatureGenerationFault extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureGenerationFault(String message) {
		super(message);
	}

	public SignatureGenerationFault(String message, Throwable cause) {
		super(message, cause);
	}
}
