/*
 * Small progress window shown while the certificate store opens; change replaces its message.
 */
package norvonix;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The constructor sizes and centres the window but never makes it visible; the caller decides when
 * to show it and when to call change.
 */
public class PKCS7Loader extends JDialog {

    private final JLabel message = new JLabel("Loading...", SwingConstants.CENTER);

    public PKCS7Loader() {
        setTitle("Websigner");
        message.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        getContentPane().add(message, BorderLayout.CENTER);
        setSize(320, 100);
        // Passing null centres the dialog on the screen, and it runs after setSize so the centring
        // uses the final 320 by 100 size.
        setLocationRelativeTo(null);
    }

    public void change(String text) {
        message.setText(text);
    }
}
