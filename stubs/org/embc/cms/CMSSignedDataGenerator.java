/*
 * Stand-in for the org.embc.cms CMS generator, a class library that no registry serves. It keeps
 * only what PKCS7Generator calls and hands the work on to Bouncy Castle 1.46's CMS generator
 * (DIGEST_SHA256, addSigner and addCertificatesAndCRLs are inherited from it).
 */
package org.embc.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {

    /**
     * CMS signed data over data, signed through the installed provider named providerName; the
     * content is left out when detached is true and carried inside otherwise.
     */
    public CMSSignedData customgenerate(byte[] data, boolean detached, String providerName)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        return new CMSSignedData(generate(new CMSProcessableByteArray(data), !detached, providerName));
    }
}
