/*
 * Shows a modal dialog that lists signing certificates from the operating system's store, lets the
 * user view one or sign the request's text with it, and writes the outcome into the shared
 * response object. The constructor copies request fields and sets the look and feel, then
 * initComponents builds the form, picks the Windows, Mac or Linux store by the "os.name" prefix,
 * fills the table and shows the dialog. On Mac and Linux, mac() or linux() first prompts for the
 * token password. The Sign button checks the selected certificate's subject serial number against
 * a SHA-256 hash of the request's PAN value, builds the PKCS7 signature, and checks it with
 * getSignatureDetail and signatureVerify. Every step appends to the response's own log buffer, and
 * the response's final action moves from "start" to "canceled" or "failed", or stays "start" when
 * a signature is stored.
 */
package norvonix.sign;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;
import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import emascertviewer.CertViewer;

import norvonix.PKCS7Loader;
import norvonix.WebsignerRequest;
import norvonix.WebsignerResponse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

public class Websigner extends JDialog {

    /**
     * Text taken from the request's tbs value and shown read-only in the form; for sign type "3"
     * it may hold two parts joined by "##", and each part is signed separately.
     */
    private String toBeSignedData;
    /**
     * Result of the last Sign attempt; the failure paths reset it to an empty string so the caller
     * never sees a partial value.
     */
    private String pkcs7Base64Encoded;
    private WebsignerRequest websignerRequest;
    private WebsignerResponse websignerResponse;
    /**
     * Only the store that matches the operating system is created, in initComponents, mac() or
     * linux(); the other two store fields stay null, and each handler touches only the one for its
     * OS branch.
     */
    private WindowsStore windowsStore;
    private LinuxStore linuxStore;
    private MACStore macStore;
    /**
     * Holds the most recently opened certificate viewer so its own close listener can hide it.
     */
    CertViewer certViewer = null;
    private final String certificateType, certificateClass;
    /**
     * "1" selects PKCS7Generator_1 and "3" selects PKCS7Generator in the Sign handler; for any
     * other value no generator runs on that click.
     */
    private String signType;

    /**
     * Progress window, shown only while the Windows store is being opened and hidden before this
     * dialog appears.
     */
    PKCS7Loader loader;

    /**
     * Takes the caller's request and response; the response is filled in place and also keeps a
     * reference back to this dialog.
     */
    public Websigner(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse, PKCS7Loader loader) {
        this.loader = loader;

        // Sets the window icon from the class path through Util's class loader; initComponents
        // sets it again only if the resource is found.
        URL icon = Util.class.getClassLoader().getResource("images/GSTNSymbol.png");
        setIconImage(Toolkit.getDefaultToolkit().getImage(icon));

        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
        // Read before initComponents, which branches on this value to choose the store and the
        // password flow.
        osName = System.getProperty("os.name");

        certificateType = websignerRequest.getCertificateType();
        certificateClass = websignerRequest.getCertificateClass();
        toBeSignedData = websignerRequest.getTbs();
        signType = websignerRequest.getSignType();
        panNumberDSC = websignerRequest.getPanNo();
        // This is the response's own buffer, so every later append is already visible to the
        // response; the later setLogData calls hand back the same object.
        logData = this.websignerResponse.getLogData();

        System.out.println("signType-->" + signType);
        logData.append("signType-->" + signType + "\n");

        // Marks the run as started; cancel and failure paths overwrite it, while a successful
        // signing leaves it unchanged and sets the signature instead.
        this.websignerResponse.setFinalaction("start");
        this.websignerResponse.setWebsigner(this);

        System.out.println("osName " + osName);
        logData.append("osName " + osName + "\n");
        // The look and feel is set before any component is created so the buttons and table built
        // in initComponents pick it up; a failure is only logged and the default look stays.
        if (osName.startsWith("Windows")) {
            try {
                //for GUI
                UIManager.setLookAndFeel(new WindowsLookAndFeel());
            } catch (Exception ex) {
                Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            try {
                //for GUI
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ex) {
                Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Leading slash makes the resource path absolute on the class path, unlike the
        // class-loader lookup above.
        ImageIcon icon1 = new ImageIcon(getClass().getResource("/images/GSTNSymbol.png"));

        JPanel backgroundPanel = new JPanel() {
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Paints the image 240 pixels to the left of the panel's origin, so only part of
                // it shows behind the form.
                g.drawImage(icon1.getImage(), -240, 0, null);
            }
        };

        // Must run before initComponents, because the GroupLayout there is attached to
        // getContentPane(), which is now this panel.
        setContentPane(backgroundPanel);

        initComponents();
    }

    /**
     * These initializers run before the constructor body, so osName is set to null first and then
     * overwritten from the system property.
     */
    String osName = null;
    /**
     * Cleared by mac() and linux(); the Sign handler declares its own local keystoreEntry, which
     * hides this field inside that handler.
     */
    KeystoreEntry keystoreEntry = null;
    /**
     * Set to true when the password prompt is cancelled or left empty, and to false once a
     * non-empty password is accepted.
     */
    boolean statuscheck = false;

    /**
     * PAN value from the request; when it is null, the Sign handler skips the branch that
     * generates the signature.
     */
    private String panNumberDSC = null;

    StringBuffer logData;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Anonymous listeners below need the dialog as a parent for message boxes, and inside them
        // "this" would be the listener.
        Websigner self = this;

        viewCertificate = new JButton();
        jButtonSign = new JButton();
        jButtonCancel = new JButton();
        jLabellg = new JLabel();

        jLabel3 = new JLabel();
        jScrollPane3 = new JScrollPane();
        jTableCertificates = new JTable();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jTextField1 = new JTextField();
        jLabel4 = new JLabel();
        // The window's close button does nothing by itself; the listener below decides whether to
        // close after asking the user.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("GST Digital Signature Signer");
        setResizable(false);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent ev) {

                int val = JOptionPane.showConfirmDialog(self, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                // Only a Yes answer proceeds; the dialog is hidden and disposed only when the
                // response carries an applet reference, otherwise it stays open.
                if (val == JOptionPane.YES_OPTION) {
                    System.out.println("wsin resp-->" + websignerResponse);
                    if (websignerResponse == null) {
                        System.out.println("WebsignerRespnose is null");
                        return;
                    }
                    if (websignerResponse.getApplet() != null) {
                        websignerResponse.setFinalaction("canceled");
                        logData.append("Signing canceled \n");
                        websignerResponse.setLogData(logData);
                        self.setVisible(false);
                        self.dispose();
                    }
                }
            }
        });

