/*
 * Stand-in for the PKCS#11 token provider (sun.security.pkcs11.SunPKCS11 with a token's native
 * library), which cannot be had here. LinuxStore and MACStore build it by name from its SunPKCS11
 * config text (name, library, slot are read). Its "PKCS11" key store plays the token: load(null,
 * pin) opens the PKCS#12 file named by the setting websigner.token.file with the PIN as password,
 * and a wrong PIN throws an IOException "load failed". With no token file set, the constructor
 * fails as a missing native library does. Signatures go to the JDK's own (keystub.StubProvider).
 */
package sun.security.pkcs11;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import keystub.FileKeyStore;
import keystub.StubProvider;

public class SunPKCS11 extends StubProvider {

    public SunPKCS11(InputStream config) throws IOException {
        this(read(config));
    }

    private SunPKCS11(Map<String, String> config) throws IOException {
        super("SunPKCS11-" + config.get("name"),
                "PKCS#11 token stand-in, library " + config.get("library") + ", slot " + config.get("slot"),
                "PKCS11", () -> new FileKeyStore(System.getProperty("websigner.token.file"), null, "load failed"));
        if (System.getProperty("websigner.token.file") == null) {
            throw new IOException("cannot load library " + config.get("library"));
        }
    }

    /** The "key = value" lines of the config; attribute blocks are skipped. */
    private static Map<String, String> read(InputStream config) throws IOException {
        Map<String, String> values = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(config, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return values;
    }
}
