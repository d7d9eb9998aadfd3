/*
 * Maps a file type to a certificate extractor: a case-insensitive "pkcs7" wraps the bytes in a
 * PKCS7CertificateExtractor, and any other type returns null.
 */
package norvonix.sign;

public class CertificateExtractorFactory {

    private CertificateExtractorFactory() {
    }

    public static CertificateExtractor getInstance(String fileType, String fileName, byte[] fileData) {
        CertificateExtractor certExtractor = null;

        if (fileType.equalsIgnoreCase("pkcs7")) {
            certExtractor = new PKCS7CertificateExtractor(fileData);
        }

        return certExtractor;
    }
}
