/*
 * Runs KeyStoreManager against a fresh temporary folder in each test. createKeyStore imports a
 * PKCS12 certificate, openKeyStore reads the result back and isKeyStoreValid checks it. The
 * practice certificate comes from make-keys.sh, run once before all tests, while the expired one
 * is made by the JDK's keytool. Each test builds its own manager, so no key store carries over
 * from one test to the next.
 */
package com.telvobex.eoshealthtransfer;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotCreatedException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotValidException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The certificate import into the program's key store, as Main joins KeyStoreManager. */
class KeyStoreManagerTest {

	@TempDir
	Path folder;

	@BeforeAll
	static void keys() throws Exception {
		StubServer.makeKeys();
	}

	private KeyStoreManager manager() {
		final KeyStoreManager ksm = new KeyStoreManager();
		// The folder is passed ending in a separator, the same form that
		// VersionUtil.getInstallationPath returns.
		ksm.init(folder.toString() + File.separator);
		return ksm;
	}

	@Test
	void importedCertificateOpensAsValidKeyStore() {
		final KeyStoreManager ksm = manager();
		ksm.createKeyStore(StubServer.PRAXIS_PASSWORD, StubServer.PRAXIS_P12);
		// The import is expected to write the store under the fixed name .ares.keystore in the
		// folder given to init.
		assertTrue(Files.exists(folder.resolve(".ares.keystore")));

		ksm.openKeyStore();
		ksm.isKeyStoreValid();
		final X509KeyManager km = (X509KeyManager) ksm.getKeyManagers()[0];
		// The key entry is expected under the alias praxis, with its chain, once the store has
		// been opened.
		assertNotNull(km.getPrivateKey("praxis"));
		assertNotNull(km.getCertificateChain("praxis"));
	}

	@Test
	void wrongPasswordAndMissingFileAreRefused() {
		final KeyStoreManager ksm = manager();
		assertThrows(KeyStoreNotCreatedException.class,
				() -> ksm.createKeyStore("falsch".toCharArray(), StubServer.PRAXIS_P12));
		assertThrows(KeyStoreNotCreatedException.class,
				() -> ksm.createKeyStore(StubServer.PRAXIS_PASSWORD, folder.resolve("fehlt.p12").toString()));
		// Nothing was written, so the key store does not open and Main asks for a certificate.
		assertThrows(KeyStoreNotValidException.class, ksm::openKeyStore);
	}

	@Test
	void expiredCertificateIsNotValid() throws Exception {
		final String p12 = folder.resolve("abgelaufen.p12").toString();
		// keytool makes a self-signed pair whose 30-day validity lies in the past, with praxis as
		// the store password so that createKeyStore can read it. The import has to succeed, and
		// only the validity check may refuse it.
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "alt", "-keyalg", "RSA", "-dname", "CN=Praxis alt",
				"-startdate", "2020/01/01", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", p12, "-storepass", "praxis", "-keypass", "praxis").inheritIO().start();
		// A failed keytool run is caught here, so it can't show up later as a misleading import
		// error.
		assertTrue(keytool.waitFor() == 0);

		final KeyStoreManager ksm = manager();
		ksm.createKeyStore(StubServer.PRAXIS_PASSWORD, p12);
		ksm.openKeyStore();
		assertThrows(KeyStoreNotValidException.class, ksm::isKeyStoreValid);
	}
}
