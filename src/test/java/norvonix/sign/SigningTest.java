/*
 * Signs with the key and certificate that WindowsStore loads from the test store, using each
 * signing class and generator, and checks every result with Bouncy Castle. store runs once to
 * register the BC provider and fill the shared entry. assertSigned then rebuilds the CMS
 * structure, checks for a SHA-256 digest and a signature that verifies under the entry's public
 * key, and compares the certificates that CertificateExtractorFactory finds. Detached outputs are
 * checked by passing their content back in.
 */
package norvonix.sign;

import static org.junit.Assert.*;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import emas.sign.PKCS7Sign;
import emas.sign.PKCS7sign1;
import emas.sign.PKCS7sign2;
import emas.sign.exception.InvalidArgumentPassing;
import emas.sign.exception.SignatureGenerationFault;

/** The signing library, through the entry and provider that WindowsStore hands to Websigner. */
public class SigningTest {

    /**
     * Filled once by store and shared by every test; its key, certificate, chain and provider feed
     * all the signers.
     */
    private static KeystoreEntry entry;
    private static final String B64 = Base64.getEncoder().encodeToString("text to sign".getBytes());
    /** Longer than one RSA block of a 2048-bit key. */
    private static final String LONG = Base64.getEncoder().encodeToString(new byte[300]);

    @BeforeClass
    public static void store() throws Exception {
        // assertSigned verifies through the provider named BC, so it must be registered before any
        // test runs.
        Security.addProvider(new BouncyCastleProvider());
        System.setProperty("websigner.windows.store", TestStore.file().getPath());
        System.setProperty("websigner.windows.password", TestStore.PASSWORD);
        WindowsStore store = new WindowsStore();
        // init is called with two nulls; the store path and password come from the system
        // properties set just above.
        assertEquals("success", store.init(null, null));
        entry = store.getKeyStoreEntry("pan", null);
    }

