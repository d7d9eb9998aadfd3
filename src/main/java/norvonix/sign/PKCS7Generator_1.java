/*
 * Produces Base64 text of PKCS#7/CMS signed data over a stored string, using the private key,
 * certificate, chain and provider read from a KeystoreEntry when the object is built. There are
 * three routes: generator hands the work to PKCS7sign1, calculateSignature builds CMS with Bouncy
 * Castle and embeds the content, and createEnvelope assembles a PKCS#7 structure by hand from a
 * SHA256withRSA signature over Base64-decoded data. Each route catches its own exceptions and
 * returns null when it fails.
 */
package norvonix.sign;

import emas.sign.PKCS7sign1;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Generator_1 {
	
    private PrivateKey privateKey;
    private String data;
    private String alias;
    private X509Certificate certificate;
    private Certificate[] certificateChain;
    private Provider provider;


    /**
     * Reads every value out of the entry once, so a key set on the entry after construction is not
     * picked up.
     */
    public PKCS7Generator_1(String alias,String data, KeystoreEntry keystoreEntry) {
        this.alias=alias;
       this.privateKey = keystoreEntry.getPrivateKey();
        this.data = data;
        this.certificate = keystoreEntry.getCertificate();
        this.certificateChain = keystoreEntry.getCertificateChain();
        this.provider=keystoreEntry.getProvider();
    }
    
     public String generator(StringBuffer log) {
    	PKCS7sign1 pKCS7sign1 = new PKCS7sign1();
        try {
			// The flags ask encodeBase64 for unchunked, URL-safe output, so the text has no line
			// breaks and uses '-' and '_' in place of '+' and '/', unlike the standard alphabet of
			// the other two methods.
			return new String(Base64.encodeBase64(pKCS7sign1.generatePKCS7(this.alias,privateKey, data, certificate,certificateChain,provider,true,log),false, true));
		} catch (Exception e) {
			Logger.getLogger(PKCS7Generator_1.class.getName()).log(Level.SEVERE, null, e);
		}   
        // Null means the delegated call threw; the cause goes only to the logger.
        return null;

        
    }
    public String calculateSignature() {
		String signatureString = null;
		try {
			// Adding the provider on every call does no harm, because addProvider leaves an
			// already installed provider in place; the "BC" name used below depends on it.
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
	
			// The first chain element is taken as the signer certificate, so the chain must start
			// with the certificate that matches privateKey; an empty chain throws here and the
			// method returns null.
			gen.addSigner(privateKey, (X509Certificate) certificateChain[0], CMSSignedDataGenerator.DIGEST_SHA256);
			java.util.ArrayList certList = new java.util.ArrayList();
			for (int i = 0; i < certificateChain.length; i++)
				certList.add(certificateChain[i]);
			
			CertStore certStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");
			
			gen.addCertificatesAndCRLs(certStore);

			
		
			// Passing true encapsulates the content, so the output carries the data itself;
			// getBytes uses the platform default charset, so the same text can give different
			// signed bytes on machines with other defaults.
			CMSSignedData sigData = gen.generate(new CMSProcessableByteArray((this.data).getBytes()), true, provider);
			signatureString = new String(org.bouncycastle.util.encoders.Base64.encode(sigData.getEncoded()));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return signatureString;
	}
    
    
    public  String createEnvelope( ) {
		
		String envelope = null;
		try {
			// Here this.data must be Base64 text, while the other two methods sign its characters
			// directly.
			byte[] data = org.bouncycastle.util.encoders.Base64.decode(this.data);
			/*
				Declare SHA-256 as the digest algorithm
			 */
			String digestAlgo = "SHA-256";
			AlgorithmId[] digestAlgorithmIds = { AlgorithmId.get(digestAlgo) };
			/**
			 * Sign the decoded data with the private key using SHA-256 with RSA;
			 * the result is used as the signature
			 */
		
			
			Signature signature = Signature.getInstance("SHA256withRSA");
			   // The decoded bytes are hashed with SHA-256 and the digest is signed, so input of
			   // any length gives a signature that matches the algorithms declared below.
			   signature.initSign(privateKey);
			   signature.update(data);
			    byte[] signatureBytes = signature.sign();
			   
			    
			// DATA with null content makes the structure detached: the signed bytes are not
			// carried in the output.
			ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);

			X509Certificate[] certificates=new X509Certificate[1];
			certificates[0]=certificate;
			
			// Serial number and issuer name together tell a verifier which certificate in the set
			// belongs to the signer.
			BigInteger certSerialNumber = certificate.getSerialNumber();

			/**
			 * Issuer distinguished name of the signer certificate
			 */
			String issuerName = certificate.getIssuerDN().getName();

			/**
			 * Create signer algorithm ID with SHA256
			 */
			AlgorithmId digestAlgorithmId = AlgorithmId
					.getAlgorithmId(digestAlgo);

			/**
			 * Create signer info
			 */
			SignerInfo signerInfo = new SignerInfo(new X500Name(issuerName),
					certSerialNumber, digestAlgorithmId, null,
					new AlgorithmId(AlgorithmId.RSAEncryption_oid),signatureBytes,null);

			// The signer info has no authenticated attributes, so the signature above stands
			// alone as the signature value, tagged rsaEncryption with SHA-256.
			SignerInfo signerInfos[]=new SignerInfo[1];
			signerInfos[0]=signerInfo;
			/**
			 * Create PKCS7 object
			 */
			PKCS7 pkcs7 = new PKCS7(digestAlgorithmIds, contentInfo,
					certificates, signerInfos);

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// Writes the DER form with the single certificate and signer info, which is then
			// Base64-encoded with the standard alphabet.
			pkcs7.encodeSignedData(os);
			envelope= new String(org.bouncycastle.util.encoders.Base64.encode(os.toByteArray()));
		
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if any step above threw.
		return envelope;

	}

}
