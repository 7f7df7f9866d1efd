/*
 * Sends a file for a Voranfrage as a multipart HTTPS POST and returns the trimmed first line of
 * the server's reply. It computes the same Md5 file hash and Md5-of-Adler-32 checksum as the
 * upload, and adds MD5-coded values for the wrapper flag and the operating system, plus the JVM's
 * file.encoding. The TLS scheme comes from Builder.getScheme, and an active proxy is used as in
 * the upload. Failures while computing the checksum surface as SendFileFailedException, and
 * failures during the request as SendVoranfrageFailedException.
 */
package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.exceptions.OSNameNotFoundException;
import com.telvobex.eoshealthtransfer.exceptions.SendFileFailedException;
import com.telvobex.eoshealthtransfer.exceptions.SendVoranfrageFailedException;
import com.telvobex.eoshealthtransfer.util.Md5;
import com.telvobex.eoshealthtransfer.util.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for sending the Voranfrage.
 * 
 * 
 */
public class ConnectionManagerVoranfrage extends Builder {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ConnectionManagerVoranfrage.class);

	/**
	 * Constructor.
	 * 
	 * @param keyStoreManager
	 * @param hostName
	 * @param portNumber
	 * @param serviceName
	 */
	public ConnectionManagerVoranfrage(KeyStoreManager keyStoreManager,
			String hostName, int portNumber, String serviceName) {
		super(keyStoreManager, hostName, portNumber, serviceName);
	}

	/**
	 * @param filename
	 * @param wrapperFlag
	 * @param proxyData
	 * @return the trimmed status line returned by the server
	 * @throws SendVoranfrageFailedException
	 */
	public final String sendVoranfrage(String filename, Boolean wrapperFlag,
			ProxyData proxyData) throws SendVoranfrageFailedException {
		String status = null;

		String md5Hex;
		try {
			md5Hex = Md5.getMd5FromFile(filename);
		} catch (IllegalStateException e) {
			throw new SendVoranfrageFailedException(e);
		}
		String md5fileChecksum = null;
		int dataSize = (int) (new File(filename)).length();

		CheckedInputStream in = null;
		try {
			in = new CheckedInputStream(new FileInputStream(filename),
					new Adler32());
			byte[] buf = new byte[dataSize];
			// The loop body is empty on purpose: reading only drives the bytes through the Adler32
			// until read returns 0 or -1.
			while (in.read(buf) > 0) {

			}
			// The decimal string of the checksum is hashed. An empty file leaves the start value
			// 1, which gives the Md5 of "1".
			md5fileChecksum = Md5.getMd5FromString(in.getChecksum().getValue()
					+ "");

        } catch (FileNotFoundException e) {
            throw new SendFileFailedException(e);
        } catch (IOException e) {
			throw new SendFileFailedException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				    throw new SendFileFailedException(e);
				}
			}
			if (md5fileChecksum == null) {
				throw new SendFileFailedException(
						"Die Prüfsumme der Datei konnte nicht ermittelt werden ");
			}
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {

			HttpPost httpPost = new HttpPost(new URI("https", null, host, port, service,
					null, null));

			// wrapperFlag must not be null. callStyle is the MD5 of "1" for true and of "0" for false.
			String flagCoded = wrapperFlag ? Md5.getMd5FromString("1")
					: Md5.getMd5FromString("0");

			// Whatever value getOperatingSystem returns is turned into a string and hashed. An
			// OSNameNotFoundException from it is rethrown below as SendVoranfrageFailedException.
			String flagEncoding = Md5.getMd5FromString(MacFinder
					.getOperatingSystem() + "");
			// The client JVM's default charset is sent as plain text, not hashed.
			String defaultCharset = System.getProperty("file.encoding");

			// This uses the default multipart mode and charset, unlike the upload's
			// browser-compatible UTF-8 entity.
			MultipartEntity me = new MultipartEntity();
			me.addPart("file", new FileBody(new File(filename)));
			me.addPart("hash", new StringBody(md5Hex));
			me.addPart("callStyle", new StringBody(flagCoded));
			me.addPart("flagEncoding", new StringBody(flagEncoding));
			me.addPart("defaultCharset", new StringBody(defaultCharset));
			me.addPart("version", new StringBody((new VersionUtil())
					.getVersion()));
			me.addPart("filechecksum", new StringBody(md5fileChecksum));

			httpPost.setEntity(me);

			Scheme sch = getScheme();
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			HttpResponse response;

			if (proxyData.isActive()) {
				LOGGER.info("register Proxy");
				/* for https over proxy */
				httpClient
						.getCredentialsProvider()
						.setCredentials(
								new AuthScope(proxyData.getHost(), proxyData
										.getPort()),
								new UsernamePasswordCredentials(proxyData
										.getUser(), proxyData.getPassword()));
				HttpHost targetHost = new HttpHost(host, port, "https");
				HttpHost proxy = new HttpHost(proxyData.getHost(),
						proxyData.getPort(), "http");
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);

				response = httpClient.execute(targetHost, httpPost);

			} else {

				response = httpClient.execute(httpPost);

			}

			LOGGER.info("response_status: " + response.getStatusLine());

			HttpEntity resEntity = response.getEntity();

			// No charset is given, so the reply is decoded with the platform default rather than
			// Constants.ENCODING.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					resEntity.getContent()));
			boolean success = false;

			String line = br.readLine();
			LOGGER.info("line=" + line);
			// The first line counts as a status unless it is null, contains the failure phrase,
			// contains "error" in any case, or contains "<". Any other text passes, so " OK "
			// returns "OK" and an empty line returns "".
			if ((line != null)
					&& (line.indexOf("Die Durchfuehrung der Anfrage war nicht erfolgreich.") == -1)
					&& (line.toLowerCase().indexOf("error") == -1)
					&& line.indexOf("<") == -1) {
				status = line.trim();
				success = true;
			}
			br.close();

			LOGGER.info("succes=" + success);

			if (!success) {
				throw new SendVoranfrageFailedException(
						"Die Durchfuehrung  der Anfrage war nicht erfolgreich.");
			}
        } catch (UnsupportedEncodingException e) {
            throw new SendVoranfrageFailedException(e);
        } catch (IOException ioe) {
			throw new SendVoranfrageFailedException(ioe);
		} catch (URISyntaxException e) {
		    throw new SendVoranfrageFailedException(e);
        } catch (SecurityException sE) {
            throw new SendVoranfrageFailedException(sE);
        } catch (OSNameNotFoundException osE) {
            throw new SendVoranfrageFailedException(osE);
        } finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Any failure throws before this point, so a normal return always carries a non-null
		// status.
		return status;
	}

}
