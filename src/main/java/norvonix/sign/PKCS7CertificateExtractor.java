/*
 * Recovers signer certificates from a CMS/PKCS#7 signed-data blob, keeping only certificates
 * against which a signer's signature verifies. extract parses the bytes given to the constructor
 * and looks up candidates for each signer in the embedded certificate store. It returns them only
 * if their count equals the number of signers; almost every failure gives an empty array rather
 * than an exception.
 */
package norvonix.sign;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKCS7CertificateExtractor extends CertificateExtractor {

    /**
     * Stores the bytes in the field inherited from CertificateExtractor, where extract reads them.
     */
    public PKCS7CertificateExtractor(byte[] signedBytes) {
        this.signedBytes = signedBytes;
    }

    /**
     * The Bouncy Castle provider is needed for the "BC" lookups below. Repeated calls do not
     * install it twice, because addProvider ignores a provider name that is already present.
     */
    @Override
    public Certificate[] extract() {
        // add providers
        Security.addProvider(new BouncyCastleProvider());

        // Initial state, an empty chain
        ArrayList<Certificate> certList = new ArrayList<Certificate>();

        CMSSignedData s;
        try {
            // Parse the signed bytes
            s = new CMSSignedData(signedBytes);
        } catch (CMSException e) {
            e.printStackTrace();
            // Bytes that do not parse as CMS signed data give an empty array.
            return new Certificate[0];
        }

        /**
         * Retrieve the certificates and CRLs generic "Collection" type.
         */
        CertStore certs;
        try {
            // Embedded certificates and CRLs are exposed as a collection store that can be
            // searched by signer identifier.
            certs = s.getCertificatesAndCRLs("Collection", "BC");
        } catch (NoSuchAlgorithmException e) {
            return new Certificate[0];
        } catch (NoSuchProviderException e) {
            return new Certificate[0];
        } catch (CMSException e) {
            return new Certificate[0];
        }

        /**
         * Check for the signers with their certificates
         */
        SignerInformationStore signers = s.getSignerInfos();

        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();

            /**
             * For each signer get the matching certificates
             */
            Collection certCollection;
            try {
                // A signer with no matching certificate adds nothing to the list, which then fails
                // the count check below.
                certCollection = certs.getCertificates(signer.getSID());
            } catch (CertStoreException e) {
                return new Certificate[0];
            }

            if (certCollection.isEmpty()) {
                continue;
            }

            /**
             * For non-empty certificate collections, verify the signer against each certificate
             */
            Iterator certIt = certCollection.iterator();
            while (certIt.hasNext()) {
                X509Certificate cert = (X509Certificate) certIt.next();

                boolean result;
                try {
                    // verify also checks the certificate's validity period. An expired or
                    // not-yet-valid certificate empties the whole result, while other verification
                    // errors only skip this certificate.
                    result = signer.verify(cert, "BC");
                    if (result == true) {
                        certList.add(cert);
                    }
                } catch (CertificateExpiredException e) {
                    return new Certificate[0];
                } catch (CertificateNotYetValidException e) {
                    return new Certificate[0];
                } catch (NoSuchAlgorithmException e) {
                    return new Certificate[0];
                } catch (NoSuchProviderException e) {
                    return new Certificate[0];
                } catch (CMSException e) {
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // The number of verified certificates must equal the number of signers. For example, two
        // signers and one verified certificate give 1 != 2 and an empty array.
        if (c.size() != certList.size()) {
            return new Certificate[0];
        }

        // return the certificate chain
        Certificate[] certChain = certList.toArray(new Certificate[certList.size()]);

        return certChain;
    }

    @Override
    public List<Certificate> extractChain() {
        return super.extractChain();
    }

}
