// Stand-in for the upload server, which can't be had here: a small HTTPS server on loopback that
// takes the program's upload (/kunde/sendfiledirect.htm) and pre-inquiry
// (/kunde/newvoranfragedirect.htm), checks the parts that the program sends, stores uploads in a
// folder and answers as the program expects. It can't judge a pre-inquiry: it answers the status
// and days of its start options. Needs the key material of make-keys.sh beside it. Run:
//   java stubs/server/UploadServerStub.java [--port 8443] [--dir stub-uploads]
//        [--max-size 10485760] [--status 1] [--days 30] [--keys stubs/keys]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class UploadServerStub {

	static final String UPLOAD_OK = "Der Dateitransfer war erfolgreich.";
	static final String ANFRAGE_FAILED = "Die Durchfuehrung der Anfrage war nicht erfolgreich.";

	static Path storage;
	static long maxSize;
	static String status;
	static String days;
	static final AtomicInteger uploads = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<>(Map.of("--port", "8443", "--dir", "stub-uploads",
				"--max-size", "10485760", "--status", "1", "--days", "30", "--keys", "stubs/keys"));
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (!opt.containsKey(args[i])) {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
			opt.put(args[i], args[i + 1]);
		}
		storage = Files.createDirectories(Paths.get(opt.get("--dir")));
		maxSize = Long.parseLong(opt.get("--max-size"));
		status = opt.get("--status");
		days = opt.get("--days");
		Path keys = Paths.get(opt.get("--keys"));

		char[] password = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keys.resolve("server.p12"), "pkcs12", password), password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(keys.resolve("server-truststore.jks"), "jks", password));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		int port = Integer.parseInt(opt.get("--port"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/kunde/sendfiledirect.htm", ex -> handle(ex, true));
		server.createContext("/kunde/newvoranfragedirect.htm", ex -> handle(ex, false));
		server.start();
		System.out.println("listening on https://localhost:" + port + ", storing in " + storage.toAbsolutePath());
	}

	static KeyStore load(Path file, String type, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(file.toFile())) {
			ks.load(in, password);
		}
		return ks;
	}

	static void handle(HttpExchange ex, boolean upload) throws IOException {
		StringBuilder log = new StringBuilder(ex.getRequestURI().getPath());
		String answer;
		try {
			X509Certificate client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			log.append(" client=[").append(client.getSubjectX500Principal().getName()).append(']');
			Map<String, Part> parts = parse(ex.getRequestBody().readAllBytes(),
					ex.getRequestHeaders().getFirst("Content-Type"));
			parts.forEach((name, part) -> log.append(' ').append(name).append('[').append(part.content.length).append(']'));
			String failed = check(parts, upload);
			log.append(" check=").append(failed == null ? "ok" : failed);
			if (upload) {
				answer = failed != null ? "error: " + failed : exceeds(parts) ? "Maximum upload size of " + maxSize
						+ " bytes exceeded" : store(parts);
			} else {
				answer = failed != null ? ANFRAGE_FAILED : status + "gD" + days;
			}
		} catch (Exception e) {
			answer = upload ? "error: " + e : ANFRAGE_FAILED;
		}
		log.append(" answer=").append(answer);
		System.out.println(log);
		byte[] body = (answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-15");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reason why the request is refused, or null when all checks pass. */
	static String check(Map<String, Part> parts, boolean upload) throws Exception {
		Part file = parts.get("file");
		if (file == null || file.content.length == 0) {
			return "file missing or empty";
		}
		if (!md5Hex(file.content).equals(text(parts, "hash"))) {
			return "hash is not the MD5 of the file";
		}
		Adler32 adler = new Adler32();
		adler.update(file.content);
		byte[] checksum = Long.toString(adler.getValue()).getBytes(StandardCharsets.US_ASCII);
		if (!md5Hex(checksum).equals(text(parts, "filechecksum"))) {
			return "filechecksum is not the MD5 of the file's Adler32";
		}
		if (upload) {
			long count = parts.keySet().stream().filter(name -> name.matches("anlage\\d+")).count();
			String anzahl = text(parts, "anlagen_anzahl");
			if (count != (anzahl == null ? 0 : Long.parseLong(anzahl))) {
				return "anlagen_anzahl " + anzahl + " but " + count + " anlage parts";
			}
		}
		return null;
	}

	static boolean exceeds(Map<String, Part> parts) {
		long size = 0;
		for (Map.Entry<String, Part> e : parts.entrySet()) {
			if (e.getKey().equals("file") || e.getKey().matches("anlage\\d+")) {
				size += e.getValue().content.length;
			}
		}
		return size > maxSize;
	}

	/** Stores file, attachments and the form's fields in a new folder of the storage folder. */
	static String store(Map<String, Part> parts) throws IOException {
		Path folder = Files.createDirectories(storage.resolve(System.currentTimeMillis() + "-" + uploads.incrementAndGet()));
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, Part> e : parts.entrySet()) {
			Part part = e.getValue();
			if (part.filename != null) {
				Files.write(folder.resolve(Paths.get(part.filename).getFileName()), part.content);
			} else if (Arrays.asList("bemerkung", "anlagen_knz", "version").contains(e.getKey())) {
				fields.append(e.getKey()).append('=').append(text(parts, e.getKey())).append('\n');
			}
		}
		Files.write(folder.resolve("angaben.txt"), fields.toString().getBytes(StandardCharsets.UTF_8));
		return UPLOAD_OK;
	}

	static String text(Map<String, Part> parts, String name) {
		Part part = parts.get(name);
		return part == null ? null : new String(part.content, StandardCharsets.UTF_8);
	}

	static String md5Hex(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static class Part {
		String filename;
		byte[] content;
	}

	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Splits a multipart/form-data body into its parts by name. */
	static Map<String, Part> parse(byte[] body, String contentType) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!b.find()) {
			throw new IllegalArgumentException("no multipart boundary");
		}
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		// The first delimiter has no line break before it.
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
		while (pos >= delimiter.length - 2 && pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (headersEnd < 0 || next < 0) {
				throw new IllegalArgumentException("multipart body cut off");
			}
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers.replace("filename=", ""));
			Matcher filename = FILENAME.matcher(headers);
			Part part = new Part();
			part.filename = filename.find() ? filename.group(1) : null;
			part.content = Arrays.copyOfRange(body, headersEnd + 4, next);
			parts.put(name.find() ? name.group(1) : "", part);
			pos = next + delimiter.length;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
