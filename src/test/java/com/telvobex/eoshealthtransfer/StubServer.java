package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.util.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: the key material of stubs/server/make-keys.sh, the upload server stand-in started
 * once on server.ini's host and port, the program's key store, and the program run in its own JVM.
 */
final class StubServer {

	static final Path KEYS = Paths.get("stubs", "keys").toAbsolutePath();
	static final String PRAXIS_P12 = KEYS.resolve("praxis.p12").toString();
	static final char[] PRAXIS_PASSWORD = "praxis".toCharArray();
	static final String TRUST_STORE = KEYS.resolve("client-truststore.jks").toString();
	static final long MAX_SIZE = 20000;
	static final String UPLOAD = "/kunde/sendfiledirect.htm";
	static final String VORANFRAGE = "/kunde/newvoranfragedirect.htm";
	static String host;
	static int port;
	private static Path storage;
	private static Process server;

	private StubServer() {
	}

	static void makeKeys() throws Exception {
		final Process p = new ProcessBuilder("bash", "stubs/server/make-keys.sh").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("make-keys.sh failed");
		}
	}

	/**
	 * Starts the stand-in once and makes the program's key store in its installation folder from
	 * the practice certificate, as the import in Main does; returns it opened.
	 */
	static synchronized KeyStoreManager start() throws Exception {
		if (server == null) {
			makeKeys();
			final Properties ini = new Properties();
			ini.load(ClassLoader.getSystemResourceAsStream("server.ini"));
			host = ini.getProperty("host");
			port = Integer.parseInt(ini.getProperty("port"));
			storage = Files.createTempDirectory("stub-uploads");
			server = new ProcessBuilder(java(), "stubs/server/UploadServerStub.java", "--port", "" + port,
					"--dir", storage.toString(), "--max-size", "" + MAX_SIZE).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			final String first = out.readLine();
			if (first == null || !first.startsWith("listening")) {
				throw new IllegalStateException("the server stand-in did not start: " + first);
			}
			final Thread echo = new Thread(() -> out.lines().forEach(l -> System.out.println("[stub] " + l)));
			echo.setDaemon(true);
			echo.start();
			System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
		final KeyStoreManager ksm = new KeyStoreManager();
		ksm.init(VersionUtil.getInstallationPath());
		ksm.createKeyStore(PRAXIS_PASSWORD, PRAXIS_P12);
		ksm.openKeyStore();
		return ksm;
	}

	/** The folder in which the stand-in stored the upload of the named file. */
	static Path uploadOf(String fileName) throws Exception {
		try (Stream<Path> folders = Files.list(storage)) {
			return folders.filter(f -> Files.exists(f.resolve(fileName))).findFirst()
					.orElseThrow(() -> new AssertionError(fileName + " did not arrive"));
		}
	}

	/** Runs the program with the test's class path in its own headless JVM; returns its standard output. */
	static String runProgram(Path workDir, String... args) throws Exception {
		final List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-Djava.awt.headless=true",
				"-Djavax.net.ssl.trustStore=" + TRUST_STORE, "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		final Process p = new ProcessBuilder(cmd).directory(workDir.toFile())
				.redirectError(workDir.resolve("stderr.txt").toFile()).start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return out;
	}

	private static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}
}
