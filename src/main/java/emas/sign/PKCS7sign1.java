/*
 * Signs a text payload as CMS/PKCS#7 SignedData with a SHA-256 digest, registering the given
 * provider with the JCA for the duration of the call. Progress messages and signing or encoding
 * errors are appended to the caller's StringBuffer instead of being thrown, so a failed signing
 * returns null. Cert store problems are thrown as CertStoreException.
 */
package emas.sign;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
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

public class PKCS7sign1 {
	

    @SuppressWarnings({"unchecked", "deprecation" })
    public byte[] generatePKCS7(String alias, PrivateKey pKey, String tbs, X509Certificate signingCert, Certificate[] certChain, Provider p, boolean isAttached, StringBuffer outputBuff) throws CertStoreException   {
        
        // Security.addProvider returns -1 when a provider with that name is already installed, so
        // -1 means this call registered nothing and must not remove it; a thrown exception also
        // leaves it at -1.
        int added = -1;
        try {
			added = Security.addProvider(p);
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		    outputBuff.append(e + "\n");
		}
        CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
        signGen.addSigner(pKey, signingCert, CMSSignedDataGenerator.DIGEST_SHA256);
        outputBuff.append("Adding the certificate chain..\n");
        ArrayList certList = new ArrayList();         
        // Only the first chain element goes into the cert store; an empty array throws
        // ArrayIndexOutOfBoundsException.
        certList.add(certChain[0]);
        CertStore certStore = null;
		try {
			certStore = CertStore.getInstance("Collection", 
			        new CollectionCertStoreParameters(certList));
			if(certStore == null){
				throw new CertStoreException();
			}
		} catch (InvalidAlgorithmParameterException e) {
			throw new CertStoreException();
		} catch (NoSuchAlgorithmException e) {
			throw new CertStoreException();
		}
        try {
			signGen.addCertificatesAndCRLs(certStore);
		} catch (CMSException e) {
			throw new CertStoreException();
		} 
        // tbs is not validated; a null value throws NullPointerException here, and an empty string
        // is signed as zero bytes.
        CMSProcessableByteArray content = new CMSProcessableByteArray(tbs.getBytes());
        CMSSignedData signed = null;
        try {
        	outputBuff.append("Generating the signed data...\n");
        	// Generation failures are recorded in outputBuff and leave signed null, which the next
        	// block turns into a null return value.
        	signed = signGen.generate(content, isAttached, p);
		} catch (NoSuchAlgorithmException e) {
			outputBuff.append(e + "\n");
		} catch (CMSException e) {
			outputBuff.append(e + "\n");
		}
        byte[] pkcs7Data = null;
        try {
			pkcs7Data = signed == null ? null : signed.getEncoded();
		} catch (IOException e1) {
			outputBuff.append("errror while getting pkcs7 bytes from signed data \n");
		}
		String encoded= Base64.encodeBase64String(pkcs7Data);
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
		
		// This cleanup runs only on the normal path; a CertStoreException or runtime exception
		// thrown earlier leaves the provider registered.
		try {
			// only a provider that this call registered is taken out again
			if (added != -1) {
				Security.removeProvider(p.getName());
			}
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		    outputBuff.append(e + "\n");
		}
		// Null when signing or encoding failed, so callers must check the result and outputBuff.
		return pkcs7Data;
    } 

}
