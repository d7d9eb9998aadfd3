/*
 * Finds a usable PKCS#11 smart-card token by trying a fixed sequence of native middleware
 * libraries through the SunPKCS11 provider, then serves aliases, private keys and certificates
 * from that token's key store. init must run first: it records the PIN, builds a provider from an
 * in-memory configuration for each library in turn, logs in with load, and keeps the first
 * provider and key store that succeed. getTableEntries reuses that provider and PIN to load the
 * store again and remember its aliases. getPrivateKey, getKeyStoreEntry and getCertificate read
 * whichever store was stored last. Progress goes both to standard output and to the caller's log
 * buffer.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class MACStore {

    /**
     * Key store type requested from each PKCS#11 provider; every KeyStore.getInstance call here
     * passes it together with a provider built by init.
     */
    private static String keyStoreType = "PKCS11";
    /**
     * Aliases from the last successful getTableEntries call; null until then.
     */
    private List<String> aliases = null;
    /**
     * Store that key and certificate lookups read. A successful init attempt sets it, and each
     * successful getTableEntries call replaces it.
     */
    private KeyStore keyStore = null;
    /**
     * Store freshly loaded by getTableEntries; it is copied into keyStore only after its table
     * entries were built without error.
     */
    private KeyStore loadedStore = null;
    /**
     * PIN given to init, kept so getTableEntries can log in again with the same value.
     */
    private char[] password = null;
    /**
     * Set before each library attempt and cleared when that attempt throws, so it stays true only
     * after a success. Example: a first init that succeeds on the second library leaves it true,
     * so a second init call with the same PIN skips every attempt and returns the earlier
     * "success"; another PIN clears it, so the attempts run again with that PIN.
     */
    private boolean loading = false;
    private Provider defaultProvider = null;
    /**
     * Text of the current SunPKCS11 configuration and the stream the provider constructor reads it
     * from; all three are rebuilt before every attempt.
     */
    private String config = null;
    private byte[] configBytes;
    private ByteArrayInputStream configStream;
    /**
     * Provider from the most recent init attempt. It is assigned before login, so after a failed
     * login it can still hold that attempt's provider.
     */
    private Provider provider = null;
    /**
     * Result of the most recent attempt, "success" or "fail"; null before any attempt has run.
     */
    private String status = null;

    public Provider getInitProvider() {
        return defaultProvider;
    }

    /**
     * Logs in again with the provider and PIN from init, builds the table entries through Util,
     * and only then swaps the new store in as keyStore and records its aliases. Any failure,
     * including a provider that was never created, leaves keyStore and aliases as they were and
     * returns null.
     */
    public TableEntriesBean getTableEntries(String title, boolean withValidation, String issuer, String type, String filter, StringBuffer log) {

        try {
            loadedStore = KeyStore.getInstance(keyStoreType, provider);

            try {
                // A null stream makes the PKCS#11 store log in to the token with the PIN instead
                // of reading a file.
                loadedStore.load(null, password);

            } catch (CertificateException ex) {

                // A certificate error during loading ends the call with null, with its trace
                // printed as for the failures caught below.
                ex.printStackTrace();
                return null;
            }

            TableEntriesBean tableEntries = Util.getTableEntries(title, loadedStore, withValidation, issuer, type, filter);
            aliases = tableEntries.getAliases();
            keyStore = loadedStore;
            return tableEntries;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * No password is passed because the PKCS#11 store was already logged in by load. Returns null
     * when the alias has no key, when the key is not a PrivateKey (the failed cast is caught), or
     * when keyStore is still null.
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            Key key = keyStore.getKey(alias, null);
            if (key == null) {
                return null;
            }

            return (PrivateKey) key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries each middleware configuration in a fixed order and returns "success" at the first one
     * whose provider builds and whose store accepts the PIN; provider and keyStore are left set
     * for that one. log must not be null, because it is written at once. When every attempt fails
     * the result is "fail".
     */
    public String init(char[] pass, StringBuffer log) {
        if (loading && !Arrays.equals(pass, this.password)) {
            this.loading = false;
        }
        this.password = pass;
        String message = null;
        System.out.println("Loading inside MAC Store....");
        log.append("Loading inside MAC Store....\n");
        // loading WatchData pkcs11 middleware settings

        if (!loading) {
            // First library; the guard passes on a first call, on any call after earlier calls
            // ended without success, or on a call with a PIN other than the one that succeeded.
            this.loading = true;
            System.out.println("Loading windows store inside MAC for watchdata...");
            log.append("Loading windows store inside MAC for watchdata...\n");


            // Minimal configuration naming the provider and the path of the native library.
            config =
                    "name = SmartCard\n"
                    + "library =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";

            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");
            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);
            provider = null;

            // Initialize pkcs11 provider
            try {


                // Reflection looks up SunPKCS11 and its constructor that reads the configuration
                // from an InputStream at run time. If the class or the native library is missing,
                // the exception lands in the catch and the next library is tried.
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                // A wrong PIN or an absent token throws here, after provider has already been
                // assigned.
                keyStore.load(null, this.password);
                // The local store reaches the field only once login has succeeded.
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                return status;
            } catch (Exception e) {

                status = "fail";
                // Clearing the flag lets the next guarded attempt run.
                this.loading = false;
                System.out.println("Failed for Watchdata check in MAC - " + e);
                log.append("Failed for Watchdata check in MAC - " + e + "\n");
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");
            }
        }

        // The test uses ==, so the search stops early only when the failure message is the very
        // "load failed" literal object; that message is then returned instead of a status.
        // Otherwise, including when message is null, the next library is tried.
        if (message == "load failed") {

            System.out.println("returning status");
            log.append("returning status\n");
            return message;
        }

        // TrustKey middleware
        if (!loading) {
            // Second library, built and logged in the same way as the first; it runs only when the
            // first attempt failed.
            this.loading = true;
            System.out.println("Loading windows store inside MAC for trustkey...");
            log.append("Loading windows store inside MAC for trustkey...\n");

            config =
                    "name = SmartCard\n"
                    + "library =/usr/local/lib/TrustKeyP11_ND_v3.4.dylib";

            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");

            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);

            provider = null;

            // Initialize pkcs11 provider
            try {
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                return status;

            } catch (Exception e) {

                status = "fail";
                this.loading = false;
                System.out.println("Failed for Trustkey check in MAC - " + e);
                log.append("Failed for Trustkey check in MAC - " + e + "\n");
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");
            }
        }

        if (message == "load failed") {

            System.out.println("returning status");
            log.append("returning status\n");
            return message;
        }

        if (!loading) {
            this.loading = true;
            System.out.println("Loading MAC store for epass2003...");
            log.append("Loading MAC store for epass2003...\n");
            String libraryName = "libcastle.1.0.0.dylib";
            String tokenLabel = "ePass2003";
            String libraryPath = "/usr/local/lib/" + libraryName;

            // Third configuration adds a slot number and an attributes section. Spaces in the
            // token label become underscores for the provider name, which leaves "ePass2003"
            // unchanged.
            config = "name = " + tokenLabel.replace(' ', '_') + "\n"
                    + "library = " + libraryPath + "\n"
                    + " slot = 1 \n"
                    + " attributes = compatibility \n"
                    + "attributes(*,*,*)=\n{\n"
                    + "CKA_TOKEN=true\n"
                    + "CKA_LOCAL=true\n}";


            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");

            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);


            provider = null;

            // Initialize pkcs11 provider
            try {
                System.out.println("Inside ePass2003");
                log.append("Inside ePass2003\n");
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                System.out.println("Status ePass->" + status);
                log.append("Status ePass->" + status + "\n");
                return status;
            } catch (Exception e) {
                status = "fail";
                this.loading = false;
                System.out.println("Failed for epass2003 check in MAC - " + e);
                log.append("Failed for epass2003 check in MAC - " + e + "\n");
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");
            }
        }

        if (message == "load failed") {

            System.out.println("returning status");
            log.append("returning status\n");

            return message;
        }

        //load wdproxkey for MAC
        if (!loading) {
            // Fourth library, same pattern as the first two with a different native library path.
            this.loading = true;
            System.out.println("Loading windows store inside MAC for WDProxkey...");
            log.append("Loading windows store inside MAC for WDProxkey...\n");
            String libraryName = "libwdpkcs_Proxkey.dylib";
            config = "name = SmartCard\n"
                    + "library =/usr/local/lib/wdProxKeyUsbKeyTool/"
                    + libraryName;

            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");

            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);

            provider = null;

            // Initialize pkcs11 provider
            try {
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                return status;
            } catch (Exception e) {
                status = "fail";
                this.loading = false;
                System.out.println("Failed for WDProxkey check in MAC - " + e);
                log.append("Failed for WDProxkey check in MAC - " + e + "\n");
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");
            }
        }

        if (message == "load failed") {

            System.out.println("returning status");
            log.append("returning status\n");
            return message;
        }
        //loading eToken properties, trying slots 0 to 3

        if (!loading) {
            // The eToken library is tried on slots 0 to 3 in order inside this one guard. Each
            // failed slot clears the flag, but the next slot runs without checking it again, and
            // the first slot that logs in returns "success".
            this.loading = true;

            // Each slot attempt uses this same eToken configuration, differing only in the final
            // slot line.
            config =
                    "name = eToken\n"
                    + "library = /usr/local/lib/libeTPKCS11.dylib\n"
                    + "attributes = compatibility\n"
                    + "attributes(*, *, *) = {\n"
                    + "CKA_TOKEN = true\n"
                    + "}\n"
                    + "slot = 0";
            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");
            System.out.println("Loading MAC store for Aladdin slot 0 ...");
            log.append("Loading MAC store for Aladdin slot 0 ...\n");
            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);

            provider = null;

            try {
                System.out.println("Inside slot 1");
                log.append("Inside slot 1\n");
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                System.out.println("Aladdin slot0 status-->" + status);
                log.append("Aladdin slot0 status-->" + status + "\n");
                return status;
            } catch (Exception e) {
                System.out.println("Exception inside MAC store..." + e);
                log.append("Exception inside MAC store..." + e + "\n");
                this.loading = false;
                status = "fail";
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");

                // In the slot attempts the early-exit test sits inside the catch, so a matching
                // message also stops the remaining slots.
                if (message == "load failed") {

                    System.out.println("returning status");
                    log.append("returning status\n");
                    return message;
                }

            }

            // Slot 1, reached only when slot 0 failed without the early-exit message.
            config =
                    "name = eToken\n"
                    + "library = /usr/local/lib/libeTPKCS11.dylib\n"
                    + "attributes = compatibility\n"
                    + "attributes(*, *, *) = {\n"
                    + "CKA_TOKEN = true\n"
                    + "}\n"
                    + "slot = 1";
            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");
            System.out.println("Loading MAC store for Aladdin slot 1 ...");
            log.append("Loading MAC store for Aladdin slot 1 ...\n");
            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);

            provider = null;

            try {
                System.out.println("Inside slot 1");
                log.append("Inside slot 1\n");
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                System.out.println("Aladdin slot2 status-->" + status);
                log.append("Aladdin slot2 status-->" + status + "\n");
                return status;
            } catch (Exception e) {
                System.out.println("Exception inside MAC store..." + e);
                log.append("Exception inside MAC store..." + e + "\n");
                this.loading = false;
                status = "fail";
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");

                if (message == "load failed") {

                    System.out.println("returning status");
                    log.append("returning status \n");
                    return message;
                }

            }

            // Slot 2, reached only when slots 0 and 1 both failed.
            config =
                    "name = eToken\n"
                    + "library = /usr/local/lib/libeTPKCS11.dylib\n"
                    + "attributes = compatibility\n"
                    + "attributes(*, *, *) = {\n"
                    + "CKA_TOKEN = true\n"
                    + "}\n"
                    + "slot = 2";
            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");
            System.out.println("Loading MAC store for Aladdin slot 2 ...");
            log.append("Loading MAC store for Aladdin slot 2 ...\n");
            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);

            provider = null;

            try {
                System.out.println("Inside slot 2");
                log.append("Inside slot 2 \n");
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                System.out.println("Aladdin slot2 status-->" + status);
                log.append("Aladdin slot2 status-->" + status + "\n");
                return status;
            } catch (Exception e) {
                System.out.println("Exception inside MAC store..." + e);
                log.append("Exception inside MAC store..." + e + "\n");
                this.loading = false;
                status = "fail";
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");

                if (message == "load failed") {

                    System.out.println("returning status");
                    log.append("returning status \n");
                    return message;
                }
            }

            // Slot 3, the last configuration tried.
            config =
                    "name = eToken\n"
                    + "library = /usr/local/lib/libeTPKCS11.dylib\n"
                    + "attributes = compatibility\n"
                    + "attributes(*, *, *) = {\n"
                    + "CKA_TOKEN = true\n"
                    + "}\n"
                    + "slot = 3";
            System.out.println("Configuration settings. \n" + config);
            log.append("Configuration settings. \n" + config + "\n");
            System.out.println("Loading MAC store for Aladdin slot 3 ...");
            log.append("Loading MAC store for Aladdin slot 3 ...\n");
            configBytes = config.getBytes();
            configStream = new ByteArrayInputStream(configBytes);

            provider = null;

            try {
                System.out.println("Inside slot 3");
                log.append("Inside slot 3 \n");
                Class pkcs11Class = Class.forName("sun.security.pkcs11.SunPKCS11");
                provider = (Provider) pkcs11Class.getConstructor(InputStream.class).newInstance(configStream);

                // Get instance of the PKCS11 keystore.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType, provider);
                keyStore.load(null, this.password);
                this.keyStore = keyStore;
                this.defaultProvider = provider;

                status = "success";
                System.out.println("Aladdin slot3 status-->" + status);
                log.append("Aladdin slot3 status-->" + status + "\n");
                return status;
            } catch (Exception e) {
                // This catch has no early-exit test; a failure here falls through to the final
                // return with status "fail".
                System.out.println("Exception inside MAC store..." + e);
                log.append("Exception inside MAC store..." + e + "\n");
                this.loading = false;
                status = "fail";
                message = e.getMessage();
                System.out.println("error msg==>>" + message);
                log.append("error msg==>>" + message + "\n");

            }
        }
        // Reached either when every attempt failed, giving "fail", or when loading was still
        // true on entry (same PIN), giving the "success" left by an earlier call.
        return status;
    }

    /**
     * Null until getTableEntries succeeds.
     */
    public List<String> getAliasesList() {
        return aliases;
    }

    /**
     * Builds an entry for the alias from the current keyStore and attaches the key from
     * getPrivateKey, which may be null. Gives the same result as the one-argument overload.
     */
    public KeystoreEntry getKeyStoreEntry(String screenTitle, String alias, JDialog dialog) {
        KeystoreEntry entry = new KeystoreEntry(this.keyStore, alias);
        entry.setPrivateKey(getPrivateKey(alias));
        return entry;
    }

    /**
     * With no key store set, the key part comes back null from getPrivateKey.
     */
    public KeystoreEntry getKeyStoreEntry(String alias) {
        KeystoreEntry entry = new KeystoreEntry(this.keyStore, alias);
        entry.setPrivateKey(getPrivateKey(alias));
        return entry;
    }

    /**
     * Returns null when the alias has no certificate or the lookup throws KeyStoreException, which
     * is logged at SEVERE. keyStore must be set first, because no other exception is caught.
     */
    public Certificate getCertificate(String alias) {

        Certificate cert = null;
        try {
            cert = this.keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(MACStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cert;
    }
}
