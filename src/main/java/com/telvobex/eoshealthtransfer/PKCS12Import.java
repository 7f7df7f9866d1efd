package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.exceptions.ImportCertificateException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotReadableException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotWriteableException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Imports the private key of a PKCS12 certificate file into a new JKS keystore.
 */
public class PKCS12Import {

	/**
	 * Reads the PKCS12 file with its password and writes its private key entry, with the
	 * certificate chain, into a new JKS keystore, where the store and the key are protected with
	 * keyStorePassword.
	 * 
	 * @param pkcs12File
	 * @param keyStoreFile
	 * @param pkcs12Password
	 * @param keyStorePassword
	 * @throws KeyStoreNotReadableException
	 * @throws ImportCertificateException
	 * @throws KeyStoreNotWriteableException
	 */
	public void importCertificate(String pkcs12File, String keyStoreFile,
			char[] pkcs12Password, char[] keyStorePassword)
			throws KeyStoreNotReadableException, ImportCertificateException,
			KeyStoreNotWriteableException {
		byte[] content;
		try {
			content = Files.readAllBytes(Paths.get(pkcs12File));
		} catch (IOException ioe) {
			throw new KeyStoreNotReadableException(ioe);
		}

		KeyStore keyStore;
		try {
			final KeyStore pkcs12 = KeyStore.getInstance("pkcs12");
			// A wrong password ends here in an IOException.
			pkcs12.load(new ByteArrayInputStream(content), pkcs12Password);
			String keyAlias = null;
			final Enumeration<String> aliases = pkcs12.aliases();
			while (keyAlias == null && aliases.hasMoreElements()) {
				final String alias = aliases.nextElement();
				if (pkcs12.isKeyEntry(alias)) {
					keyAlias = alias;
				}
			}
			if (keyAlias == null) {
				throw new ImportCertificateException("Das Zertifikat enth\u00e4lt keinen privaten Schl\u00fcssel.");
			}
			final Key key = pkcs12.getKey(keyAlias, pkcs12Password);
			final Certificate[] chain = pkcs12.getCertificateChain(keyAlias);

			keyStore = KeyStore.getInstance("jks");
			keyStore.load(null, null);
			keyStore.setKeyEntry(keyAlias, key, keyStorePassword, chain);
		} catch (IOException ioe) {
			throw new ImportCertificateException(ioe);
		} catch (GeneralSecurityException gse) {
			throw new ImportCertificateException(gse);
		}

		try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
			keyStore.store(out, keyStorePassword);
		} catch (IOException ioe) {
			throw new KeyStoreNotWriteableException(ioe);
		} catch (GeneralSecurityException gse) {
			throw new KeyStoreNotWriteableException(gse);
		}
	}

}