        viewCertificate.setBackground(new Color(44, 78, 134));
        viewCertificate.setFont(new Font("Calibri", Font.BOLD, 13)); // NOI18N
        viewCertificate.setForeground(Color.WHITE);
        viewCertificate.setText("View Certificate");
        viewCertificate.setToolTipText("View Certificate Details");
        viewCertificate.setContentAreaFilled(false);
        viewCertificate.setCursor(new Cursor(Cursor.HAND_CURSOR));
        viewCertificate.setFocusable(false);
        viewCertificate.setOpaque(true);
        // Opens the certificate viewer for the selected row; row i is treated as index i in the
        // current store's alias list.
        viewCertificate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Certificate certificate = null;
                String alias = null;
                if (osName.startsWith("Windows")) {
                    int i = jTableCertificates.getSelectedRow();
                    // getSelectedRow gives -1 when nothing is selected, and rows at or past the
                    // alias count, such as a message row, are rejected the same way.
                    if (i >= windowsStore.getAliasesList().size() || i < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(self, "Please select the certificate");
                        return;
                    }
                    alias = windowsStore.getAliasesList().get(i);
                    try {
                        certificate = windowsStore.getCertificate(alias);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (osName.startsWith("Mac")) {
                    int i = jTableCertificates.getSelectedRow();
                    if (i >= macStore.getAliasesList().size() || i < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(self, "Please select the certificate");
                        return;
                    }
                    alias = macStore.getAliasesList().get(i);
                    try {
                        certificate = macStore.getCertificate(alias);
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }

                } else {
                    int i = jTableCertificates.getSelectedRow();
                    if (i >= linuxStore.getAliasesList().size() || i < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(self, "Please select the certificate");
                        return;
                    }
                    alias = linuxStore.getAliasesList().get(i);
                    try {
                        certificate = linuxStore.getCertificate(alias);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A failed lookup was only logged above, so this returns quietly without telling
                // the user.
                if (certificate == null) {
                    return;
                }
                try {
                    X509Certificate x = (X509Certificate) certificate;
                    // The viewer has no owner window; its close listener below only hides it,
                    // leaving it in the field until the next view replaces it.
                    certViewer = new CertViewer(null, x);
                    certViewer.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent ev) {
                            certViewer.setVisible(false);
                        }
                    });
                    certViewer.setVisible(true);
                } catch (Exception e) {
                    System.out.println(e.getLocalizedMessage());
                }
            }
        });
        jButtonSign
                .setBackground(new Color(44, 78, 134));
        jButtonSign
                .setFont(new Font("Calibri", Font.BOLD, 13));
        jButtonSign
                .setForeground(Color.WHITE);
        jButtonSign
                .setText("Sign");
        jButtonSign
                .setToolTipText("Click here to enroll");
        jButtonSign
                .setContentAreaFilled(
                        false);
        jButtonSign
                .setCursor(
                        new Cursor(Cursor.HAND_CURSOR));
        jButtonSign
                .setFocusable(
                        false);
        jButtonSign
                .setOpaque(
                        true);
        // Sign flow: resolve the selected alias to a keystore entry, extract display details and
        // the certificate class, check the PAN hash, generate and check the signature, then record
        // the result in the response and hide the dialog.
        jButtonSign
                .addActionListener(
                        new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        String alias = null;
                        KeystoreEntry keystoreEntry;
                        if (osName.startsWith("Windows")) {
                            System.out.println("Windows Tab Selected");
                            logData.append("Windows Tab Selected\n");
                            // Same row-to-alias rule as the View handler: row i of the single
                            // table maps to entry i of this store's alias list.
                            int i = jTableCertificates.getSelectedRow();
                            if (i >= windowsStore.getAliasesList().size() || i < 0) {
                                System.out.println("Please select a valid certificate");
                                logData.append("Please select a valid certificate\n");
                                JOptionPane.showMessageDialog(self, "Please select the certificate");
                                return;
                            }
                            alias = windowsStore.getAliasesList().get(i);
                            // The Windows store takes a second argument here that this code passes
                            // as null, while the Linux store below also receives this dialog.
                            keystoreEntry = windowsStore.getKeyStoreEntry(alias, null);
                        } else if (osName.startsWith("Mac")) {
                            System.out.println("Mac Tab Selected");
                            logData.append("Mac Tab Selected\n");
                            int i = jTableCertificates.getSelectedRow();
                            if (i >= macStore.getAliasesList().size() || i < 0) {
                                System.out.println("Please select a valid certificate");
                                logData.append("Please select a valid certificate\n");
                                JOptionPane.showMessageDialog(self, "Please select the certificate");
                                return;
                            }
                            alias = macStore.getAliasesList().get(i);
                            keystoreEntry = macStore.getKeyStoreEntry(alias);
                        } else {
                            System.out.println("Linux tab selected");
                            logData.append("Linux Tab Selected\n");
                            int i = jTableCertificates.getSelectedRow();
                            if (i >= linuxStore.getAliasesList().size() || i < 0) {
                                System.out.println("Please select a valid certificate");
                                logData.append("Please select a valid certificate\n");
                                JOptionPane.showMessageDialog(self, "Please select the certificate");
                                return;
                            }
                            alias = linuxStore.getAliasesList().get(i);
                            System.out.println("Alias:: " + alias);
                            logData.append("Alias:: " + alias + "\n");
                            keystoreEntry = linuxStore.getKeyStoreEntry(null, alias, self);
                        }

                        // Signing needs an entry that is both present and reports ready; either
                        // failure keeps the dialog open so another certificate can be chosen.
                        if (keystoreEntry == null) {
                            JOptionPane.showMessageDialog(self, "Unable to get the Keystore");
                            return;
                        }
                        if (!keystoreEntry.isReady()) {
                            JOptionPane.showMessageDialog(self, "Unable to get the Keystore");
                            return;
                        }

                        String commonName = null;
                        String serialNumber = null;
                        String expiryDate = null;
                        String issuedDate = null;
                        String issuerCommonName = null;
                        String certificateClass = null;
                        String signedDate = null;
                        String verify_status = null;
                        String certSerialNumber = null;
                        // Formats the validity dates as day, abbreviated month name and four-digit
                        // year, separated by hyphens.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

                        if (keystoreEntry != null && keystoreEntry.getCertificate() != null) {
                            try {
                                X509Certificate cert = keystoreEntry.getCertificate();
                                X509Name subjectName = new X509Name(cert.getSubjectDN().getName());
                                // Takes the first CN value of the subject; when there is none, a
                                // fixed placeholder text is sent instead of null.
                                commonName = subjectName.getValues(X509Name.CN).size() > 0 ? subjectName.getValues(X509Name.CN).get(0).toString() : "Could not be retrieved";
                                serialNumber = cert.getSerialNumber().toString();
                                issuedDate = sdf.format(cert.getNotBefore());
                                expiryDate = sdf.format(cert.getNotAfter());
                                System.out.println(issuedDate + "subjectName" + expiryDate);
                                X509Name issuerName = new X509Name(cert.getIssuerDN().getName());
                                // The issuer CN is null when the issuer has no CN attribute; it is
                                // also used for the class fallback below.
                                issuerCommonName = issuerName.getValues(X509Name.CN).size() > 0 ? issuerName.getValues(X509Name.CN).get(0).toString() : null;
                                String country
                                        = subjectName.getValues(X509Name.C).size() > 0 ? subjectName.getValues(X509Name.C).get(0).toString() : null;
                                String emailAddress = subjectName.getValues(X509Name.E).size() > 0 ? subjectName.getValues(X509Name.E).get(0).toString() : null;

                                Principal subjectDN = cert.getSubjectX500Principal();
                                X500Name name = new X500Name(subjectDN.getName());
                                // The subject's SERIALNUMBER attribute is the value later compared
                                // with the hash of the PAN from the request.
                                DerValue value = name.findMostSpecificAttribute(X500Name.SERIALNUMBER_OID);
                                certSerialNumber = value.getAsString();
                                //for getting certificate class
                                byte bytes[] = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                                if (bytes != null) {
                                    try {
                                        ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(bytes));
                                        DEROctetString derOctetString = (DEROctetString) asn1InputStream.readObject();
                                        ASN1InputStream asn1InputStream1 = new ASN1InputStream(new ByteArrayInputStream(derOctetString.getOctets()));
                                        ASN1Sequence seq = (ASN1Sequence) asn1InputStream1.readObject();
                                        if (seq.size() <= 0) {
                                            System.out.println("NULL AGAIN");
                                        }
                                        // Only the first policy entry in the certificate policies
                                        // sequence is used to decide the class.
                                        PolicyInformation info = new PolicyInformation((ASN1Sequence) seq.getObjectAt(0));
                                        String id = info.getPolicyIdentifier().getId();
                                        System.out.println("id::" + id);

                                        // the last digit of the policy OID gives the class
                                        String val = id.substring(id.length() - 1, id.length());
                                        if (val.equals("1")) {
                                            certificateClass = "1";
                                        }
                                        if (val.equals("2")) {
                                            certificateClass = "2";
                                        }
                                        if (val.equals("3")) {
                                            certificateClass = "3";
                                        }
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    // Without a policies extension the class comes from the issuer
                                    // CN. "Class I" is also a substring of "Class II" and "Class
                                    // III", hence the exclusions: an issuer named "X Class II CA"
                                    // skips the first test and gives "2". Anything unmatched
                                    // defaults to "3".
                                    if (issuerCommonName.contains("Class 1")
                                            || (issuerCommonName.contains("Class I") && !issuerCommonName.contains("Class II"))) {
                                        certificateClass = "1";
                                    } else if (issuerCommonName.contains("Class 2")
                                            || (issuerCommonName.contains("Class II") && !issuerCommonName.contains("Class III"))) {
                                        certificateClass = "2";
                                    } else if (issuerCommonName.contains("Class 3")
                                            || issuerCommonName.contains("Class III")) {
                                        certificateClass = "3";
                                    }else {
                                        certificateClass = "3";
                                    }
                                }
                                System.out.println("certificateClass::" + certificateClass);
                                logData.append("certificateClass::" + certificateClass + "\n");

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                        // The signature is generated only inside this branch, so with no PAN in
                        // the request nothing new is signed on this click.
                        if (panNumberDSC != null) {
                            try {
                                MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
                                // SHA-256 of the trimmed PAN bytes in the platform charset,
                                // hex-encoded by HexBin as 64 upper-case characters.
                                String panHash = HexBin.encode(shaDigest.digest(panNumberDSC.trim().getBytes()));
                                System.out.println("serial no:" + certSerialNumber);
                                System.out.println("pan hash:" + panHash);
                                System.out.println("panNumberDSC:" + panNumberDSC);
                                logData.append("serial no:" + certSerialNumber + "\n");
                                logData.append("pan hash:" + panHash + "\n");
                                logData.append("panNumberDSC:" + panNumberDSC + "\n");
                                // A certificate without a SERIALNUMBER subject attribute cannot
                                // match the hash, so the user is told and the dialog stays open.
                                if (certSerialNumber == null) {
                                    JOptionPane.showMessageDialog(self, "Selected certificate is not a PAN based certificate, Please select the valid certificate to sign.");
                                    logData.append("Selected certificate is not a PAN based certificate, Please select the valid certificate to sign. \n");
                                    return;
                                }
                                // Both forms are lower-cased before the byte comparison, so an
                                // upper-case hex hash from HexBin matches a lower-case serial
                                // value; the case-insensitive string check must also agree.
                                if (MessageDigest.isEqual(certSerialNumber.trim().toLowerCase().getBytes(), panHash.trim().toLowerCase().getBytes()) && certSerialNumber.trim().equalsIgnoreCase(panHash.trim())) {

                                    // Type "1" produces the signature through PKCS7Generator_1,
                                    // and the same string is then used for the signing-time lookup
                                    // and the checks.
                                    if (signType.equals("1")) {
                                        PKCS7Generator_1 cmsGenerator = new PKCS7Generator_1(alias, toBeSignedData, keystoreEntry);
                                        pkcs7Base64Encoded = cmsGenerator.generator(logData);
                                        signedDate = getSignatureDetail(pkcs7Base64Encoded);
                                        verify_status = signatureVerify(pkcs7Base64Encoded);
                                    } else if (signType.equals("3")) {
                                        // Two-part data "A##B" is signed as sig(A) + "##" +
                                        // sig(B); the signing time and the verification status
                                        // come from the first signature only.
                                        if (toBeSignedData.contains("##")) {
                                            String pkcsDetached = "";
                                            String[] toBeSignData = toBeSignedData.split("##");
                                            for (int j = 0; j < 2; j++) {
                                                PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, toBeSignData[j], keystoreEntry);
                                                if (j == 0) {
                                                    pkcsDetached += pkcs7Generator.calculateSignature(logData) + "##";
                                                }
                                                if (j == 1) {
                                                    pkcsDetached += pkcs7Generator.calculateSignature(logData);
                                                }
                                            }
                                            pkcs7Base64Encoded = pkcsDetached;
                                            String newpkcs7[] = pkcs7Base64Encoded.split("##");
                                            signedDate = getSignatureDetail(newpkcs7[0]);
                                            verify_status = signatureVerify(newpkcs7[0]);

                                        } else {
                                            PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, toBeSignedData, keystoreEntry);
                                            pkcs7Base64Encoded = pkcs7Generator.calculateSignature(logData);
                                            signedDate = getSignatureDetail(pkcs7Base64Encoded);
                                            verify_status = signatureVerify(pkcs7Base64Encoded);
                                        }

                                    }

                                } else {
                                    System.out.println("PAN HASH Doesn't match");
                                    logData.append("The DSC you are trying to affix does not match with the selected PAN. \n");
                                    JOptionPane.showMessageDialog(self, "The DSC you are trying to affix does not match with the selected PAN.");
                                    return;

                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                logData.append(ex + "\n");
                            }
                        }

                        // A missing or blank signature marks the response "failed" and hides the
                        // dialog without disposing it; the field is reset to an empty string.
                        if (pkcs7Base64Encoded == null || pkcs7Base64Encoded.trim().length() == 0) {
                            JOptionPane.showMessageDialog(self, "Signature Cancelled/Failed");
                            logData.append("Signature Cancelled/Failed \n");
                            websignerResponse.setFinalaction("failed");
                            setVisible(false);
                            pkcs7Base64Encoded = "";
                            websignerResponse.setLogData(logData);
                            
                        } else {
                            if (websignerResponse == null) {
                                System.out.println("WebsignerRespnose is null");
                                JOptionPane.showMessageDialog(self, "WebsignerRespnose is null");
                                return;
                            }
                            // A "failure" from signatureVerify discards the generated signature,
                            // marks the response failed and hides the dialog.
                            if (verify_status.equals("failure")) {
                                JOptionPane.showMessageDialog(self, "Signature Verification Failed");
                                logData.append("Signature Verification Failed \n");
                                websignerResponse.setFinalaction("failed");
                                setVisible(false);
                                pkcs7Base64Encoded = "";
                                websignerResponse.setLogData(logData);
                                return;
                            }

                            // On success the signature and the certificate details are copied into
                            // the response; the final action is left unchanged here.
                            if (pkcs7Base64Encoded != null) {
                                System.out.println("Signature Length: " + pkcs7Base64Encoded.length());
                                logData.append("Signature Length: " + pkcs7Base64Encoded.length() + "\n");
                                websignerResponse.setSignature(pkcs7Base64Encoded);
                                websignerResponse.setCommonName(commonName);
                                websignerResponse.setSerialNumber(serialNumber);
                                websignerResponse.setIssuerCommonName(issuerCommonName);
                                websignerResponse.setIssuedDate(issuedDate);
                                websignerResponse.setExpiryDate(expiryDate);
                                websignerResponse.setCertificateClass(certificateClass);
                                websignerResponse.setSignedDate(signedDate);
                            }
                            websignerResponse.setLogData(logData);
                            // Hiding the modal dialog returns control to the code that called
                            // setVisible(true).
                            self.setVisible(false);
                        }
                    }

                }
                );
        jButtonCancel
                .setBackground(new Color(204, 204, 204));
        jButtonCancel
                .setFont(new Font("Calibri", Font.BOLD, 13)); // NOI18N
        jButtonCancel
                .setForeground(new Color(51, 51, 51));
        jButtonCancel
                .setText("Cancel");
        jButtonCancel
                .setToolTipText("Click here to exit");
        jButtonCancel
                .setContentAreaFilled(
                        false);
        jButtonCancel
                .setCursor(
                        new Cursor(Cursor.HAND_CURSOR));
        jButtonCancel
                .setFocusable(
                        false);
        jButtonCancel
                .setOpaque(
                        true);
        jButtonCancel
                .addActionListener(
                        new ActionListener() {
                    // Same confirmation and applet check as the window-close listener, so the
                    // Cancel button and the close button behave alike.
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        int val = JOptionPane.showConfirmDialog(self, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (val == JOptionPane.YES_OPTION) {
                            System.out.println("wsin resp-->" + websignerResponse);
                            if (websignerResponse == null) {
                                System.out.println("WebsignerRespnose is null");
                                return;
                            }
                            if (websignerResponse.getApplet() != null) {
                                websignerResponse.setFinalaction("canceled");
                                logData.append("Signing canceled \n");
                                websignerResponse.setLogData(logData);
                                self.setVisible(false);
                                self.dispose();
                            }
                        }

                    }
                }
                );
        jLabel3
                .setFont(new Font("Calibri", Font.BOLD, 12)); // NOI18N
        jLabel3
                .setText("Select Certificate ");

        jTableCertificates
                .setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jTableCertificates
                .setFocusable(
                        false);
        // Single-row selection keeps a single alias in play for the View and Sign handlers.
        jTableCertificates
                .setSelectionMode(
                        javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTableCertificates
                .getTableHeader()
                .setReorderingAllowed(
                        false);
        jTableCertificates
                .addMouseListener(
                        new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                    }

                }
                );

        jScrollPane3
                .setViewportView(
                        jTableCertificates);
        // Also restricts the column selection model to one column at a time.
        jTableCertificates
                .getColumnModel()
                .getSelectionModel()
                .setSelectionMode(
                        javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jPanel1.setBackground(
                new Color(
                        0, 0, 153));
        jLabel1
                .setFont(new Font("Tahoma",
                        Font.BOLD, 14)); // NOI18N
        jLabel1
                .setForeground(Color.WHITE);
        jLabel1
                .setText("Goods and Services Tax");
        jLabel2
                .setFont(new Font("Tahoma",
                        Font.BOLD, 14)); // NOI18N
        jLabel2
                .setForeground(Color.WHITE);
        jLabel2
                .setText("Digital Signature Signer");
        jLabel5
                .setIcon(new ImageIcon(
                                getClass()
                                        .getResource("/images/India_Emblem.png")));
        // Header strip: emblem, then the first title, then a flexible gap that pushes the second
        // title to the right edge; its height is at least 69 pixels, set by the emblem.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1
                .setLayout(jPanel1Layout);

        jPanel1Layout
                .setHorizontalGroup(jPanel1Layout
                        .createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup().addContainerGap().add(jLabel5).addPreferredGap(LayoutStyle.RELATED).add(jLabel1).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jLabel2).addContainerGap()));
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout
                        .createParallelGroup(GroupLayout.LEADING)
                        .add(jLabel5, GroupLayout.DEFAULT_SIZE, 69, Short.MAX_VALUE)
                        .add(jPanel1Layout.createSequentialGroup().add(19, 19, 19).add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(jLabel1).add(jLabel2)).addContainerGap()));

        jLabel6
                .setText("Content To Sign");

        jTextField1
                .setEditable(
                        false);
        jLabel4
                .setFont(new Font("Calibri", Font.PLAIN, 8)); // NOI18N
        jLabel4
                .setText("Powered by Acme Signing Co.");

        // Main form layout: the header across the full width, then the content label, the
        // read-only text field, the certificate table (104 pixels high, at least 518 wide), and
        // the Cancel, View and Sign buttons, with the footer label below.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(layout.createSequentialGroup()
                                .add(20, 20, 20)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(layout.createSequentialGroup()
                                                .add(jLabel6)
                                                .add(0, 0, Short.MAX_VALUE))
                                        .add(layout.createSequentialGroup()
                                                .add(jTextField1)
                                                .add(30, 30, 30)
                                                .add(jLabellg))
                                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                                                        .add(GroupLayout.LEADING, jScrollPane3, GroupLayout.DEFAULT_SIZE, 518, Short.MAX_VALUE)
                                                        .add(GroupLayout.LEADING, layout.createSequentialGroup()
                                                                .add(jLabel3, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE)
                                                                .add(0, 0, Short.MAX_VALUE))
                                                        .add(layout.createSequentialGroup()
                                                                .add(jButtonCancel, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .add(viewCertificate)
                                                                .add(49, 49, 49)
                                                                .add(jButtonSign, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE))
                                                        .add(layout.createSequentialGroup()
                                                                .add(0, 0, Short.MAX_VALUE)
                                                                .add(jLabel4)))
                                                .add(0, 30, 30)))));

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.TRAILING)
                        .add(layout.createSequentialGroup()
                                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(jLabel6)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(layout.createSequentialGroup()
                                                .add(jLabellg)
                                                .add(219, 219, 219))
                                        .add(layout.createSequentialGroup()
                                                .add(jTextField1, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)
                                                .add(18, 18, 18)
                                                .add(jLabel3)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jScrollPane3, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                                                .add(20, 20, 20)
                                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                                        .add(jButtonCancel)
                                                        .add(viewCertificate, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                                        .add(jButtonSign, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                                                .add(6, 6, 6)
                                                .add(jLabel4)))));

        // Forces the three buttons to share one height in the vertical layout.
        layout.linkSize(new Component[]{jButtonCancel, jButtonSign, viewCertificate}, GroupLayout.VERTICAL);

        // pack must run before the centering code below, which reads getWidth and getHeight.
        pack();
        // Set before any setVisible(true), so showing the dialog blocks the caller until it is
        // hidden or disposed.
        setModal(true);
        websignerRequest.getTbs();
        // Puts the text to be signed into the non-editable field so the user can see what will be
        // signed.
        jTextField1.setText(toBeSignedData);

        URL icon = Util.class.getClassLoader().getResource("images/GSTNSymbol.png");
        if (icon != null) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
        }
        // On Windows the store opens without a password, with the loader showing progress; Mac and
        // Linux hide the loader and go through the password prompt instead.
        if (osName.startsWith("Windows")) {
            loader.setVisible(true);
            loader.change("Initiating Signing request....");

            windowsStore = new WindowsStore();
            String status_tab = windowsStore.init(null, null);
            // A null init status leaves a one-row message table in place of certificates, hides
            // the loader and returns before the dialog is shown.
            if (status_tab == null) {
                jTableCertificates.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
                loader.setVisible(false);
                return;
            } else {
                TableEntriesBean tableEntriesBean
                        = windowsStore.getTableEntries(websignerRequest.getCertificateDetails(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass());
                // No matching certificates disposes this dialog and the loader, tells the user to
                // plug in the token, and stores the log in the response.
                if (tableEntriesBean == null || tableEntriesBean.getAliases().size() <= 0) {
                    this.dispose();
                    loader.setVisible(false);
                    JOptionPane.showMessageDialog(this, "Sorry! Digital Signature Certificate Missing Please plugin the token & click on process to proceed with signing", "GSTSigner", JOptionPane.ERROR_MESSAGE);
                    logData.append("Sorry! Digital Signature Certificate Missing Please plugin the token & click on process to proceed with signing \n");
                    websignerResponse.setLogData(logData);
                    return;
                } else {
                    jTableCertificates.setModel(tableEntriesBean.getTableModel());
                }
            }
            // Centers the dialog: with a 1920-pixel screen and a 560-pixel dialog, x = 960 - 280 =
            // 680.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);
            loader.setVisible(false);
            // Because the dialog is modal, this call blocks until a handler hides or disposes it.
            setVisible(true);
        } else if (osName.startsWith("Mac")) {
            loader.setVisible(false);
            System.out.println("entering to Mac");
            logData.append("entering to Mac \n");
            mac();
        } else {
            loader.setVisible(false);
            System.out.println("entering to linux");
            logData.append("entering to linux \n");
            linux();
        }
    }

    /**
     * Mac flow: asks for the token password, opens the store with it, fills the table and shows
     * the dialog; a wrong or empty password re-enters this method, which builds a fresh store and
     * prompt each time.
     */
    public void mac() {
        keystoreEntry = null;
        macStore = new MACStore();
        PasswordDialog passWord = new PasswordDialog(this, "Enter password if token is inserted");
        passWord.setVisible(true);
        char[] pass = passWord.getPassword();
        // Only OK with a non-empty password opens the store; the password array is passed straight
        // to the store's init.
        if (passWord.getSelectedOption().equalsIgnoreCase("OK") && pass != null && pass.length != 0) {
            statuscheck = false;
            String status_tab = macStore.init(pass, logData);
            // An empty or "fail" status is reported as a token error and returns without showing
            // the signing dialog.
            if (status_tab.equals("") || status_tab.equals("fail")) {
                System.out.println("Windows Store init failed");
                logData.append("Windows Store init failed" + "\n");
                JOptionPane.showMessageDialog(this, "Unable to load the token.", "Token Error", JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                // A status containing "load failed" is treated as a wrong password; the method
                // calls itself to prompt again and returns once that call finishes.
                if (status_tab.contains("load failed")) {
                    logData.append("wrong password entered" + "\n");
                    JOptionPane.showMessageDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.ERROR_MESSAGE);
                    System.out.println("again calling mac");
                    logData.append("again calling mac \n");
                    mac();
                    return;
                }
                System.out.println("reaching tableEntries");
                logData.append("reaching tableEntries" + "\n");
                // The table is filled from the request's certificate filters, expiry check, issuer
                // pattern, type and class; a null result leaves a one-row error message instead.
                TableEntriesBean tableEntriesBean = macStore.getTableEntries(websignerRequest.getCertificateDetails(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass(), logData);
                if (tableEntriesBean != null) {
                    jTableCertificates.setModel(tableEntriesBean.getTableModel());
                } else {
                    jTableCertificates.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
                }
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);
                setVisible(true);
            }
        } else if (passWord.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            passWord.setVisible(false);
            statuscheck = true;
            websignerResponse.setLogData(logData);
            return;
        } else if (passWord.getSelectedOption().equalsIgnoreCase("OK") && pass.length == 0) {
            passWord.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty, Kindly enter token password.");
            System.out.println("again calling mac");
            logData.append("again calling mac \n");
            mac();
        }
    }

    /**
     * Linux flow with the same steps and status strings as mac(), using the Linux store, which is
     * also recreated on each retry.
     */
    public void linux() {
        keystoreEntry = null;
        linuxStore = new LinuxStore();
        PasswordDialog passWord = new PasswordDialog(this, "Enter password if token is inserted");
        passWord.setVisible(true);
        char[] pass = passWord.getPassword();
        if (passWord.getSelectedOption().equalsIgnoreCase("OK") && pass != null && pass.length != 0) {
            statuscheck = false;
            // Status strings work as in mac(): "" or "fail" means the token could not be loaded,
            // and text containing "load failed" means the password was rejected.
            String status_tab = linuxStore.init(pass, logData);
            if (status_tab.equals("") || status_tab.equals("fail")) {
                System.out.println("Windows Store init failed");
                logData.append("Windows Store init failed" + "\n");
                JOptionPane.showMessageDialog(this, "Unable to load the token.", "Token Error", JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                if (status_tab.contains("load failed")) {
                    logData.append("wrong password entered" + "\n");
                    JOptionPane.showMessageDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.ERROR_MESSAGE);
                    System.out.println("again calling linux");
                    logData.append("again calling linux" + "\n");
                    linux();
                    return;
                }
                System.out.println("reaching tableEntries");
                logData.append("reaching tableEntries " + "\n");
                TableEntriesBean tableEntriesBean = linuxStore.getTableEntries(websignerRequest.getCertificateDetails(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass(), logData);
                if (tableEntriesBean != null) {
                    jTableCertificates.setModel(tableEntriesBean.getTableModel());
                } else {
                    jTableCertificates.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
                }
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);
                setVisible(true);
            }
        } else if (passWord.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            passWord.setVisible(false);
            statuscheck = true;
            websignerResponse.setLogData(logData);
            return;
        } else if (passWord.getSelectedOption().equalsIgnoreCase("OK") && pass.length == 0) {
            passWord.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty, Kindly enter token password.");
            System.out.println("again calling linux");
            logData.append("again calling linux \n");
            linux();
        }
    }

    /**
     * Replaces only the reference; the fields copied from the request in the constructor keep
     * their old values.
     */
    public void setWebsignerRequest(WebsignerRequest websignerRequest) {
        this.websignerRequest = websignerRequest;
    }

    /**
     * Replaces the response reference, but logData still points at the buffer taken from the
     * original response in the constructor.
     */
    public void setWebsignerResponse(WebsignerResponse websignerResponse) {
        this.websignerResponse = websignerResponse;
    }

    /**
     * Returns the signing time of the first signer in a Base64 PKCS7 string, or an empty string if
     * decoding, parsing or the attribute lookup fails.
     */
    public String getSignatureDetail(String pkcs7Base64Encoded)
            throws CertificateException,
            IOException,
            CMSException,
            NoSuchAlgorithmException,
            NoSuchProviderException {
        String signedDate = "";
        try {
            byte raw[] = Base64.decodeBase64(pkcs7Base64Encoded);
            PKCS7 pkcsToken = new PKCS7(raw);
            SignerInfo[] signerInfos = pkcsToken.getSignerInfos();
            // Reads the SigningTime authenticated attribute of the first SignerInfo through its
            // text form.
            signedDate = signerInfos[0].getAuthenticatedAttributes().getAttribute("SigningTime").toString();
            // Drops the first and last characters of that text, so a value printed as "[T]"
            // becomes "T".
            signedDate = signedDate.substring(1, signedDate.length() - 1);
            System.out.println("date " + signedDate);
            logData.append("date " + signedDate + "\n");

        } catch (Exception ex) {
            System.out.println("error " + ex.getLocalizedMessage());
            logData.append(ex + "\n");
        }

        return signedDate;
    }

    /**
     * Returns "success" or "failure" from three checks done in order, stopping at the first
     * failure: the bytes parse as a PKCS7 structure, they parse as BouncyCastle CMSSignedData, and
     * the certificate extractor returns at least one signing certificate.
     */
    public String signatureVerify(String pkcs7Base64Encoded)
            throws CertificateException,
            IOException,
            CMSException,
            NoSuchAlgorithmException,
            NoSuchProviderException {
        byte[] pkcs7Bytes = Base64.decodeBase64(pkcs7Base64Encoded);
        logData.append("check for if signature data is not of the format PKCS7" + "\n");
        try {
            // The parsed object is not used; this step only confirms that the decoded bytes form a
            // PKCS7 structure.
            PKCS7 pkcsToken = new PKCS7(pkcs7Bytes);
        } catch (Exception e) {
            logData.append("signature data is not of the format PKCS7." + "\n");
            System.out.println("signature data is not of the format PKCS7");
            return "failure";
        }
        CMSSignedData cmsSignedData = null;
        logData.append("getting new CMSSignedData" + "\n");
        try {
            cmsSignedData = new CMSSignedData(pkcs7Bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            logData.append("excepion while getting CMSSignedData" + "\n");
            System.out.println("excepion while getting CMSSignedData");
            return "failure";
        }
        try {
            logData.append("Check for if Certificate having problem with Algorithm, Provider or Expiration" + "\n");
            // Extraction goes through the factory with type "pkcs7" and the raw bytes; an empty
            // array and a thrown exception both count as a failure.
            CertificateExtractor certificateExtractor = CertificateExtractorFactory.getInstance(
                    "pkcs7",
                    null,
                    pkcs7Bytes);
            java.security.cert.Certificate[] signingCertificate = certificateExtractor.extract();
            if (signingCertificate.length == 0) {
                logData.append("Certificate having problem with Algorithm, Provider or Expiration" + "\n");
                System.out.println("Certificate having problem with Algorithm, Provider or Expiration");
                return "failure";
            }

        } catch (Exception e) {
            logData.append("Certificate having problem with Algorithm, Provider or Expiration" + "\n");
            System.out.println("Certificate having problem with Algorithm, Provider or Expiration");
            return "failure";
        }
        logData.append("Signature verification completed successfully." + "\n");
        System.out.println("Signature verification completed successfully.");
        return "success";
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */

        java.awt.EventQueue.invokeLater(new Runnable() {
            // Stand-alone launch on the event thread: reads a fixed local file as the text to sign
            // and opens the dialog with a new request, response and loader.
            @Override
            @SuppressWarnings("static-access")
            public void run() {
                String tobeSignedData = "";
                File file1 = null;
                try {
                    file1 = new File("E:/100KB.txt");
                    FileInputStream fin = new FileInputStream(file1);
                    // Sizes the buffer from available(), which for a local file stream is the
                    // number of bytes left, then reads the file once and decodes it with the
                    // platform charset.
                    byte b[] = new byte[fin.available()];
                    fin.read(b);
                    fin.close();
                    tobeSignedData = new String(b);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                WebsignerRequest request = new WebsignerRequest(tobeSignedData);
                // The response is created with a null argument, so the cancel paths that need an
                // applet reference only hide the dialog when getApplet is non-null.
                WebsignerResponse response = new WebsignerResponse(null);
                PKCS7Loader loader = new PKCS7Loader();
                // The constructor already builds the form and, on Windows, shows it through
                // initComponents; the following call shows it again once the constructor returns.
                Websigner ws = new Websigner(request, response, loader);
                ws.setVisible(true);
            }
        });
    }
    private JButton jButtonCancel;
    private JButton jButtonSign;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    /**
     * Empty label placed beside the text field in both layout groups; no text is ever set on it.
     */
    private JLabel jLabellg;
    private JPanel jPanel1;
    private JScrollPane jScrollPane3;
    /**
     * Single table used for all three operating systems; its row order is what the View and Sign
     * handlers map to alias indexes.
     */
    private JTable jTableCertificates;
    /**
     * Read-only field that displays the text to be signed.
     */
    private JTextField jTextField1;
    private JButton viewCertificate;
}
