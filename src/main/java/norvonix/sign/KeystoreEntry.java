/*
 * Holds the signing material for one key store alias. The constructor reads the certificate, chain
 * and provider from the key store, but the private key must be supplied afterwards through
 * setPrivateKey. isReady then reports whether all four pieces are present.
 */
package norvonix.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeystoreEntry {

    private String alias = null;
    private PrivateKey privateKey = null;
    private X509Certificate certificate = null;
    private Certificate[] certificateChain = null;
    private Provider provider = null;

    /**
     * A KeyStoreException is logged and swallowed, which leaves the affected fields null, so
     * callers should check isReady rather than assume construction filled everything.
     */
    public KeystoreEntry(KeyStore keyStore, String alias) {
        try {
            this.certificate = (X509Certificate) keyStore.getCertificate(alias);
            certificateChain = keyStore.getCertificateChain(alias);
            this.provider = keyStore.getProvider();
        } catch (KeyStoreException ex) {
            Logger.getLogger(KeystoreEntry.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getAlias() {
        return null;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public Provider getProvider() {
        return provider;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Returns true only when the private key, certificate, chain and provider are all non-null.
     * For example, an entry whose key lookup gave null stays not ready even though its certificate
     * and chain loaded.
     */
    public boolean isReady() {
        return privateKey != null
                && certificate != null
                && certificateChain != null
                && provider != null;
    }
}
