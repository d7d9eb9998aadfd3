/*
 * What the signer dialog is asked to do: the text to sign and the filters for the certificate
 * list. The one-argument constructor takes everything but the text from Java system properties:
 * websigner.signType ("1" or "3", default "1"), websigner.panNo (no default),
 * websigner.certificateType ("DSC", "ENC" or "ALL", default "DSC"), websigner.certificateClass
 * ("0" for any class, else a pattern over the level 1/2/3, default "0"), websigner.issuerName
 * (prefix of the issuer's common name, default none), websigner.expiryCheck (default true) and
 * websigner.certificateDetails (default "").
 */
package norvonix;

public class WebsignerRequest {

    private final String tbs;
    private final String signType;
    private final String panNo;
    private final String certificateType;
    private final String certificateClass;
    private final String regexFilterIssuerName;
    private final boolean enableExpiryCheck;
    private final String certificateDetails;

    public WebsignerRequest(String tbs) {
        this.tbs = tbs;
        this.signType = System.getProperty("websigner.signType", "1");
        this.panNo = System.getProperty("websigner.panNo");
        this.certificateType = System.getProperty("websigner.certificateType", "DSC");
        this.certificateClass = System.getProperty("websigner.certificateClass", "0");
        this.regexFilterIssuerName = System.getProperty("websigner.issuerName");
        this.enableExpiryCheck = Boolean.parseBoolean(System.getProperty("websigner.expiryCheck", "true"));
        this.certificateDetails = System.getProperty("websigner.certificateDetails", "");
    }

    public String getTbs() {
        return tbs;
    }

    public String getSignType() {
        return signType;
    }

    public String getPanNo() {
        return panNo;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public String getRegexFilterIssuerName() {
        return regexFilterIssuerName;
    }

    public boolean isEnableExpiryCheck() {
        return enableExpiryCheck;
    }

    public String getCertificateDetails() {
        return certificateDetails;
    }
}
