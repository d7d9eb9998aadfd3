/*
 * Signs a text payload as CMS/PKCS#7 SignedData using a caller-supplied private key, signing
 * certificate and JCA provider, and returns the encoded structure. The one method first validates
 * the alias and registers the signer with a SHA-256 digest. It then attaches the first chain
 * certificate through a collection cert store, and finally checks the payload, signs it and
 * encodes it. Each step logs through the shared Logger, and failures surface as
 * InvalidArgumentPassing, CertStoreException or SignatureGenerationFault.
 */
package emas.sign;

import emas.common.Logger;
import emas.sign.exception.CertificateRetrievalFault;
import emas.sign.exception.InvalidArgumentPassing;
import emas.sign.exception.PrivateKeyRetrievalFault;
import emas.sign.exception.SignatureGenerationFault;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/** 
 * 
 *  Component to perform CMS/PKCS7 signing
 *
 */

public class PKCS7Sign {

	/**
	 * Holds the shared singleton, so every instance of this class logs through the same object.
	 */
	private static Logger logger = Logger.getLogger();

	/**
	 * This method takes in an alias, private key, certificate (chain) and certificate, output CMS object that has the signed data
	 * Here, signing certificate is supplied separately in case the user has provided a certificate chain.
	 * 
	 * @param alias
	 * @param pKey
	 * @param tbs
	 * @param signingCert
	 * @param certChain
	 * @param p
	 * @param isAttached
	 * @return the encoded PKCS#7 signed data
	 * @throws PrivateKeyRetrievalFault
	 * @throws CertificateRetrievalFault
	 * @throws CertStoreException
	 * @throws SignatureGenerationFault
	 * @throws InvalidArgumentPassing 
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public byte[] generatePKCS7(String alias, PrivateKey pKey, String tbs, X509Certificate signingCert, Certificate[] certChain, Provider p, boolean isAttached) throws PrivateKeyRetrievalFault, CertificateRetrievalFault, CertStoreException,  SignatureGenerationFault, InvalidArgumentPassing{

		logger.debug("Checking for loaded Keystore...");
		logger.debug("Checking for alias...");
		// The alias must contain a non-whitespace character; it is checked here but plays no
		// further part in signing.
		if(alias != null && alias.trim().length() != 0){
			logger.debug("Alias is " + alias);
		} else{
			logger.error(" Alias is null");
			throw new InvalidArgumentPassing("alias is null");
		}
		logger.info("Alias OK");
		logger.info("Retrieving Private Key from the keystore with the specified alias...");
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		logger.info("Retrieving certificate...");
		
		logger.debug("Adding the signer with the retrived key and certificate..");
		logger.debug("Algorithm to use for hashing " + CMSSignedDataGenerator.DIGEST_SHA256);
		// Pairs the key with the signing certificate and names SHA-256 as the digest algorithm for
		// this signer.
		signGen.addSigner(pKey, signingCert, CMSSignedDataGenerator.DIGEST_SHA256);
		logger.info("Adding the signer OK");
		logger.info("Adding the certificate chain..");
		
		//Only the first certificate of the chain is added to the cert store
		ArrayList certList = new ArrayList();         
		// Only index 0 is stored, so a one-element array is enough; an empty array throws
		// ArrayIndexOutOfBoundsException and a null array NullPointerException, before any checked
		// exception.
		certList.add(certChain[0]);
		logger.info("Adding the certificate chain into the certstore..." + certList.size());
		CertStore certStore = null;
		try {
			// The Collection cert store type is built into the JDK; its checked errors are mapped
			// to CertStoreException without the original cause.
			certStore = CertStore.getInstance("Collection", 
					new CollectionCertStoreParameters(certList));
			if(certStore == null){
				logger.error("Cert Store is null");
				throw new CertStoreException();
			}
			logger.debug("Cert Store OK");
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("Error while generating the certstore");
			throw new CertStoreException();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error while generating the certstore");
			throw new CertStoreException();
		}
		logger.debug("Adding the cert store...");
		try {
			// Certificates in this store are embedded in the SignedData certificate set, so a
			// verifier can find the signer's certificate there.
			signGen.addCertificatesAndCRLs(certStore);
			logger.info("Adding the cert store OK");
		} catch (CMSException e) {
			logger.error("Error while adding the cert store");
			throw new CertStoreException();
		} 
		logger.info("Checking for to-be-signed(tbs) parameter");
		// The payload is checked only after the generator is set up, so a cert store problem is
		// reported before a blank tbs; whitespace-only text is rejected.
		if(tbs != null && tbs.trim().length() != 0){
			logger.info("Tbs is OK");
		} else{
			logger.info("tbs is null or length is 0");
			throw new InvalidArgumentPassing("tbs is null or length is 0");
		}
		// getBytes uses the platform default charset, so non-ASCII text can produce different
		// signed bytes on machines with different defaults.
		CMSProcessableByteArray content = new CMSProcessableByteArray(tbs.getBytes());
		CMSSignedData signed = null;
		try {
			//generate CMS object
			logger.info("Generating the signed data...");
			// With isAttached true the payload is embedded in the SignedData; with false the
			// result is a detached signature, and the verifier must supply the same bytes.
			signed = signGen.generate(content, isAttached, p); //isAttached encapsulates the content in the signed data.
			if(signed == null) {
				logger.error("Signed is null");
				throw new SignatureGenerationFault("Signed Data is null");
			}
			logger.info("Successfully generated signed data");
		} catch (NoSuchAlgorithmException e) {
			logger.error("Could not generate signed Data");
			throw new SignatureGenerationFault("No such algorithm", e);    		
		} catch (CMSException e) {
			logger.error("Could not generate signed Data");
			throw new SignatureGenerationFault("CMS Exception", e);    		
		}
		logger.info("Signing OK");
		logger.info("Getting the pkcs7 signed bytes..");
		byte[] pkcs7Data = null;
		try {
			// getEncoded yields the ASN.1 encoding of the whole ContentInfo, which is what this
			// method returns.
			pkcs7Data = signed.getEncoded();
			if(pkcs7Data == null){
				logger.error("pkcs7 data is null");
				throw new SignatureGenerationFault("pkcs7 data is null");	
			}
			logger.info("length of the pkcs7 data is " + pkcs7Data.length);
		} catch (IOException e1) {
			logger.error("errror while getting pkcs7 bytes from signed data");
			throw new SignatureGenerationFault("IO Exception", e1);    		
		}
		String encoded= Base64.encodeBase64String(pkcs7Data);
		// Each subject attribute takes its first value when present and otherwise stays empty; for
		// example, a subject with two OU values keeps only the first.
		X509Name name = new X509Name(signingCert.getSubjectDN().getName());
		String stateName= ""; String cityName="";
		String emailAddress= ""; String commonName= ""; String orgUnit= ""; String orgName= "";
		if(name.getValues(X509Name.E).size() > 0){
			emailAddress= name.getValues(X509Name.E).get(0).toString();
		}
		if(name.getValues(X509Name.ST).size() > 0){
			stateName= name.getValues(X509Name.ST).get(0).toString();
		}
		if(name.getValues(X509Name.L).size() > 0){
			cityName= name.getValues(X509Name.L).get(0).toString();
		}
		if(name.getValues(X509Name.CN).size() > 0){
			commonName= name.getValues(X509Name.CN).get(0).toString();
		}
		if(name.getValues(X509Name.OU).size() > 0){
			orgUnit= name.getValues(X509Name.OU).get(0).toString();
		}
		if(name.getValues(X509Name.O).size() > 0){
			orgName= name.getValues(X509Name.O).get(0).toString();
		}
		// The raw encoded bytes are returned; the Base64 string and the attribute values stay
		// local to this method.
		return pkcs7Data;

	}

}
