/*
 * Stand-in for the certificate viewer library emascertviewer, which no registry serves: a plain
 * modal dialog that shows the certificate's subject, issuer, serial number, validity dates and key
 * usage, with a Close button.
 */
package emascertviewer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CertViewer extends JDialog {

    private static final String[] KEY_USAGES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    public CertViewer(Frame owner, X509Certificate certificate) {
        super(owner, "Certificate", true);
        JTextArea details = new JTextArea(describe(certificate), 10, 60);
        details.setEditable(false);
        JButton close = new JButton("Close");
        close.addActionListener(e -> setVisible(false));
        getContentPane().add(new JScrollPane(details), BorderLayout.CENTER);
        getContentPane().add(close, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    static String describe(X509Certificate certificate) {
        StringBuilder usage = new StringBuilder();
        boolean[] bits = certificate.getKeyUsage();
        for (int i = 0; bits != null && i < bits.length && i < KEY_USAGES.length; i++) {
            if (bits[i]) {
                usage.append(usage.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
            }
        }
        return "Subject: " + certificate.getSubjectX500Principal().getName()
                + "\nIssuer: " + certificate.getIssuerX500Principal().getName()
                + "\nSerial Number: " + certificate.getSerialNumber().toString(16)
                + "\nValid From: " + certificate.getNotBefore()
                + "\nValid To: " + certificate.getNotAfter()
                + "\nKey Usage: " + usage;
    }
}
