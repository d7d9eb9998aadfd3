/*
 * Runs the Websigner dialog end to end on the event thread, one store path per test, chosen by
 * setting os.name to Linux, Mac OS X or Windows 10. Each test opens the dialog through start and
 * then drives it from the test thread. waitFor polls until a window or pane appears, find walks
 * the component tree, and password, answer and click fill in PIN dialogs, message boxes and the
 * certificate table. The shared response field collects what the dialog returns, and closeAll
 * restores the system properties and disposes every window so no test sees another's windows.
 */
package norvonix.sign;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Base64;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import norvonix.PKCS7Loader;
import norvonix.WebsignerRequest;
import norvonix.WebsignerResponse;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the signer dialog as main opens it, on each store path, under a display (Xvfb). */
public class DialogTest {

    /**
     * Replaced by each start call, so assertions read the response of the most recently opened
     * dialog.
     */
    private WebsignerResponse response;

    /**
     * Every store path reads the same test key store file: as the token file on Linux and Mac, and
     * as the store file with its password on Windows.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // The JDK's own font set-up reads os.name: let it run as Linux before a path is chosen.
        EventQueue.invokeAndWait(() -> new JLabel("x").getPreferredSize());
        System.setProperty("websigner.token.file", TestStore.file().getPath());
        System.setProperty("websigner.windows.store", TestStore.file().getPath());
        System.setProperty("websigner.windows.password", TestStore.PASSWORD);
        System.setProperty("websigner.panNo", TestStore.PAN);
    }

    @After
    public void closeAll() throws Exception {
        // Puts back every property a test may change, so the next test starts on the Linux path
        // with sign type 1, the default PAN, the token file and no issuer filter.
        System.setProperty("os.name", "Linux");
        System.setProperty("websigner.signType", "1");
        System.setProperty("websigner.panNo", TestStore.PAN);
        System.setProperty("websigner.token.file", TestStore.file().getPath());
        System.clearProperty("websigner.issuerName");
        // Windows must be disposed on the event thread, and invokeAndWait makes sure all are gone
        // before the next test starts.
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    private static <T> T waitFor(Supplier<T> found) throws Exception {
        // Tries 200 times at 50 ms each, about ten seconds, before failing with not shown.
        for (int i = 0; i < 200; i++) {
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown");
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            // When text is null, the first component of the type wins; otherwise the match is cast
            // to AbstractButton, so a label can only be matched on button types.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // The search is depth-first, so a match inside an earlier child's subtree is returned
            // before later siblings are looked at.
            if (c instanceof Container) {
                T inner = find((Container) c, type, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Waits for a shown window of that type other than the one given (null for any). */
    private static <T extends Window> T shown(Class<T> type, Window other) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Skipping other lets a test that reopens the dialog get the new Websigner and not
                // one that is still closing.
                if (type.isInstance(w) && w != other && w.isShowing()) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    private static Websigner signer() throws Exception {
        return shown(Websigner.class, null);
    }

