/*
 * Holds the key store manager, host, port and service path that the connection managers share, and
 * builds the TLS scheme they register with their HTTP client. getScheme reads the key managers
 * from the KeyStoreManager, so openKeyStore must have run on it first, because that is where its
 * KeyManagerFactory is set.
 */
package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.exceptions.SendVoranfrageFailedException;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 
 * This abstract Class should be the base for all ConnectionManager.
 * 
 *
 */
public abstract class Builder {

	protected KeyStoreManager ksm;
	protected String host;
	protected int port;
	protected String service;

	/**
	 * Constructor.
	 * 
	 * @param keyStoreManager
	 * @param hostName
	 * @param portNumber
	 * @param serviceName
	 */
	public Builder(KeyStoreManager keyStoreManager, String hostName,
			int portNumber, String serviceName) {
		this.ksm = keyStoreManager;
		this.host = hostName;
		this.port = portNumber;
		this.service = serviceName;
	}

	/**
	 * Builds a SSL ProtocolScheme.
	 * 
	 * @return a SSL Scheme
	 * @throws SendVoranfrageFailedException
	 */
	protected Scheme getScheme() throws SendVoranfrageFailedException {
		Scheme scheme = null;
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the context use the installed
			// defaults, so the server is checked against the JVM's default trust store while the
			// key managers supply the client certificate.
			ctx.init(ksm.getKeyManagers(), null, null);

			// Runs on every call; when a provider of the same name is already installed,
			// addProvider leaves the list unchanged.
			Security.addProvider(new Provider());
			SSLSocketFactory sf = new SSLSocketFactory(ctx);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// The scheme is named "https" and carries the configured port, so requests to https
			// URIs on this client use this socket factory.
			scheme = new Scheme("https", sf, this.port);
		} catch (NoSuchAlgorithmException e) {
			throw new SendVoranfrageFailedException(e);
		} catch (KeyManagementException e) {
			throw new SendVoranfrageFailedException(e);
		} catch (SecurityException sE) {
			throw new SendVoranfrageFailedException(sE);
		}
		return scheme;
	}

}
