/*
 * Uploads a file, a comment, a flag and optional attachment files as one multipart HTTPS POST, and
 * judges the outcome from the first line of the reply. sendFile first takes Md5.getMd5FromFile of
 * the file, then computes an Adler-32 checksum over its whole content and sends the Md5 of that
 * value's decimal string. Both values go into the form with the version string. The TLS scheme
 * comes from Builder.getScheme. When the proxy data is active, the request goes through that HTTP
 * proxy with its credentials. A missing attachment shows an error dialog and stops the upload
 * before anything is sent.
 */
package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.exceptions.AttachementNotFoundException;
import com.telvobex.eoshealthtransfer.exceptions.MaxUploadSizeExceededException;
import com.telvobex.eoshealthtransfer.exceptions.SendFileFailedException;
import com.telvobex.eoshealthtransfer.util.Md5;
import com.telvobex.eoshealthtransfer.util.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for Connection the Server and the Client with https.
 * 
 * 
 */
public class ConnectionManagerAuftragUpload extends Builder {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ConnectionManagerAuftragUpload.class);

	/**
	 * Constructor.
	 * 
	 * @param keyStoreManager
	 * @param hostName
	 * @param portNumber
	 * @param serviceName
	 */
	public ConnectionManagerAuftragUpload(KeyStoreManager keyStoreManager,
			String hostName, int portNumber, String serviceName) {
		super(keyStoreManager, hostName, portNumber, serviceName);
	}

	/**
	 * Sends the File to the Server.
	 * 
	 * @param filename
	 *            (Dateiname)
	 * @param kommentar
	 *            (Nachricht aus der Praxis an eos)
	 * @param anlagenKnz
	 *            ("1" oder "0")
	 * @param proxyData (Infos über verwendeten Proxy)
	 * @param anlagenArray (Array mit Pfaden zu Anlagendateien)
	 * @throws SendFileFailedException
	 * @throws MaxUploadSizeExceededException
	 */
	public final void sendFile(String filename, String kommentar,
			String anlagenKnz, ProxyData proxyData, ArrayList<String> anlagenArray)
			throws SendFileFailedException, MaxUploadSizeExceededException {

		String md5Hex;
		try {
			md5Hex = Md5.getMd5FromFile(filename);
		} catch (IllegalStateException e) {
			throw new SendFileFailedException(e);
		}
		String md5fileChecksum = null;
		// The file length sets the read buffer size, so each read can take the whole file in one
		// pass.
		int dataSize = (int) (new File(filename)).length();

		CheckedInputStream in = null;
		try {
			in = new CheckedInputStream(new FileInputStream(filename),
					new Adler32());
			byte[] buf = new byte[dataSize];
			// The loop body is empty on purpose: every read passes its bytes through the Adler32,
			// and the loop ends once read returns 0 or -1.
			while (in.read(buf) > 0) {

			}
			// The long checksum becomes its decimal string before hashing. For an empty file no
			// bytes are read, so the value stays at Adler-32's start value 1, and the part carries
			// the Md5 of "1".
			md5fileChecksum = Md5.getMd5FromString(in.getChecksum().getValue()
					+ "");

			in.close();

        } catch (FileNotFoundException e1) {
            throw new SendFileFailedException(e1);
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
			// This guarantees the filechecksum part is never sent unset: any path that leaves
			// md5fileChecksum null ends in a SendFileFailedException.
			if (md5fileChecksum == null) {
				throw new SendFileFailedException(
						"Die Prüfsumme der Datei konnte nicht ermittelt werden ");
			}
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(new URI("https", null, host, port, service,
					null, null));

			Charset charset = Charset.forName("UTF-8");
			// With a null boundary the entity generates its own. BROWSER_COMPATIBLE mode with
			// UTF-8 governs how the part headers, such as file names, are written.
			MultipartEntity me = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);

			me.addPart("file", new FileBody(new File(filename)));
			// Only the comment is encoded explicitly as UTF-8; the other text parts use
			// StringBody's default charset.
			me.addPart("bemerkung",
					new StringBody(kommentar, Charset.forName("UTF-8")));
			me.addPart("anlagen_knz", new StringBody(anlagenKnz));
			me.addPart("hash", new StringBody(md5Hex));
			me.addPart("version", new StringBody((new VersionUtil())
					.getVersion()));
			me.addPart("filechecksum", new StringBody(md5fileChecksum));

			// Attachments are sent only for a non-null, non-empty list. For ["a","b"],
			// anlagen_anzahl is "2" and the files go as anlage0 and anlage1, numbered by list
			// position.
			if (anlagenArray != null && anlagenArray.size() > 0) {

				String notFoundFilesMessage = "Sehr geehrter Kunde,"
						+ Constants.LINE_SEPARATOR
						+ "eine oder mehrere Dateien (siehe untere Auflistung) wurden nicht gefunden."
						+ Constants.LINE_SEPARATOR
						+ "Bitte stellen Sie sicher, dass sich diese an dem angegebenen Speicherort befinden."
						+ Constants.LINE_SEPARATOR
						+ "Die Übertragung der Abrechnung und Anlagen wurde aus Sicherheitsgründen abgebrochen. "
						+ Constants.LINE_SEPARATOR
						+ "Bitte wenden Sie sich bei Fragen an Ihren Praxissoftwarehersteller und ggfs. an unseren IT-Support."
						+ Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR;

				int notFoundCount = 0;

				me.addPart("anlagen_anzahl", new StringBody(""
						+ anlagenArray.size()));
				for (int i = 0; i < anlagenArray.size(); i++) {

					try {
						File tmpFile = new File(anlagenArray.get(i));
						if (tmpFile.exists()) {
							me.addPart("anlage" + i, new FileBody(tmpFile));
						} else {
							notFoundCount++;

							// Each missing file's path is appended on its own line, so the dialog
							// lists every missing file, not just the first.
							notFoundFilesMessage += tmpFile
									+ Constants.LINE_SEPARATOR;
						}
					} catch (Exception e) {

					}

				}// for-schleife ende
				// A single missing file is enough to show a modal error dialog with no parent
				// window and then throw, so the POST is never executed.
				if (notFoundCount > 0) {

					JOptionPane.showMessageDialog(null, notFoundFilesMessage
							+ Constants.LINE_SEPARATOR + "(ERRORCODE 012)",
							"Error", JOptionPane.ERROR_MESSAGE,
							Constants.eosIcon);

					throw new AttachementNotFoundException(
							"Eine, oder mehrere Anlagen wurden nicht gefunden.(ERRORCODE 012)");

				}

			}

			httpPost.setEntity(me);

			// Registering the scheme before execute makes the TLS connection present the key
			// store's client certificate.
			Scheme sch = getScheme();
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			HttpResponse response;

			// proxyData must not be null. The credentials are scoped to the proxy's host and port,
			// the proxy itself is reached over plain http, and the target host is passed
			// explicitly so the https scheme is used behind it.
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

				// Without a proxy, the target is taken from the request URI.
				response = httpClient.execute(httpPost);

			}

			HttpEntity resEntity = response.getEntity();

			// The reply is decoded with Constants.ENCODING, and only its first line is examined.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					resEntity.getContent(), Constants.ENCODING));
			boolean success = false;

			String line = br.readLine();
			LOGGER.info("line=" + line);
			// Success needs the success phrase, no "error" in any letter case, and no "<", which
			// rules out HTML pages. "Der Dateitransfer war erfolgreich." passes, while "<p>Der
			// Dateitransfer war erfolgreich." fails.
			if (line != null
					&& line.indexOf("Der Dateitransfer war erfolgreich.") != -1
					&& line.toLowerCase().indexOf("error") == -1
					&& line.indexOf("<") == -1)
				success = true;
			br.close();

			if (!success) {
				// A failed reply that mentions the server's upload limit is reported as its own
				// exception so callers can tell it apart from other failures.
				if (line != null && line.contains("Maximum upload size of")) {
					throw new MaxUploadSizeExceededException(
							"Maximum upload size exceeded;");
				} else {
					throw new SendFileFailedException("Dateitransfer fehlgeschlagen.");
				}
			}
		} catch (IOException ioe) {
			throw new SendFileFailedException(ioe);
		} catch (URISyntaxException e) {
		    throw new SendFileFailedException(e);
        } finally {
			// Shutdown runs on every path and releases the client's connections; each call builds
			// a fresh client.
			httpClient.getConnectionManager().shutdown();
		}

	}

}
