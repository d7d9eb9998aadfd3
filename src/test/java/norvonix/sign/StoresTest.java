package norvonix.sign;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The key stores as Websigner opens them, and the listing rules they share. */
public class StoresTest {

    @After
    public void clearSettings() {
        System.clearProperty("websigner.token.file");
        System.clearProperty("websigner.windows.store");
    }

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
        assertEquals(set("pan", "nopan", "class2", "policy1"), rule(true, null, "DSC", "0"));
        assertEquals(set("enc"), rule(true, null, "ENC", "0"));
        assertEquals(set("pan", "nopan", "class2", "policy1", "enc"), rule(true, null, "ALL", "0"));
        assertEquals(set(), rule(true, null, "OTHER", "0"));
    }

    @Test
    public void listingFiltersByExpiryIssuerAndClass() throws Exception {
        assertTrue(rule(false, null, "DSC", "0").contains("old"));
        assertEquals(set("pan"), rule(true, "Test", "DSC", "0"));
        assertEquals(set("class2"), rule(true, null, "DSC", "2"));
        assertEquals(set("policy1"), rule(true, null, "DSC", "1"));
        assertEquals(set("pan", "nopan", "class2"), rule(true, null, "DSC", "2|3"));
    }

    @Test
    public void linuxStoreOpensTheTokenWithItsPin() throws Exception {
        System.setProperty("websigner.token.file", TestStore.file().getPath());
        LinuxStore store = new LinuxStore();
        StringBuffer log = new StringBuffer();
        assertEquals("success", store.init(TestStore.PASSWORD.toCharArray(), log));
        assertEquals(set("pan", "nopan", "class2", "policy1"), listed(store.getTableEntries("", true, null, "DSC", "0", log)));
        assertNotNull(store.getKeyStoreEntry("pan").getPrivateKey());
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
        assertEquals(set("pan", "nopan", "class2", "policy1"), listed(store.getTableEntries("", true, null, "DSC", "0", log)));
        assertNotNull(store.getKeyStoreEntry("pan").getPrivateKey());
        assertEquals("load failed", new MACStore().init("wrong1".toCharArray(), log));
        System.clearProperty("websigner.token.file");
        assertEquals("fail", new MACStore().init(TestStore.PASSWORD.toCharArray(), log));
    }

    @Test
    public void windowsStoreListsWithoutPassword() throws Exception {
        System.setProperty("websigner.windows.store", TestStore.file().getPath());
        System.setProperty("websigner.windows.password", TestStore.PASSWORD);
        WindowsStore store = new WindowsStore();
        assertEquals("success", store.init(null, null));
        assertEquals(set("pan", "nopan", "class2", "policy1"), listed(store.getTableEntries("", true, null, "DSC", "0")));
        assertNotNull(store.getPrivateKey("pan"));
        System.clearProperty("websigner.windows.store");
        assertNull(new WindowsStore().init(null, null));
    }
}
