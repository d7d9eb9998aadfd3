/*
 * Shared helper of the key store stand-ins in stubs/ (sun.security.mscapi.SunMSCAPI for the
 * Windows certificate store, sun.security.pkcs11.SunPKCS11 for a PKCS#11 token). Not part of
 * Websigner: it plays the device's key store by reading a PKCS#12 file, and hands every call on to
 * the JDK's own PKCS#12 key store. getKey with no password uses the one the file was opened with,
 * as a store that is already logged in would.
 */
package keystub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class FileKeyStore extends KeyStoreSpi {

    private final String file;
    private final char[] filePassword;
    private final String wrongPasswordMessage;
    private KeyStore store;
    private char[] password;

    /**
     * file: the PKCS#12 file, null when none is set. filePassword: the password to open it with,
     * or null to take the one given to load. wrongPasswordMessage: message of the IOException a
     * wrong password gives.
     */
    public FileKeyStore(String file, char[] filePassword, String wrongPasswordMessage) {
        this.file = file;
        this.filePassword = filePassword;
        this.wrongPasswordMessage = wrongPasswordMessage;
    }

    public void engineLoad(InputStream stream, char[] loadPassword)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if (file == null) {
            throw new IOException("no key store file set");
        }
        password = filePassword != null ? filePassword : loadPassword;
        try {
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password);
            }
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new IOException(wrongPasswordMessage, e);
            }
            throw e;
        } catch (java.security.KeyStoreException e) {
            throw new IOException(e);
        }
    }

    public Key engineGetKey(String alias, char[] keyPassword)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, keyPassword != null ? keyPassword : password);
        } catch (java.security.KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> store.getCertificateChain(alias));
    }

    public Certificate engineGetCertificate(String alias) {
        return call(() -> store.getCertificate(alias));
    }

    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    public Enumeration<String> engineAliases() {
        return call(() -> store.aliases());
    }

    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    public int engineSize() {
        return call(() -> store.size());
    }

    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }

    public void engineSetKeyEntry(String alias, Key key, char[] pass, Certificate[] chain) {
        throw new UnsupportedOperationException("read-only store");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("read-only store");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("read-only store");
    }

    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("read-only store");
    }

    public void engineStore(OutputStream stream, char[] pass) {
        throw new UnsupportedOperationException("read-only store");
    }

    private interface StoreCall<T> {
        T run() throws java.security.KeyStoreException;
    }

    private static <T> T call(StoreCall<T> c) {
        try {
            return c.run();
        } catch (java.security.KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
