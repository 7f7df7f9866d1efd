package com.telvobex.eoshealthtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program itself, in its own JVM, as the practice software calls it. */
class ProgramTest {

	@TempDir
	Path workDir;

	@BeforeAll
	static void server() throws Exception {
		StubServer.start();
	}

	private String anfrage() throws Exception {
		// writeString returns the path it wrote, so the call yields the absolute path for the
		// command line.
		return Files.writeString(workDir.resolve("anfrage.txt"), "0100 Voranfrage Patient").toString();
	}

	@Test
	void withoutArgumentsPrintsUsage() throws Exception {
		assertTrue(StubServer.runProgram(workDir).contains("usage: eoshealthtransfer Abrechnungsdatei | Option"));
	}

	@Test
	void preInquiryWrapperPrintsRawAnswer() throws Exception {
		assertEquals("1gD30", StubServer.runProgram(workDir, "-voranfrage", anfrage(), "anfrage_wrapper", "quiet").trim());
	}

	@Test
	void fileChecksPrintTheirErrorCodes() throws Exception {
		final String pdf = Files.writeString(workDir.resolve("abrechnung.PDF"), "x").toString();
		final String leer = Files.writeString(workDir.resolve("leer.txt"), "").toString();
		final String fehlt = workDir.resolve("fehlt.txt").toString();

		// Each file fault is expected to print its own code: 003 for the .PDF suffix, 004 for a
		// missing file and 008 for an empty one.
		assertTrue(StubServer.runProgram(workDir, "-upload", pdf, "upload_wrapper").contains("(ERRORCODE 003)"));
		assertTrue(StubServer.runProgram(workDir, "-upload", fehlt, "upload_wrapper").contains("(ERRORCODE 004)"));
		assertTrue(StubServer.runProgram(workDir, "-upload", leer, "upload_wrapper").contains("(ERRORCODE 008)"));
	}

	@Test
	void proxyIniSendsRequestThroughProxy() throws Exception {
		final List<String> tunnels = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which then goes into proxy.ini.
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The thread is a daemon, so it can't keep the test JVM alive if the program never
			// connects.
			final Thread accept = new Thread(() -> tunnel(proxy, tunnels));
			accept.setDaemon(true);
			accept.start();
			Files.writeString(workDir.resolve("proxy.ini"),
					"proxy_active=1\nproxy_host=localhost\nproxy_port=" + proxy.getLocalPort() + "\n");

			assertEquals("1gD30", StubServer.runProgram(workDir, "-voranfrage", anfrage(), "anfrage_wrapper", "quiet").trim());
		}
		assertEquals(List.of("CONNECT " + StubServer.host + ":" + StubServer.port + " HTTP/1.1"), tunnels);
	}

	/** A minimal HTTP proxy: answers CONNECT and relays both directions. */
	private static void tunnel(ServerSocket proxy, List<String> tunnels) {
		// Only one connection is accepted, which is enough for the single request of the
		// pre-inquiry.
		try (Socket client = proxy.accept()) {
			final BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			final String request = head.readLine();
			// Skips header lines up to the blank line that ends the CONNECT request. A stream
			// closed early gives null here, and the resulting NullPointerException ends the tunnel
			// in the catch.
			while (!head.readLine().isEmpty()) {
				// the request's header lines
			}
			tunnels.add(request);
			// For a line such as "CONNECT localhost:8443 HTTP/1.1", the second token split at the
			// colon gives the host localhost and the port 8443.
			final String[] target = request.split(" ")[1].split(":");
			try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
				final OutputStream out = client.getOutputStream();
				// After the 200 line the client starts its TLS handshake over the same socket, so
				// from here on the proxy only copies bytes.
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The second thread copies client to server, while this thread copies server to
				// client until the server closes.
				final Thread up = new Thread(() -> relay(client, server));
				up.setDaemon(true);
				up.start();
				server.getInputStream().transferTo(out);
			}
		} catch (Exception e) {
			// the tunnel ends with either side
		}
	}

	private static void relay(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (Exception e) {
			// the tunnel ends with either side
		}
	}
}
