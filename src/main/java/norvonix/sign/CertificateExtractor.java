/*
 * Base of the extractors that CertificateExtractorFactory hands out: each one reads the
 * certificates of a signer out of the signed bytes it was given.
 */
package norvonix.sign;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

public abstract class CertificateExtractor {

    protected byte[] signedBytes;

    public abstract Certificate[] extract();

    /**
     * The certificates that extract returns, as a list.
     */
    public List<Certificate> extractChain() {
        return Arrays.asList(extract());
    }
}
