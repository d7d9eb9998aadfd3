/*
 * Produces Base64-encoded PKCS#7 signed data over Base64 input, using the private key,
 * certificate, chain and provider taken from a KeystoreEntry. calculateSignature goes through the
 * CMS generator with SHA-256, attaches the whole chain and signs through the entry's provider.
 * createEnvelope assembles the structure itself from the JDK's internal PKCS7 classes around a
 * SHA256withRSA signature. Both return null on any failure.
 */
package norvonix.sign;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.embc.cms.CMSSignedData;
import org.embc.cms.CMSSignedDataGenerator;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Generator {

    private PrivateKey privateKey;
    private String data;
    private X509Certificate certificate;
    private Certificate[] chain;
    private Provider provider;

    /**
     * Reads key, certificate, chain and provider from the entry once. data must be Base64 text,
     * because both signing methods decode it.
     */
    public PKCS7Generator(String alias, String textToBeSigned, KeystoreEntry ksEntry) {

        this.privateKey = ksEntry.getPrivateKey();
        this.data = textToBeSigned;
        this.certificate = ksEntry.getCertificate();
        this.chain = ksEntry.getCertificateChain();
        this.provider = ksEntry.getProvider();
    }

    /**
     * Uses chain[0] as the signer certificate, so the chain must be non-empty and begin with an
     * X509Certificate. Any exception is appended to log and null is returned.
     */
    public String calculateSignature(StringBuffer log) {
        String result = null;

        try {

            Security.addProvider(new BouncyCastleProvider());
            int added = -1;
            try {
                // Registers the entry's provider so the generator can reach it by name. If a
                // provider of that name is already installed, addProvider leaves it in place, and
                // then it is not removed after signing.
                added = Security.addProvider(provider);
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
            }

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

            generator.addSigner(this.privateKey, (X509Certificate) chain[0], CMSSignedDataGenerator.DIGEST_SHA256);

            log.append("Adding the certificate chain..\n");

            // Every chain certificate goes into a Bouncy Castle collection store, which the
            // generator embeds in the output.
            ArrayList certList = new ArrayList();
            for (int i = 0; i < chain.length; i++) {
                certList.add(chain[i]);
            }

            CertStore certs = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certList), "BC");
            generator.addCertificatesAndCRLs(certs);

            log.append("Generating the signed data..\n");

            // The bytes signed are the decoded input, not its Base64 text.
            byte[] dataBytes = Base64.decode(data);

            CMSSignedData signature = generator.customgenerate(dataBytes, false, provider.getName());

            result = new String(Base64.encode(signature.getEncoded()));

            try {
                // A removal failure is only logged; the signature already computed is still
                // returned.
                if (added != -1) {
                    Security.removeProvider(provider.getName());
                }
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                log.append(e + "\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.append(e + "\n");
        }

        return result;
    }

    /**
     * Builds signed data without the CMS generator; it prints the trace and returns null on any
     * failure.
     */
    public String createEnvelope() {

        try {

            //Obtain the byte input for PKCS7
            byte[] byteInput = Base64.decode(data);

            //Algorithm
            String algorithm = "SHA-256";

            AlgorithmId digestAlgorithmIds[] = {AlgorithmId.get(algorithm)};

            Signature signature;
            String signatureAlgorithm = "SHA256withRSA";

            signature = Signature.getInstance(signatureAlgorithm);
            // The decoded bytes are hashed with SHA-256 and the digest is signed with RSA under
            // PKCS#1 padding, as the digest and signature algorithms below declare.
            signature.initSign(privateKey);
            signature.update(byteInput);

            byte[] encryptedContent = signature.sign();

            // Create the PKCS7 object
            ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);

            X509Certificate certificates[] = {certificate};

            BigInteger serialNumber = certificate.getSerialNumber();

            String issuerName = certificate.getIssuerDN().getName();

            AlgorithmId digestAlgorithmId = AlgorithmId.getAlgorithmId(algorithm);
            AlgorithmId digestEncryptionId = new AlgorithmId(AlgorithmId.RSAEncryption_oid);

            // Identifies the signer by the certificate's issuer name and serial number, with
            // SHA-256 as digest, RSA as signature algorithm and the signature above. No
            // authenticated or unauthenticated attributes are added.
            SignerInfo signerInfo = new SignerInfo(new X500Name(issuerName), serialNumber, digestAlgorithmId,
                    null, digestEncryptionId, encryptedContent, null);

            SignerInfo[] signerInfos = new SignerInfo[1];
            signerInfos[0] = signerInfo;

            // Only the signer certificate is embedded, not the rest of the chain.
            PKCS7 pkcs7 = new PKCS7(digestAlgorithmIds, contentInfo, certificates, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Encode the PKCS7 and return the result
            pkcs7.encodeSignedData(bos);

            return new String(Base64.encode(bos.toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
