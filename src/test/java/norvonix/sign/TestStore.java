/*
 * Builds a PKCS#12 key store for tests by running the JDK's keytool, once per JVM, and loads it
 * back as a KeyStore. file() calls genkey for each key pair; genkey adds the shared keytool
 * options. file() then exports the "pan" certificate and imports it again under a certificate-only
 * alias. The finished File is cached in a static field, so later calls return the same store.
 * Every keytool run goes through keytool(), which throws with the tool's output when it exits
 * nonzero.
 */
package norvonix.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

/**
 * Makes, once per run, a PKCS#12 store with keytool: "pan" (signing, SERIALNUMBER = SHA-256 of
 * PAN), "nopan" (signing, no SERIALNUMBER), "enc" (encryption only), "old" (expired), "class2"
 * (issuer text "Class 2"), "policy1" (policy OID ending in 1) and "trusted" (certificate only).
 */
public class TestStore {

    public static final String PAN = "ABCDE1234F";
    public static final String PASSWORD = "123456";
    /**
     * Stays null until a build has fully succeeded, so a build that failed part way is redone on
     * the next call.
     */
    private static File file;

    /**
     * Synchronized so callers on parallel threads wait for one build instead of each making its
     * own store.
     */
    public static synchronized File file() throws Exception {
        if (file == null) {
            File dir = Files.createTempDirectory("websigner").toFile();
            File store = new File(dir, "token.p12");
            // The digest covers PAN's bytes in the default charset, so 32 digest bytes become 64
            // hex characters in the name.
            String serial = HexBin.encode(MessageDigest.getInstance("SHA-256").digest(PAN.getBytes()));
            genkey(store, "pan", "CN=Test Signer,O=Test,SERIALNUMBER=" + serial, "-ext", "KeyUsage=digitalSignature,nonRepudiation");
            genkey(store, "nopan", "CN=Plain Signer,O=Test", "-ext", "KeyUsage=digitalSignature,nonRepudiation");
            genkey(store, "enc", "CN=Enc Signer,O=Test", "-ext", "KeyUsage=keyEncipherment");
            // With -validity 365, a start two years back makes the certificate valid only from two
            // years ago to one year ago, so it has already expired.
            genkey(store, "old", "CN=Old Signer,O=Test", "-ext", "KeyUsage=digitalSignature", "-startdate", "-2y");
            genkey(store, "class2", "CN=Class 2 Signer,O=Test", "-ext", "KeyUsage=digitalSignature");
            genkey(store, "policy1", "CN=Policy Signer,O=Test", "-ext", "KeyUsage=digitalSignature",
                    "-ext", "2.5.29.32=300A3008060660826464020" + "1");
            File cert = new File(dir, "pan.cer");
            keytool("-exportcert", "-keystore", store.getPath(), "-storepass", PASSWORD, "-alias", "pan", "-file", cert.getPath());
            // -noprompt skips keytool's question about trusting the certificate. Importing under a
            // new alias gives an entry that holds only a certificate and no key.
            keytool("-importcert", "-noprompt", "-keystore", store.getPath(), "-storepass", PASSWORD, "-alias", "trusted", "-file", cert.getPath());
            file = store;
        }
        return file;
    }

    public static KeyStore load() throws Exception {
        return load(file());
    }

    public static KeyStore load(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    static void genkey(File store, String alias, String dname, String... extra) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", dname));
        args.addAll(Arrays.asList(extra));
        keytool(args.toArray(new String[0]));
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Runs the keytool of the JDK that is running the tests, not one found on the PATH.
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        // Stderr is merged and read to the end before waitFor. This keeps the child from blocking
        // on a full pipe, and the exception message carries everything the tool printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(out);
        }
    }
}