    /** Checks the signer's signature (over content when detached) and what the extractor finds. */
    static void assertSigned(byte[] pkcs7, byte[] content) throws Exception {
        CMSSignedData signed = content == null ? new CMSSignedData(pkcs7)
                : new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
        // Only the first signer found is checked.
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signer.getDigestAlgOID());
        assertTrue(signer.verify(entry.getCertificate().getPublicKey(), "BC"));
        CertificateExtractor extractor = CertificateExtractorFactory.getInstance("pkcs7", "sig.p7s", pkcs7);
        if (content != null) {
            // the extractor verifies without the content, so a detached signature gives none
            assertEquals(0, extractor.extract().length);
            return;
        }
        // For attached data, the extractor's first certificate must be the signer's own.
        assertEquals(entry.getCertificate(), extractor.extract()[0]);
        assertEquals(entry.getCertificate(), extractor.extractChain().get(0));
    }

    @Test
    public void pkcs7SignAttachedAndDetached() throws Exception {
        PKCS7Sign sign = new PKCS7Sign();
        byte[] attached = sign.generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), new BouncyCastleProvider(), true);
        assertSigned(attached, null);
        assertArrayEquals("hello".getBytes(), (byte[]) new CMSSignedData(attached).getSignedContent().getContent());
        byte[] detached = sign.generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), new BouncyCastleProvider(), false);
        assertNull(new CMSSignedData(detached).getSignedContent());
        assertSigned(detached, "hello".getBytes());
    }

    @Test
    public void pkcs7SignErrorPaths() throws Exception {
        PKCS7Sign sign = new PKCS7Sign();
        X509Certificate cert = entry.getCertificate();
        Certificate[] chain = entry.getCertificateChain();
        try {
            // A blank alias and an empty text are each rejected as bad arguments.
            sign.generatePKCS7(" ", entry.getPrivateKey(), "hello", cert, chain, new BouncyCastleProvider(), true);
            fail();
        } catch (InvalidArgumentPassing expected) {
        }
        try {
            sign.generatePKCS7("pan", entry.getPrivateKey(), "", cert, chain, new BouncyCastleProvider(), true);
            fail();
        } catch (InvalidArgumentPassing expected) {
        }
        try {
            // A null key may fail either as the library's fault or as an unchecked exception, and
            // both count as a pass.
            sign.generatePKCS7("pan", (PrivateKey) null, "hello", cert, chain, new BouncyCastleProvider(), true);
            fail();
        } catch (SignatureGenerationFault | RuntimeException expected) {
        }
    }

    @Test
    public void pkcs7sign1AndSign2() throws Exception {
        StringBuffer log = new StringBuffer();
        byte[] one = new PKCS7sign1().generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), entry.getProvider(), true, log);
        assertSigned(one, null);
        // PKCS7sign1 writes to the log it is given, so a non-empty log shows it ran.
        assertTrue(log.length() > 0);
        byte[] two = new PKCS7sign2().generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), entry.getProvider(), false);
        assertSigned(two, "hello".getBytes());
    }

    @Test
    public void pkcs7sign1And2ReportFailuresAndKeepProviders() throws Exception {
        StringBuffer log = new StringBuffer();
        // Signing through the globally registered BC provider must leave it registered.
        new PKCS7sign1().generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), Security.getProvider("BC"), true, log);
        assertNotNull(Security.getProvider("BC"));
        // A provider with no services makes the algorithm lookup fail; both classes then return
        // null, and PKCS7sign1 also logs the exception's name.
        Provider none = new Provider("None", "1.0", "no services") {
        };
        assertNull(new PKCS7sign1().generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), none, true, log));
        assertTrue(log.toString().contains("NoSuchAlgorithmException"));
        assertNull(new PKCS7sign2().generatePKCS7("pan", entry.getPrivateKey(), "hello", entry.getCertificate(), entry.getCertificateChain(), none, true));
    }

    @Test
    public void generator1SignsTypeOne() throws Exception {
        PKCS7Generator_1 generator = new PKCS7Generator_1("pan", "hello", entry);
        // generator returns URL-safe Base64 and calculateSignature returns standard Base64, so
        // each is decoded with its own decoder.
        assertSigned(Base64.getUrlDecoder().decode(generator.generator(new StringBuffer())), null);
        assertSigned(Base64.getDecoder().decode(generator.calculateSignature()), null);
        // createEnvelope on 300 zero bytes gives a detached signature, so it is checked against
        // those bytes.
        assertSigned(Base64.getDecoder().decode(new PKCS7Generator_1("pan", LONG, entry).createEnvelope()), new byte[300]);
    }

    @Test
    public void generatorSignsTypeThree() throws Exception {
        PKCS7Generator generator = new PKCS7Generator("3", B64, entry);
        // The entry's provider is registered for this call and removed afterwards so other tests
        // don't see it; the check in between shows the generator leaves it in place.
        Security.addProvider(entry.getProvider());
        byte[] pkcs7 = Base64.getDecoder().decode(generator.calculateSignature(new StringBuffer()));
        assertNotNull(Security.getProvider(entry.getProvider().getName()));
        Security.removeProvider(entry.getProvider().getName());
        // For type 3 the Base64 input is decoded before signing, so the attached content is the
        // raw text and not its Base64 form.
        assertArrayEquals("text to sign".getBytes(), (byte[]) new CMSSignedData(pkcs7).getSignedContent().getContent());
        assertSigned(pkcs7, null);
        assertSigned(Base64.getDecoder().decode(new PKCS7Generator("3", LONG, entry).createEnvelope()), new byte[300]);
    }

    @Test
    public void extractorOnOtherInput() throws Exception {
        // An unknown type gives no extractor at all, while bytes that are not PKCS7 give an
        // extractor that returns an empty array instead of throwing.
        assertNull(CertificateExtractorFactory.getInstance("pdf", "a.pdf", new byte[]{1}));
        CertificateExtractor extractor = CertificateExtractorFactory.getInstance("pkcs7", "bad", "not pkcs7".getBytes());
        Certificate[] certs = extractor.extract();
        assertEquals(0, certs.length);
    }
}
