/*
 * Checks which aliases the listing keeps, both by calling Util.getTableEntries directly on the
 * test store and by opening the store through the Linux, Mac and Windows store classes. The
 * listing rules tested are: secret entries are dropped, and entries are filtered by certificate
 * type, expiry, issuer prefix and class pattern. The Linux and Mac stores read the token file and
 * take the PIN as an argument. The Windows store reads its file and password from system
 * properties. clearSettings removes these properties after each test.
 */
package norvonix.sign;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Test;

/** The key stores as Websigner opens them, and the listing rules they share. */
public class StoresTest {

    /**
     * Clears the store paths after each test so no store can pick up a file set by an earlier
     * test.
     */
    @After
    public void clearSettings() {
        System.clearProperty("websigner.token.file");
        System.clearProperty("websigner.windows.store");
    }

    /**
     * Sets ignore order and duplicates, so only which aliases are listed is compared.
     */
    private static Set<String> listed(TableEntriesBean bean) {
        return new HashSet<>(bean.getAliases());
    }

    private static Set<String> set(String... aliases) {
        return new HashSet<>(Arrays.asList(aliases));
    }

    private static Set<String> rule(boolean expiryCheck, String issuer, String type, String classFilter) throws Exception {
        return listed(Util.getTableEntries("", TestStore.load(), expiryCheck, issuer, type, classFilter));
    }

    @Test
    public void listingKeepsKeyEntriesOfTheRequestedType() throws Exception {
        // DSC and ENC split the store's listed entries, ALL is their union, and any other type
        // lists nothing.
        assertEquals(set("pan", "nopan", "class2", "policy1"), rule(true, null, "DSC", "0"));
        assertEquals(set("enc"), rule(true, null, "ENC", "0"));
        assertEquals(set("pan", "nopan", "class2", "policy1", "enc"), rule(true, null, "ALL", "0"));
        assertEquals(set(), rule(true, null, "OTHER", "0"));
    }

    @Test
    public void listingFiltersByExpiryIssuerAndClass() throws Exception {
        // With the expiry check off, the expired entry old is listed as well.
        assertTrue(rule(false, null, "DSC", "0").contains("old"));
        // In this store Test matches the start of the issuer name of pan alone.
        assertEquals(set("pan"), rule(true, "Test", "DSC", "0"));
        assertEquals(set("class2"), rule(true, null, "DSC", "2"));
        assertEquals(set("policy1"), rule(true, null, "DSC", "1"));
        // The class filter works as a pattern: 2|3 takes pan, nopan and class2 but not policy1,
        // which only 1 matches.
        assertEquals(set("pan", "nopan", "class2"), rule(true, null, "DSC", "2|3"));
    }

    @Test
    public void listingTakesEachEntrysOwnNameAndClass() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        KeyStore.PasswordProtection pin = new KeyStore.PasswordProtection(TestStore.PASSWORD.toCharArray());
        // A secret key entry has no certificate, and the listing must skip it without failing.
        ks.setEntry("secret", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), pin);
        ks.setEntry("class2", TestStore.load().getEntry("class2", pin), pin);
        File other = new File(TestStore.file().getParentFile(), "policy4.p12");
        // The subject's common name holds a quoted comma, and the certificate gets a key-usage
        // extension plus an extra extension given as raw bytes.
        TestStore.genkey(other, "policy4", "CN=\"Doe, John\",O=Test", "-ext", "KeyUsage=digitalSignature",
                "-ext", "2.5.29.32=300A3008060660826464020" + "4");
        ks.setEntry("policy4", TestStore.load(other).getEntry("policy4", pin), pin);
        TableEntriesBean bean = Util.getTableEntries("", ks, true, null, "DSC", "0");
        // The secret entry is left out, and class2 then policy4 come back in that order.
        assertEquals(Arrays.asList("class2", "policy4"), bean.getAliases());
        // Row 1 shows the common name with its quotes kept, just as it appears in the subject.
        assertEquals("\"Doe, John\"", bean.getTableModel().getValueAt(1, 0));
        // X500Parser writes one attribute per line, and an escaped comma comes out in quotes.
        assertEquals("CN=\"Doe, John\"\nO=Test\n", new X500Parser(new X500Principal("CN=Doe\\, John,O=Test")).toString());
        // With filter 2 only class2 remains, so policy4's class is read from its own certificate
        // and not taken over from the entry before it.
        assertEquals(set("class2"), listed(Util.getTableEntries("", ks, true, null, "DSC", "2")));
    }

    @Test
    public void linuxStoreOpensTheTokenWithItsPin() throws Exception {
        System.setProperty("websigner.token.file", TestStore.file().getPath());
        LinuxStore store = new LinuxStore();
        StringBuffer log = new StringBuffer();
        // init returns a status string: success with the right PIN, load failed with a wrong one,
        // and fail when no token file is set.
        assertEquals("success", store.init(TestStore.PASSWORD.toCharArray(), log));
        assertEquals(set("pan", "nopan", "class2", "policy1"), listed(store.getTableEntries("", true, null, "DSC", "0", log)));
        assertNotNull(store.getKeyStoreEntry("pan").getPrivateKey());
        // The token is reached through a provider of this name.
        assertEquals("SunPKCS11-SmartCard", store.getInitProvider().getName());
        // A second init with the right PIN still succeeds, and a wrong PIN fails even after an
        // earlier success.
        assertEquals("success", store.init(TestStore.PASSWORD.toCharArray(), log));
        assertEquals("load failed", store.init("wrong1".toCharArray(), log));
        assertEquals("load failed", new LinuxStore().init("wrong1".toCharArray(), log));
        System.clearProperty("websigner.token.file");
        assertEquals("fail", new LinuxStore().init(TestStore.PASSWORD.toCharArray(), log));
    }

    @Test
    public void macStoreOpensTheTokenWithItsPin() throws Exception {
        System.setProperty("websigner.token.file", TestStore.file().getPath());
        MACStore store = new MACStore();
        StringBuffer log = new StringBuffer();
        assertEquals("success", store.init(TestStore.PASSWORD.toCharArray(), log));
        // The Mac store is expected to behave exactly like the Linux one at each of these steps.
        assertEquals(set("pan", "nopan", "class2", "policy1"), listed(store.getTableEntries("", true, null, "DSC", "0", log)));
        assertNotNull(store.getKeyStoreEntry("pan").getPrivateKey());
        assertEquals("SunPKCS11-SmartCard", store.getInitProvider().getName());
        assertEquals("success", store.init(TestStore.PASSWORD.toCharArray(), log));
        assertEquals("load failed", store.init("wrong1".toCharArray(), log));
        assertEquals("load failed", new MACStore().init("wrong1".toCharArray(), log));
        System.clearProperty("websigner.token.file");
        assertEquals("fail", new MACStore().init(TestStore.PASSWORD.toCharArray(), log));
    }

    @Test
    public void windowsStoreListsWithoutPassword() throws Exception {
        System.setProperty("websigner.windows.store", TestStore.file().getPath());
        System.setProperty("websigner.windows.password", TestStore.PASSWORD);
        WindowsStore store = new WindowsStore();
        // The Windows store opens without a PIN argument, taking the password from a property.
        assertEquals("success", store.init(null, null));
        assertEquals(set("pan", "nopan", "class2", "policy1"), listed(store.getTableEntries("", true, null, "DSC", "0")));
        assertNotNull(store.getPrivateKey("pan"));
        System.clearProperty("websigner.windows.store");
        // With no store file set, init returns null instead of a failure string.
        assertNull(new WindowsStore().init(null, null));
    }
}
