/*
 * The key store operations the signer dialog uses on a certificate store.
 */
package norvonix.sign;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import javax.swing.JFrame;

public interface WebsignerKeystore {

    TableEntriesBean getTableEntries(String title, boolean withValidation, String issuer, String type, String filter);

    PrivateKey getPrivateKey(String alias);

    String init(String threadId, char[] password);

    List<String> getAliasesList();

    KeystoreEntry getKeyStoreEntry(String alias, JFrame jframe);

    Certificate getCertificate(String alias);
}
