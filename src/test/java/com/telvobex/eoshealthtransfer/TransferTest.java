package com.telvobex.eoshealthtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvobex.eoshealthtransfer.exceptions.MaxUploadSizeExceededException;
import com.telvobex.eoshealthtransfer.exceptions.SendVoranfrageFailedException;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ini4j.Wini;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Upload and pre-inquiry through the ConnectionManagers against the server stand-in. */
class TransferTest {

	static KeyStoreManager ksm;

	@TempDir
	Path folder;

	@BeforeAll
	static void server() throws Exception {
		ksm = StubServer.start();
	}

	private Path file(String name, byte[] content) throws Exception {
		return Files.write(folder.resolve(name), content);
	}

	private ConnectionManagerAuftragUpload upload() {
		return new ConnectionManagerAuftragUpload(ksm, StubServer.host, StubServer.port, StubServer.UPLOAD);
	}

	@Test
	void uploadArrivesWithCommentAndMarker() throws Exception {
		// Latin-1 bytes ending in CRLF, so the stored copy can be compared byte for byte with the
		// original.
		final Path abrechnung = file("abrechnung-kommentar.txt", "0100 Abrechnung Quartal\r\n".getBytes(StandardCharsets.ISO_8859_1));

		upload().sendFile(abrechnung.toString(), "R\u00f6ntgenbilder folgen", "1", new ProxyData(), null);

		final Path stored = StubServer.uploadOf("abrechnung-kommentar.txt");
		assertArrayEquals(Files.readAllBytes(abrechnung), Files.readAllBytes(stored.resolve("abrechnung-kommentar.txt")));
		final List<String> angaben = Files.readAllLines(stored.resolve("angaben.txt"), StandardCharsets.UTF_8);
		// containsAll ignores order and extra lines, and the full list becomes the failure
		// message.
		assertTrue(angaben.containsAll(Arrays.asList("bemerkung=R\u00f6ntgenbilder folgen", "anlagen_knz=1", "version=1.0.0")),
				angaben.toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	void attachmentsFromVddsIniGoAlong() throws Exception {
		final Path abrechnung = file("abrechnung-anlage.txt", "0100 Abrechnung mit Anlage".getBytes(StandardCharsets.ISO_8859_1));
		final Path befund = file("befund.txt", "Befund".getBytes(StandardCharsets.ISO_8859_1));
		// The [Senden] entry names a file that does not exist. Only Anlage1 of [Anlagen] is
		// expected back, with its bracketed label after the path cut off, and Datei is not counted
		// as an attachment.
		final Path ini = file("VDDS.ini", ("[Senden]\r\nANLAGE1=" + folder.resolve("nicht-diese.txt") + "\r\n"
				+ "[Anlagen]\r\nDatei=" + abrechnung + "\r\nAnlage1=" + befund + " [Befund]\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		// As Main.handleUpload reads the VDDS ini.
		final Method getAnlagen = Main.class.getDeclaredMethod("getAnlagen", Wini.class);
		getAnlagen.setAccessible(true);
		final ArrayList<String> anlagen = (ArrayList<String>) getAnlagen.invoke(null,
				new Wini(new InputStreamReader(new FileInputStream(ini.toFile()), "ISO-8859-15")));
		// The expected list holds exactly the befund path, so any extra entry, such as the
		// [Senden] one, fails the test.
		assertEquals(Arrays.asList(befund.toString()), anlagen);

		upload().sendFile(abrechnung.toString(), "", "0", new ProxyData(), anlagen);

		assertEquals("Befund", Files.readString(StubServer.uploadOf("abrechnung-anlage.txt").resolve("befund.txt")));
	}

	@Test
	void uploadOverServerSizeLimitIsRefused() throws Exception {
		final Path gross = file("gross.txt", new byte[(int) StubServer.MAX_SIZE + 1]);
		assertThrows(MaxUploadSizeExceededException.class,
				() -> upload().sendFile(gross.toString(), "", "0", new ProxyData(), null));
	}

	@Test
	void preInquiryAnswersStatusAndDaysOrIsRefused() throws Exception {
		final ConnectionManagerVoranfrage cm = new ConnectionManagerVoranfrage(ksm, StubServer.host,
				StubServer.port, StubServer.VORANFRAGE);
		final Path anfrage = file("anfrage.txt", "0100 Voranfrage".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("1gD30", cm.sendVoranfrage(anfrage.toString(), false, new ProxyData()));

		// The server refuses a request without content.
		final Path leer = file("leer.txt", new byte[0]);
		assertThrows(SendVoranfrageFailedException.class,
				() -> cm.sendVoranfrage(leer.toString(), true, new ProxyData()));
	}
}
