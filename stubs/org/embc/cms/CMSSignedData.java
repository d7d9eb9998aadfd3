/*
 * Stand-in for the org.embc.cms signed data class, a class library that no registry serves: it
 * wraps Bouncy Castle 1.46's CMSSignedData, whose getEncoded it inherits.
 */
package org.embc.cms;

public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

    CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
        super(signedData.getContentInfo());
    }
}
