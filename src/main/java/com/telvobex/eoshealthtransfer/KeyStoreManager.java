package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.exceptions.ImportCertificateException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreManagerInitException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotCreatedException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotReadableException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotValidException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotWriteableException;
import com.telvobex.eoshealthtransfer.exceptions.NoHostNameHashException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * 
 * Manages the Keystore.
 * 
 * 
 */
public class KeyStoreManager {

	/** the name of the keystore file. */
	private static final String KEYSTORE_NAME = ".ares.keystore";

	/** the path of the application (Abrechnungprogramm). */
	private String pathOfProgramms;

	/** the keystore. */
	private KeyStore keyStore;

	/** the {@link KeyManagerFactory}. */
	private KeyManagerFactory kmf;

	/** the MD5 hash of the host name, used as keystore password. */
	private String md5OfHostName;

	/**
	 * Initializes the manager with the program path.
	 * 
	 * @param path
	 * @throws KeyStoreManagerInitException
	 */
	public void init(String path) throws KeyStoreManagerInitException {
	    try {
            // The keystore password is the MD5 of the host name. A keystore written on one host
            // therefore cannot be opened under a different host name. init must run before
            // createKeyStore or openKeyStore.
            md5OfHostName = MacFinder.getMd5OfHostName();
            this.pathOfProgramms = path;
        } catch (NoHostNameHashException nhnhe) {
            throw new KeyStoreManagerInitException(nhnhe);
        }
	}

	/**
	 * Creates the keystore.
	 * 
	 * @param passwordCert
	 * @param filename
	 * @throws KeyStoreNotCreatedException
	 */
	public final void createKeyStore(char[] passwordCert, String filename)
			throws KeyStoreNotCreatedException {
	    PKCS12Import importer;
        try {
            importer = new PKCS12Import();
            // The path is concatenated directly, so it must end with a separator. For example,
            // "C:\prog\" gives "C:\prog\.ares.keystore". passwordCert only opens the imported
            // certificate, and the written keystore uses the host-name hash.
            importer.importCertificate(filename, pathOfProgramms
                    + KEYSTORE_NAME, passwordCert, md5OfHostName.toCharArray());
        } catch (KeyStoreNotReadableException ksnre) {
            throw new KeyStoreNotCreatedException(ksnre);
        } catch (KeyStoreNotWriteableException ksnwe) {
            throw new KeyStoreNotCreatedException(ksnwe);
        } catch (ImportCertificateException ice) {
            throw new KeyStoreNotCreatedException(ice);
        }
	}

	/**
	 * Loads and opens the keystore.
	 * 
	 * @throws KeyStoreNotValidException
	 */
	public final void openKeyStore() throws KeyStoreNotValidException {
	    FileInputStream fis = null;
        try {
            // The file is read as a JKS keystore from the same path that createKeyStore writes to.
            keyStore = KeyStore.getInstance("jks");
            fis = new FileInputStream(pathOfProgramms + KEYSTORE_NAME);
            keyStore.load(fis, md5OfHostName.toCharArray());
            kmf = KeyManagerFactory.getInstance("SunX509");
            // The host-name hash also serves as the key password, so the private key entry must be
            // protected with that same value.
            kmf.init(keyStore, md5OfHostName.toCharArray());
        } catch (NoSuchAlgorithmException nsae) {
            throw new KeyStoreNotValidException(nsae);
        } catch (KeyStoreException kse) {
            throw new KeyStoreNotValidException(kse);
        } catch (UnrecoverableKeyException uke) {
            throw new KeyStoreNotValidException(uke);
        } catch (CertificateException ce) {
            throw new KeyStoreNotValidException(ce);
        } catch (FileNotFoundException fnfe) {
            throw new KeyStoreNotValidException(fnfe);
        } catch (IOException ioe) {
            throw new KeyStoreNotValidException(ioe);
        } finally {
            // Closed on every path, also when the key store can't be loaded or opened.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    throw new KeyStoreNotValidException(ioe);
                }
            }
        }
	}

	/**
	 * Checks the validity of the certficate in the keystore (valid from, till
	 * to).
	 * 
	 * @throws KeyStoreNotValidException
	 */
	public final void isKeyStoreValid() throws KeyStoreNotValidException {
		try {
			// openKeyStore must have succeeded first. Every alias is checked, and the first
			// expired or not-yet-valid certificate throws.
			Enumeration<?> listAliases = keyStore.aliases();
			while (listAliases.hasMoreElements()) {
				X509Certificate cert = (X509Certificate) keyStore
						.getCertificate(listAliases.nextElement().toString());
				cert.checkValidity();
			}
        } catch (KeyStoreException kse) {
            throw new KeyStoreNotValidException(kse);
        } catch (CertificateExpiredException cee) {
            throw new KeyStoreNotValidException(cee);
        } catch (CertificateNotYetValidException cnyve) {
            throw new KeyStoreNotValidException(cnyve);
        }
	}

	/**
	 * Returns the keystore.
	 * 
	 * @return the keystore
	 */
	public final KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Returns the {@link KeyManager}s.
	 * 
	 * @return the {@link KeyManager}s
	 */
	public final KeyManager[] getKeyManagers() {
		// kmf is set only by a successful openKeyStore. Before that, this call fails.
		return kmf.getKeyManagers();
	}

}
