/*
 * Opens a PKCS#11 token as a Java KeyStore and serves keys and certificates from it. init tries a
 * fixed series of native token library configurations. For each one it builds a SunPKCS11 provider
 * and loads a PKCS11 key store with the PIN, stopping at the first that loads and keeping the
 * provider, store and PIN in fields. getTableEntries reloads a store through that provider to list
 * entries and cache aliases. The lookup methods read private keys and certificates from whichever
 * store was loaded last, so init must run before the others.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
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

public class LinuxStore{
    /**
     * Every key store in this class is requested with this type, paired with the provider built by
     * init.
     */
    private static String keyStoreType = "PKCS11";
    private List<String> aliases = null;
    private KeyStore keyStore = null;
    /**
     * Store loaded by getTableEntries; on success it replaces keyStore, so later lookups read from
     * it rather than from the store init loaded.
     */
    private KeyStore tableKeyStore = null;
    /**
     * PIN saved by init and reused when getTableEntries loads its own store; null until init runs.
     */
    private char[] password = null;
    /**
     * Set before each load attempt and reset to false on failure, so within one init call a failed
     * library lets the next block run. After a success it stays true, so later init calls with the
     * same PIN skip every load; another PIN resets it, so the loads run again with that PIN.
     */
    private boolean attempted = false;
    private Provider initProvider = null;
    /**
     * Config text for the library being tried, plus its bytes and the stream handed to the
     * provider constructor; each attempt overwrites all three.
     */
    private String config;
    private byte[] configBytes;
    private ByteArrayInputStream configStream;
    /**
     * Provider from the latest attempt. It is assigned before the store loads, so after a failed
     * load it can still hold the provider of a library whose store did not open.
     */
    private Provider provider = null;
    /**
     * Outcome of the last attempt in init, "success" or "fail"; a repeat init call with the same PIN
     * after a success returns it unchanged.
     */
    private String status=null;
    
    
    public Provider getInitProvider() {
        return initProvider;
    }

    
 /**
  * Loads a fresh store through the provider from init using the saved PIN. Util.getTableEntries
  * builds the bean from that store and the title, validity check, issuer, type and class filter
  * arguments, and the bean's aliases are then cached.
  */
 public TableEntriesBean getTableEntries(String title, boolean withValidation, String issuer, String type, String filter, StringBuffer strinbuf) {
        TableEntriesBean tableList = null;
            try {

            // Without a provider from init, getInstance is given null and throws, and the general
            // catch turns that into a null result.
            tableKeyStore = KeyStore.getInstance(keyStoreType,provider);
            try{
        
            // A null stream makes the token itself the source, with the password acting as the
            // login PIN. A CertificateException prints its trace and returns null at once, before
            // the aliases or keyStore change.
            tableKeyStore.load(null, password);}
            catch(CertificateException ce)
            {
               ce.printStackTrace();
               return null;
            }
            
            tableList= Util.getTableEntries(title,tableKeyStore,withValidation,issuer,type,filter);
            // If reading the aliases throws, the catch runs before keyStore is reassigned, so the
            // store from init stays in use.
            aliases = tableList.getAliases();
        // keep the loaded key store for later lookups
           keyStore = tableKeyStore;
           return tableList;
        }catch (IOException e) {
           e.printStackTrace();
       } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
       } catch (KeyStoreException e) {
           e.printStackTrace();
         }catch (Exception e) {
           e.printStackTrace();
         }
        return null;
    }
     
     /**
      * Reads the key with no per-key password; on a PKCS#11 store, access rests on the PIN given
      * when the store was loaded.
      */
     public PrivateKey getPrivateKey(String alias) {
        PrivateKey privateKey = null;
        Key key = null;
        try {
            key = keyStore.getKey(alias, null);
            // getKey gives null for an unknown alias or a non-key entry, and that null is returned
            // as is.
            if (key == null) {
                
                return null;
            }
            // A key that is not a PrivateKey, such as a secret key, makes this cast throw. The
            // catch then leaves privateKey null, which is also the result when no store has been
            // loaded yet.
            privateKey = (PrivateKey) key;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return privateKey;
    }
     
     // Tries the known PKCS#11 token libraries in turn and returns on the first one that loads
     public String init( char[] pin, StringBuffer strinbuf) {
         // Every progress and error line goes both to standard output and to strinbuf, so the
         // caller receives the same trace as text.
         System.out.println("inside init");
         strinbuf.append("inside init \n");
         KeyStore ks = null;
                if (attempted && !Arrays.equals(pin, this.password)) {
                    attempted = false;
                }
                // The PIN is saved before any attempt, so it stays set even when every library
                // fails, and a later getTableEntries loads with it.
                this.password = pin;
                String msg=null;
                    //Loading Watchdata
             System.out.println("Loading inside Linux Store....");
             strinbuf.append("Loading inside Linux Store....\n");
             // On a first call attempted is false and the first library is tried. After an earlier
             // success with the same PIN it is true, so this block and every later one are skipped,
             // msg stays null and the earlier status is returned without reloading.
             if (!attempted) {
                attempted = true;
                System.out.println("Loading windows store inside Linux for watchdata...");
                strinbuf.append("Loading windows store inside Linux for watchdata...\n");
                // Config in the SunPKCS11 text format, naming the provider and giving the path of
                // the first native library.
                config = "name = SmartCard\n"
                        +"library =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";
                System.out.println("Configuration settings. \n" + config);
                strinbuf.append("Configuration settings. \n" + config+"\n");
                // The config holds only ASCII characters, so its bytes do not depend on the
                // platform default charset.
                configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
                try {
                    // The provider class is looked up by name and built through its InputStream
                    // constructor. If the class or that constructor is missing, or the native
                    // library fails to load, the exception lands in the catch and the next library
                    // is tried.
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    // The provider is stored in the field before the store loads, so a failed load
                    // still leaves it here until the next attempt replaces it.
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    // A wrong PIN or an absent token makes this load throw, and keyStore is
                    // assigned only after the load succeeds.
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    status = "success";
                    // The first library that loads ends init with "success" and leaves attempted
                    // true.
                    return status;
                } catch (Exception e) {
                    status = "fail";
                    // Resetting attempted is what lets the next block run, while msg keeps the
                    // exception message for the check that follows.
                    attempted = false;
                    System.out.println("Failed for Watchdata check in Linux - " + e);
                    strinbuf.append("Failed for Watchdata check in Linux - " + e+"\n");
                    msg = e.getMessage();
                    System.out.println("error msg==>>"+msg);
                    strinbuf.append("error msg==>>"+msg+"\n");
                }
            }
             System.out.println("check==>>"+msg);
                    strinbuf.append("check==>>"+msg+"\n");
              
         if(msg == "load failed")
        {
          
            System.out.println("returning status");
            strinbuf.append("returning status \n");
            return msg;
        }
         
         // Second library, reached only when the first failed and reset attempted; it repeats the
         // same build, load and return steps.
         if (!attempted) {
                attempted = true;
                System.out.println("Loading windows store inside Linux for trustkey...");
                strinbuf.append("Loading windows store inside Linux for trustkey...\n");
                config = "name = SmartCard\n"
                        +"library =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
                System.out.println("Configuration settings. \n" + config);
                configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
                try {
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    
                    status = "success";
                    return status;
                    
                } catch (Exception e) {
                    status = "fail";
                    attempted = false;
                    System.out.println("Failed for Watchdata check in Linux - " + e);
                    strinbuf.append("Failed for Watchdata check in Linux - " + e+"\n");
                     msg = e.getMessage();
                    System.out.println("error msg==>>"+msg);
                    strinbuf.append("error msg==>>"+msg+"\n");
                }
            }
         if(msg == "load failed")
        {
            System.out.println("returning status");
            strinbuf.append("returning status \n");
            return msg;
        }
         
         // Third library, again reached only after the earlier ones failed.
         if (!attempted) {
                attempted = true;
                System.out.println("Loading windows store inside Ubuntu for epass2003...");
                strinbuf.append("Loading windows store inside Ubuntu for epass2003...\n");
                 String  libraryName = "libcastle.so.1.0.0", tokenLabel="ePass2003";
                 // replace turns any space in the label into an underscore; this label has none,
                 // so the name line carries it unchanged.
                 String libraryPath="/usr/lib/redist/"+libraryName;  
                    // Besides the name and library, this config fixes slot 1 and adds a
                    // compatibility attributes block that sets CKA_TOKEN and CKA_LOCAL to true for
                    // every object.
                    config = "name = "
                            + tokenLabel.replace(' ', '_')
                            + "\n"
                            + "library = "
                            + libraryPath
                            + "\n"
                            + " slot = " + 1 + " \n"
                            + " attributes = compatibility \n"
                            + "attributes(*,*,*)="
                            + "\n"
                            + "{\n"
                            + "CKA_TOKEN=true\n"
                            + "CKA_LOCAL=true\n"
                            + "}";
                configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
                try {
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    
                    status = "success";
                    return status;
                } catch (Exception e) {
                    status = "fail";
                    attempted = false;
                    System.out.println("Failed for epass2003 check in Ubuntu 12 - " + e);
                    strinbuf.append("Failed for epass2003 check in Ubuntu 12 - " + e+"\n");
                    msg = e.getMessage();
                    System.out.println("error msg==>>"+msg);
                    strinbuf.append("error msg==>>"+msg+"\n");
                }
            }
         if(msg == "load failed")
        {
            System.out.println("returning status");
            strinbuf.append("returning status \n");
            return msg;
        }
         // Fourth library, tried on slots 0, 1, 2 and 3 in order. Each later slot is attempted
         // only inside the catch of the one before, so the chain stops at the first slot that
         // loads.
         if(!attempted) {
          attempted = true;
            config = "name = eToken\n"
                       //slot 0 
                        +"library = /usr/lib/libeTPkcs11.so\n"
                        +"attributes = compatibility\n"
                        +"attributes(*, *, *) = {\n"
                        +"CKA_TOKEN = true\n"
                        +"}\n"
                        +"slot = 0";
           System.out.println("Loading windows store inside Linux for Aladdin slot 0 ...");
           strinbuf.append("Loading windows store inside Linux for Aladdin slot 0 ...\n");
           configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
            try {
                
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    status ="success";
                    return status;}
                catch(Exception e) {
                System.out.println("Exception inside windowsstore..."+e);
                 // Inside this chain attempted is reset but no longer tested, so the next slot
                 // runs unless the message check returns first.
                 attempted = false;
                 status = "fail";
                 msg = e.getMessage();
                 System.out.println("error msg==>>"+msg);
                 strinbuf.append("error msg==>>"+msg+"\n");
                 if(msg == "load failed")
         {
           
            System.out.println("returning status");
            strinbuf.append("returning status \n");
            return msg;
        }
                   
                // This config differs from the slot 0 one only in its final line.
                config = "name = eToken\n"
                        +"library = /usr/lib/libeTPkcs11.so\n"
                        +"attributes = compatibility\n"
                        +"attributes(*, *, *) = {\n"
                        +"CKA_TOKEN = true\n"
                        +"}\n"
                        +"slot = 1";
                System.out.println("Loading windows store inside Linux for Aladdin slot 1 ...");
                strinbuf.append("Loading windows store inside Linux for Aladdin slot 1 ...\n");
                configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
                try{
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    status ="success";
                    return status;}
                catch(Exception e1){System.out.println("Exception inside windowsstore..."+e1);
                        attempted = false;
                        status = "fail";
                         msg = e1.getMessage();
                        System.out.println("error msg==>>"+msg);
                        strinbuf.append("error msg==>>"+msg+"\n");
           
         if(msg == "load failed")
        {
            System.out.println("returning status");
            strinbuf.append("returning status \n");
            return msg;
        }
                // Slot 2, reached only after slots 0 and 1 both failed.
                config = "name = eToken\n"
                        +"library = /usr/lib/libeTPkcs11.so\n"
                        +"attributes = compatibility\n"
                        +"attributes(*, *, *) = {\n"
                        +"CKA_TOKEN = true\n"
                        +"}\n"
                        +"slot = 2";
                System.out.println("Loading windows store inside Linux for Aladdin slot 2 ...");
                strinbuf.append("Loading windows store inside Linux for Aladdin slot 2 ...\n");
                
                configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
                try{
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    status ="success";
                    return status;}
                catch(Exception e2){System.out.println("Exception inside windowsstore..."+e2);
                 attempted = false;
                status = "fail";
                msg = e2.getMessage();
                        System.out.println("error msg==>>"+msg);
                        strinbuf.append("error msg==>>"+msg+"\n");
           
          if(msg == "load failed")
        {
            System.out.println("returning status");
            strinbuf.append("returning status \n");
            return msg;
        }
                // Last slot; nothing further is tried after it.
                config = "name = eToken\n"
                        +"library = /usr/lib/libeTPkcs11.so\n"
                        +"attributes = compatibility\n"
                        +"attributes(*, *, *) = {\n"
                        +"CKA_TOKEN = true\n"
                        +"}\n"
                        +"slot = 3";
                System.out.println("Loading windows store inside Linux for Aladdin slot 3 ...");
                strinbuf.append("Loading windows store inside Linux for Aladdin slot 3 ...\n");
                configBytes = config.getBytes();
                configStream = new ByteArrayInputStream(configBytes);
                provider = null;
                try{
                    Class sunpkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
                    Constructor con = sunpkcs11.getConstructor(new Class[]{InputStream.class});
                    this.provider = (Provider) con.newInstance(new Object[]{configStream});
                    ks = KeyStore.getInstance(keyStoreType, provider);
                    ks.load(null, this.password);
                    this.keyStore = ks;
                    this.initProvider = provider;
                    status ="success";
                    return status;}
                catch(Exception e3){System.out.println("Exception inside windowsstore..."+e3);
                 // When slot 3 also fails, status is "fail" and control falls out of every nested
                 // catch to the final return, with attempted false so a repeat call retries all
                 // libraries.
                 attempted = false;
                status = "fail";
                msg = e3.getMessage();
                        System.out.println("error msg==>>"+msg);
                        strinbuf.append("error msg==>>"+msg+"\n");
          }
               }}}}
        // Reached either with "fail" after every library failed or, on a repeat call with the
        // same PIN after a success, with the earlier status.
        return status;
     }  
   

    
    /**
     * Aliases cached by the last successful getTableEntries; null before that.
     */
    public List<String> getAliasesList() {
        return aliases;
    }
    
     /**
      * Builds the entry the same way as the alias-only overload; the title and dialog arguments do
      * not change the result.
      */
     public KeystoreEntry getKeyStoreEntry(String screenTitle, String alias, JDialog dialog) {
        KeystoreEntry keyStoreEntry = null;

        keyStoreEntry = new KeystoreEntry(keyStore, alias);
        keyStoreEntry.setPrivateKey(getPrivateKey(alias));
        return keyStoreEntry;
    }
    
     /**
      * Pairs the certificate, chain and provider read by KeystoreEntry with the key from
      * getPrivateKey, all from the current keyStore. A missing piece leaves a null field, so
      * callers should check isReady. A store must be loaded first, since KeystoreEntry catches
      * only KeyStoreException.
      */
     public KeystoreEntry getKeyStoreEntry(String alias) {
        KeystoreEntry keyStoreEntry = null;

        keyStoreEntry = new KeystoreEntry(keyStore, alias);
        keyStoreEntry.setPrivateKey(getPrivateKey(alias));
        return keyStoreEntry;
    }
     
     /**
      * Reads from the current keyStore and gives null for an unknown alias. A KeyStoreException is
      * logged and also yields null, but a store must have been loaded by init or getTableEntries
      * first.
      */
     public Certificate getCertificate(String alias) {

        Certificate cert = null;
        try {
            cert = keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(LinuxStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cert;
    }
}
