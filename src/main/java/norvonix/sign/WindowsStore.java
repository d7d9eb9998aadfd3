/*
 * Gives access to the current Windows user's personal certificate store through the SunMSCAPI
 * provider. init or getTableEntries must load the store first; both keep it in keyStore, which the
 * key, certificate and entry lookups then read, and getTableEntries also keeps the aliases behind
 * the rows it listed.
 */
package norvonix.sign;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import sun.security.mscapi.SunMSCAPI;

public class WindowsStore implements WebsignerKeystore{
	
    /**
     * Static, so shared by every instance; "WINDOWS-MY" names the user's personal store.
     */
    private static Provider provider = new SunMSCAPI();
    private static String storeType = "WINDOWS-MY";
    private List<String> aliases=null;
    private KeyStore keyStore = null;
   
    

          public TableEntriesBean getTableEntries(String title, boolean withValidation, String issuer, String type,String filter)
    {
        try
        {
                KeyStore tmpKeyStore = KeyStore.getInstance(storeType, provider);
                try
                {
                        // The Windows store is loaded with no stream and no password, so both
                        // arguments are null.
                        tmpKeyStore.load(null, null);
                }
                catch (CertificateException certex)
                {
                        certex.printStackTrace();
                        return null;
                }
                TableEntriesBean bean = Util.getTableEntries(title, tmpKeyStore, withValidation, issuer, type,filter );
                // keyStore and aliases are replaced only after a listing succeeds; any failure
                // returns null and keeps the earlier state.
                this.aliases=bean.getAliases();
                keyStore = tmpKeyStore;
                return bean;
        }
        catch (IOException e)
        {

                e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
                e.printStackTrace();
        }
        catch (KeyStoreException e)
        {
                e.printStackTrace();
        }
        return null;

    }

    public PrivateKey getPrivateKey(String alias)
    {
        try
        {

                // No password is passed, since Windows controls access to the key; if no store has
                // been loaded yet, the resulting exception is caught and null is returned.
                Key key = keyStore.getKey(alias, null);
                if (key == null)
                	return null;
                else
                	return (PrivateKey)key;

        }
        catch (Exception e)
        {
                e.printStackTrace();
                return null;
        }
    }


     /**
      * threadId and password are not used here; the result is "success" once the store loads and
      * null on any failure.
      */
     public String init( String threadId, char[] password) 
     {
	 KeyStore tstore;
	try {
		tstore = KeyStore.getInstance(storeType, provider);
		tstore.load(null, null);
	         keyStore = tstore;
		
		return "success";
	} catch (IOException e) {
		Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, e);
	} catch (NoSuchAlgorithmException e) {
		Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, e);
	} catch (CertificateException e) {
		Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, e);
	} catch (KeyStoreException e) {
		Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, e);
	}
        return null;
	
	 
	 
      }


public List<String> getAliasesList()
{
	return aliases;
}


/**
 * The entry gets the private key looked up here, so it holds null when the key cannot be read.
 */
public KeystoreEntry getKeyStoreEntry(String alias, JFrame jframe) {
	
	KeystoreEntry keystoreEntry = new KeystoreEntry(keyStore,alias);
	keystoreEntry.setPrivateKey(getPrivateKey(alias));
	return keystoreEntry;
}



public Certificate getCertificate(String alias) {
	Certificate cert = null;
	try {
		// keyStore must have been loaded by init or getTableEntries first.
		cert =keyStore.getCertificate(alias);
	} catch (KeyStoreException e) {
		Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, e);
	}
	return cert;
}


	
}
