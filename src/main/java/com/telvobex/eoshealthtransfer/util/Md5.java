package com.telvobex.eoshealthtransfer.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 hashes as 32 lowercase hex digits.
 */
public final class Md5 {

	private Md5() {
	}

	/**
	 * The MD5 of the file's bytes. A file that can't be read ends in IllegalStateException.
	 */
	public static String getMd5FromFile(String filename) {
		try {
			return DigestUtils.md5Hex(Files.readAllBytes(Paths.get(filename)));
		} catch (IOException ioe) {
			throw new IllegalStateException(ioe);
		}
	}

	/**
	 * The MD5 of the string's UTF-8 bytes.
	 */
	public static String getMd5FromString(String s) {
		return DigestUtils.md5Hex(s);
	}

}
