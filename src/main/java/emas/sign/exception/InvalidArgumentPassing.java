package emas.sign.exception;

/**
 * Checked fault raised by the CMS/PKCS7 signing component.
 */
public class InvalidArgumentPassing extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentPassing(String message) {
		super(message);
	}

	public InvalidArgumentPassing(String message, Throwable cause) {
		super(message, cause);
	}
}
