/*
 * Stand-in for the Windows certificate store provider (sun.security.mscapi.SunMSCAPI), which the
 * JDK has only on Windows. Its "WINDOWS-MY" key store plays the user's personal store: load(null,
 * null) opens the PKCS#12 file named by the setting websigner.windows.store with the password in
 * websigner.windows.password (default empty), and getKey(alias, null) gives the key. With no file
 * set the load fails, as a missing store would. Signatures go to the JDK's own
 * (keystub.StubProvider).
 */
package sun.security.mscapi;

import keystub.FileKeyStore;
import keystub.StubProvider;

public class SunMSCAPI extends StubProvider {

    public SunMSCAPI() {
        super("SunMSCAPI", "Windows certificate store stand-in", "WINDOWS-MY",
                () -> new FileKeyStore(System.getProperty("websigner.windows.store"),
                        System.getProperty("websigner.windows.password", "").toCharArray(), "load failed"));
    }
}
