/*
 * Tests the argument helpers and the MD5 helper without starting the program. Main's private
 * option builder and file-name extractor are reached by reflection, so renaming either method or
 * changing its parameter types breaks fileName only at run time, not at compile time. The hash
 * test writes into a JUnit temporary folder, so it leaves no files behind.
 */
package com.telvobex.eoshealthtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvobex.eoshealthtransfer.util.CommandLineUtil;
import com.telvobex.eoshealthtransfer.util.Md5;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line rules that every call rests on, and the hashes that the server checks. */
class CommandLineRulesTest {

	/**
	 * Builds Main's options, parses args with the GnuParser of Commons CLI, and hands both the
	 * parsed line and the raw args to extractFileName. Both methods are static, so invoke gets
	 * null as its target.
	 */
	private static String fileName(String... args) throws Exception {
		final Method options = Main.class.getDeclaredMethod("buildCommandLineOptions");
		options.setAccessible(true);
		final Method extract = Main.class.getDeclaredMethod("extractFileName",
				org.apache.commons.cli.CommandLine.class, String[].class);
		extract.setAccessible(true);
		return (String) extract.invoke(null, new GnuParser().parse((Options) options.invoke(null), args), args);
	}

	@Test
	void wrapperCallsAndVddsIni() {
		// isWrapperCall looks only at the third argument and matches by substring, so the words
		// after it, such as quiet, play no part.
		assertTrue(CommandLineUtil.isWrapperCall(new String[] {"-voranfrage", "a.txt", "anfrage_wrapper", "quiet"}));
		assertTrue(CommandLineUtil.isWrapperCall(new String[] {"-upload", "a.txt", "upload_wrapper"}));
		// With two arguments the length check fails before args[2] is read, so no index exception
		// is thrown.
		assertFalse(CommandLineUtil.isWrapperCall(new String[] {"-upload", "a.txt"}));
		// Three arguments whose third one names no wrapper count as a plain call.
		assertFalse(CommandLineUtil.isWrapperCall(new String[] {"meine", "abrechnung", "2026.txt"}));

		final String[] args = {"-upload", "a.txt", "upload_wrapper", "vddsini", "/praxis/VDDS.ini"};
		assertTrue(CommandLineUtil.containsParam(args, "vddsini"));
		assertFalse(CommandLineUtil.containsParam(args, "-voranfrage"));
		assertEquals("/praxis/VDDS.ini", CommandLineUtil.getVddsIniPath(args));
		// The loop stops one before the last argument, so a trailing vddsini has no value after it
		// and null comes back.
		assertNull(CommandLineUtil.getVddsIniPath(new String[] {"-upload", "a.txt", "upload_wrapper", "vddsini"}));
	}

	@Test
	void fileNameFromArguments() throws Exception {
		// With a wrapper, only the argument after the option is the file name; the wrapper word,
		// quiet and the ini path are not joined in.
		assertEquals("a.txt", fileName("-voranfrage", "a.txt", "anfrage_wrapper", "quiet"));
		assertEquals("a.txt", fileName("-upload", "a.txt", "upload_wrapper", "vddsini", "/praxis/VDDS.ini"));
		// Without a wrapper the arguments after the option form one name with spaces.
		assertEquals("meine abrechnung.txt", fileName("-upload", "meine", "abrechnung.txt"));
		assertEquals("meine abrechnung.txt", fileName("meine", "abrechnung.txt"));
	}

	@Test
	void hashes(@TempDir Path folder) throws Exception {
		assertEquals("c4ca4238a0b923820dcc509a6f75849b", Md5.getMd5FromString("1"));
		final Path file = Files.write(folder.resolve("abc.txt"), "abc".getBytes("US-ASCII"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.getMd5FromFile(file.toString()));
		// A missing file gives an IllegalStateException that wraps the IOException, not a checked
		// exception.
		assertThrows(IllegalStateException.class, () -> Md5.getMd5FromFile(folder.resolve("fehlt").toString()));
	}
}
