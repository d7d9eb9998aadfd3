/*
 * Shared helper of the key store stand-ins in stubs/ (sun.security.mscapi.SunMSCAPI,
 * sun.security.pkcs11.SunPKCS11). Not part of Websigner: a provider with one key store type, read
 * from a PKCS#12 file by FileKeyStore, and the signatures asked of a device's provider
 * (SHA256withRSA), handed on to the JDK's own signature.
 */
package keystub;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.function.Supplier;

public class StubProvider extends Provider {

    public StubProvider(String name, String info, String keyStoreType, Supplier<FileKeyStore> store) {
        super(name, "1.0", info);
        putService(new Service(this, "KeyStore", keyStoreType, FileKeyStore.class.getName(), null, null) {
            public Object newInstance(Object param) {
                return store.get();
            }
        });
        putService(new Service(this, "Signature", "SHA256withRSA", JdkSignature.class.getName(), null, null) {
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return new JdkSignature(Signature.getInstance("SHA256withRSA"));
            }
        });
    }

    /** Hands a signature on to the JDK's own provider of that algorithm. */
    static class JdkSignature extends SignatureSpi {

        private final Signature signature;

        JdkSignature(Signature signature) {
            this.signature = signature;
        }

        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }
}