    /** Answers the message or question shown and returns its text. */
    private static String answer(int option) throws Exception {
        JOptionPane pane = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Message boxes are JDialogs that hold a JOptionPane, and the first showing one
                // found is the one answered.
                if (w.isShowing() && w instanceof JDialog) {
                    JOptionPane p = find((Container) w, JOptionPane.class, null);
                    if (p != null) {
                        return p;
                    }
                }
            }
            return null;
        });
        // Setting the value on the event thread closes the pane's dialog as if that option had
        // been clicked; waiting until the pane is hidden keeps the next answer call from finding
        // the same pane.
        EventQueue.invokeLater(() -> pane.setValue(option));
        waitFor(() -> pane.isShowing() ? null : pane);
        return String.valueOf(pane.getMessage());
    }

    private static void password(String pin, String button) throws Exception {
        JDialog dialog = shown(PasswordDialog.class, null);
        // Typing the PIN and clicking the button run in one event-thread task, so the dialog reads
        // the PIN that was just set.
        EventQueue.invokeLater(() -> {
            find(dialog, JPasswordField.class, null).setText(pin);
            find(dialog, AbstractButton.class, button).doClick();
        });
        waitFor(() -> dialog.isShowing() ? null : dialog);
    }

    private void start(String os, String text, Applet applet) {
        System.setProperty("os.name", os);
        response = new WebsignerResponse(applet);
        // A fresh request is built on the event thread and reads the websigner system properties
        // at that moment, so tests must set them before calling start.
        EventQueue.invokeLater(() -> new Websigner(new WebsignerRequest(text), response, new PKCS7Loader()));
    }

    private static void click(Websigner ws, String button, String commonName) throws Exception {
        EventQueue.invokeAndWait(() -> {
            JTable table = find(ws, JTable.class, null);
            // Clearing first leaves no row selected when commonName is null or matches nothing;
            // the tests use this to reach the please-select message.
            table.clearSelection();
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 0 holds the common name, and a later matching row replaces an earlier
                // selection.
                if (commonName != null && commonName.equals(table.getValueAt(row, 0))) {
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
        // Uses invokeLater rather than invokeAndWait because the click may open a modal dialog
        // that would block until it is answered.
        EventQueue.invokeLater(() -> find(ws, AbstractButton.class, button).doClick());
    }

    private static int rows(Websigner ws) {
        JTable table = find(ws, JTable.class, null);
        int rows = 0;
        for (int row = 0; row < table.getRowCount(); row++) {
            // Rows whose first cell is null are skipped, so the count is of filled rows and not of
            // getRowCount.
            rows += table.getValueAt(row, 0) != null ? 1 : 0;
        }
        return rows;
    }

    /** Signs with the PAN certificate and checks what the response then holds. */
    private void assertSigns(Websigner ws) throws Exception {
        // Test Signer is the certificate expected to pass the PAN check, and its subject and
        // issuer common names are the same.
        click(ws, "Sign", "Test Signer");
        // The dialog closing after the click is the signal that signing finished and the response
        // is filled.
        waitFor(() -> ws.isShowing() ? null : ws);
        assertNotNull(response.getSignature());
        assertEquals("Test Signer", response.getCommonName());
        assertEquals("Test Signer", response.getIssuerCommonName());
        assertNotNull(response.getSerialNumber());
        assertNotNull(response.getExpiryDate());
        assertFalse(response.getSignedDate().isEmpty());
    }

    @Test
    public void linuxAsksForThePinAgainUntilItIsRight() throws Exception {
        start("Linux", "hello", new Applet());
        // An empty PIN and then a wrong one each bring a message box before the dialog asks again;
        // only the third try opens the certificate list.
        password("", "OK");
        assertEquals("Password cannot be empty, Kindly enter token password.", answer(JOptionPane.OK_OPTION));
        password("wrong1", "OK");
        assertEquals("Wrong password. Please enter correct password.", answer(JOptionPane.OK_OPTION));
        password(TestStore.PASSWORD, "OK");
        Websigner ws = signer();
        // Four entries are listed, the same four aliases StoresTest expects for type DSC with
        // class 0.
        assertEquals(4, rows(ws));
        assertSigns(ws);
        assertTrue(ws.signatureVerify(response.getSignature()).equals("success"));
        // Base64 text that is not PKCS7 must give failure rather than throw.
        assertEquals("failure", ws.signatureVerify(Base64.getEncoder().encodeToString("plain".getBytes())));
    }

    @Test
    public void linuxWithoutTokenOrPin() throws Exception {
        // With no token file set, even the correct PIN ends in the load error.
        System.clearProperty("websigner.token.file");
        start("Linux", "hello", null);
        password(TestStore.PASSWORD, "OK");
        assertEquals("Unable to load the token.", answer(JOptionPane.OK_OPTION));
        start("Linux", "hello", null);
        // Pressing Cancel on the PIN dialog must not open a signer window; the sleep gives one
        // time to appear before the check.
        password("", "Cancel");
        Thread.sleep(500);
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof Websigner && w.isShowing());
        }
    }

    @Test
    public void macSignsTypeOne() throws Exception {
        start("Mac OS X", "hello", null);
        password(TestStore.PASSWORD, "OK");
        assertSigns(signer());
    }

    @Test
    public void windowsViewsAndSignsTypeThree() throws Exception {
        // Sign type 3 takes Base64 parts separated by ## and returns one signature per part, in
        // the same order.
        System.setProperty("websigner.signType", "3");
        Base64.Encoder b64 = Base64.getEncoder();
        start("Windows 10", b64.encodeToString("first".getBytes()) + "##" + b64.encodeToString("second".getBytes()), null);
        Websigner ws = signer();
        assertEquals(4, rows(ws));
        // With no row selected, View Certificate only shows the please-select message.
        click(ws, "View Certificate", null);
        assertEquals("Please select the certificate", answer(JOptionPane.OK_OPTION));
        click(ws, "View Certificate", "Test Signer");
        JDialog viewer = shown(emascertviewer.CertViewer.class, null);
        // The viewer is closed here so the signer can go on to sign.
        EventQueue.invokeAndWait(viewer::dispose);
        assertSigns(ws);
        String[] parts = response.getSignature().split("##");
        assertEquals(2, parts.length);
        assertEquals("success", ws.signatureVerify(parts[0]));
        assertEquals("success", ws.signatureVerify(parts[1]));
        // The second signature carries its part attached, and that content decodes back to the raw
        // bytes of second.
        assertArrayEquals("second".getBytes(), (byte[]) new CMSSignedData(Base64.getDecoder().decode(parts[1])).getSignedContent().getContent());
    }

    @Test
    public void signRefusesTheWrongCertificate() throws Exception {
        start("Windows 10", "hello", null);
        Websigner ws = signer();
        click(ws, "Sign", null);
        assertEquals("Please select the certificate", answer(JOptionPane.OK_OPTION));
        // Plain Signer is listed but fails the PAN check, which shows a message box.
        click(ws, "Sign", "Plain Signer");
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Selected certificate is not a PAN based certificate"));
        EventQueue.invokeAndWait(ws::dispose);
        // A PAN that matches no certificate makes Test Signer fail with a different message; it is
        // set before start because the request reads it then.
        System.setProperty("websigner.panNo", "ZZZZZ9999Z");
        start("Windows 10", "hello", null);
        Websigner other = shown(Websigner.class, ws);
        click(other, "Sign", "Test Signer");
        assertEquals("The DSC you are trying to affix does not match with the selected PAN.", answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void windowsStoreWithoutMatchingCertificate() throws Exception {
        // An issuer prefix that no certificate has leaves nothing to list, so the dialog reports
        // the missing certificate instead of showing a table.
        System.setProperty("websigner.issuerName", "Nobody");
        start("Windows 10", "hello", null);
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Sorry! Digital Signature Certificate Missing"));
    }

    @Test
    public void cancelAsksAndClosesOnlyWithAnApplet() throws Exception {
        start("Windows 10", "hello", null);
        Websigner stays = signer();
        click(stays, "Cancel", null);
        // Yes is chosen both times: without an applet the dialog stays open, and with one it
        // closes and records canceled.
        assertEquals("Do you want to exit from Web Signer?", answer(JOptionPane.YES_OPTION));
        assertTrue(stays.isShowing());
        EventQueue.invokeAndWait(stays::dispose);
        start("Windows 10", "hello", new Applet());
        Websigner ws = shown(Websigner.class, stays);
        click(ws, "Cancel", null);
        assertEquals("Do you want to exit from Web Signer?", answer(JOptionPane.YES_OPTION));
        waitFor(() -> ws.isShowing() ? null : ws);
        assertEquals("canceled", response.getFinalaction());
    }
}
