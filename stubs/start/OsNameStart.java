/*
 * Start for trying the Windows path of Websigner on a Linux machine; not part of Websigner. The
 * JDK's own AWT reads os.name when it sets up its fonts, and with a Windows name it asks for
 * Windows-only native code. This start lets AWT set up as the real system first, then sets os.name
 * to its first argument (e.g. "Windows 10") and calls norvonix.sign.Websigner.main.
 */
package start;

import java.awt.EventQueue;

import javax.swing.JLabel;

import norvonix.sign.Websigner;

public class OsNameStart {

    public static void main(String[] args) throws Exception {
        EventQueue.invokeAndWait(() -> new JLabel("x").getPreferredSize());
        System.setProperty("os.name", args[0]);
        Websigner.main(new String[0]);
    }
}
