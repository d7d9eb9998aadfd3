/*
 * What the signer dialog hands back: the final action ("start", "canceled" or "failed"), the
 * signature with the signer certificate's details, and the log of the run.
 */
package norvonix;

import java.applet.Applet;

import norvonix.sign.Websigner;

/**
 * Suppresses the removal warnings that come from storing the deprecated java.applet.Applet type.
 */
@SuppressWarnings("removal")
public class WebsignerResponse {

    /**
     * The only final field, fixed at construction and possibly null; the dialog tests show a
     * confirmed cancel closes the signer only when an applet is given.
     */
    private final Applet applet;
    /**
     * Starts as an empty buffer rather than null, so the log can be appended to before any setter
     * runs; setLogData swaps in the caller's buffer object itself, so later appends go to that
     * object.
     */
    private StringBuffer logData = new StringBuffer();
    /**
     * Null until the dialog sets it; the tests read canceled here after the user confirms Cancel.
     */
    private String finalaction;
    private Websigner websigner;
    /**
     * Base64 text; for sign type 3 the tests find one signature per input part, joined by ##.
     */
    private String signature;
    private String commonName;
    private String serialNumber;
    private String issuerCommonName;
    private String issuedDate;
    private String expiryDate;
    private String certificateClass;
    /**
     * Filled with the signer's details once signing succeeds, and the tests require it to be
     * non-empty then.
     */
    private String signedDate;

    public WebsignerResponse(Applet applet) {
        this.applet = applet;
    }

    public Applet getApplet() {
        return applet;
    }

    public StringBuffer getLogData() {
        return logData;
    }

    public void setLogData(StringBuffer logData) {
        this.logData = logData;
    }

    public String getFinalaction() {
        return finalaction;
    }

    public void setFinalaction(String finalaction) {
        this.finalaction = finalaction;
    }

    public Websigner getWebsigner() {
        return websigner;
    }

    public void setWebsigner(Websigner websigner) {
        this.websigner = websigner;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }

    public String getSignedDate() {
        return signedDate;
    }

    public void setSignedDate(String signedDate) {
        this.signedDate = signedDate;
    }
}
