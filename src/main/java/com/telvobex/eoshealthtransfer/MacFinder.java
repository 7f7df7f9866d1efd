/*
 * Derives machine identifiers as MD5 hex strings: one from the first MAC address in the output of
 * the platform's network-configuration command, and one from the local host name, or on Mac OS X
 * the current user name. The platform is chosen by the prefix of the os.name system property. Each
 * public hash method runs a private lookup, passes the resulting string to getMd5, and rethrows
 * failures wrapped in this package's unchecked exceptions. All members are static and share no
 * state.
 */
package com.telvobex.eoshealthtransfer;

import com.telvobex.eoshealthtransfer.exceptions.HostNameNotFoundException;
import com.telvobex.eoshealthtransfer.exceptions.MACNotFoundException;
import com.telvobex.eoshealthtransfer.exceptions.NoHashException;
import com.telvobex.eoshealthtransfer.exceptions.NoHostNameHashException;
import com.telvobex.eoshealthtransfer.exceptions.NoMACHashException;
import com.telvobex.eoshealthtransfer.exceptions.OSNameNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MacFinder {

	private MacFinder() {
	}

	/**
	 * Runs ipconfig /all or ifconfig according to os.name and returns the address from the first
	 * output line that matches that platform's pattern.
	 */
	private static String getMacAddress() throws MACNotFoundException {
		BufferedReader br = null;

		try {
			String os = System.getProperty("os.name");

			if (os.startsWith("Windows")) {
				Process proc = Runtime.getRuntime().exec("cmd /c ipconfig /all");
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));

				String line = "";
				// The match is anchored at the line end, so the line must finish with six
				// dash-separated hex pairs, e.g. "Physical Address . . : 00-1A-2B-3C-4D-5E".
				Pattern p = Pattern.compile(".*\\p{XDigit}\\p{XDigit}(-\\p{XDigit}\\p{XDigit}){5}$");

				while ((line = br.readLine()) != null) {
					if (p.matcher(line).matches()) {
						// Six pairs plus five dashes are exactly 17 characters, so the last 17
						// characters of the line are the address.
						return line.substring(line.length() - 17);
					}
				}

			} else if (os.startsWith("Linux")) {
				Process proc = Runtime.getRuntime().exec("/sbin/ifconfig");
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));

				String line = "";
				// Trailing text is allowed here, as in "ether 00:1a:2b:3c:4d:5e  txqueuelen 1000", so
				// the address is taken from the first group of the match.
				Pattern p = Pattern.compile(".*?(\\p{XDigit}\\p{XDigit}(:\\p{XDigit}\\p{XDigit}){5}).*");

				while ((line = br.readLine()) != null) {
					Matcher m = p.matcher(line);
					if (m.matches()) {
						return m.group(1);
					}
				}

			} else if (os.startsWith("Mac OS X")) {
				Process proc = Runtime.getRuntime().exec("ifconfig");
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));

				String line = "";
				Pattern p = Pattern.compile(".*\\p{XDigit}\\p{XDigit}(:\\p{XDigit}\\p{XDigit}){5}.*");

				while ((line = br.readLine()) != null) {
					if (p.matcher(line).matches()) {
						// Takes the 17 characters before the line's last character; for "ether
						// 00:1a:2b:3c:4d:5e " with one trailing space, that is exactly the
						// address.
						return line.substring(line.length() - 18, line.length() - 1);
					}
				}
			}

		} catch (IOException ioe) {
			throw new MACNotFoundException(ioe);
		} finally {
			// The finally block also runs after a return, so a failing close replaces an address
			// that was already found with MACNotFoundException.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					throw new MACNotFoundException(ioe);
				}
			}
		}
		// Reached when os.name has none of the three prefixes or when no output line matched.
		throw new MACNotFoundException("Die MAC Adresse konnte nicht ermittelt werden.");
	}

	/**
	 * Hashes the result of getMacAddress; a lookup or hashing failure is rethrown as
	 * MACNotFoundException with the original as its cause.
	 */
	public static String getMD5ofMAC() throws NoMACHashException {
		try {
			String s = MacFinder.getMd5(MacFinder.getMacAddress());
			if ((s == null) || (s.length() == 0)) {
				throw new MACNotFoundException("( s == null ) || ( s.length() == 0 )");
			} else {
				return s;
			}
		} catch (MACNotFoundException macnfe) {
			throw new MACNotFoundException(macnfe);
		} catch (NoHashException nhe) {
			throw new MACNotFoundException(nhe);
		}
	}

	/**
	 * Determines the operating system from the "os.name" property.
	 *
	 * @return 0 for Windows, 1 for Linux, 2 for Mac OS X, 3 otherwise
	 * @throws OSNameNotFoundException
	 */
	public static int getOperatingSystem() throws OSNameNotFoundException {
		String os = System.getProperty("os.name");

		int resultIndex = 3;
		if (os.startsWith("Windows")) {
			resultIndex = 0;
		} else if (os.startsWith("Linux")) {
			resultIndex = 1;
		} else if (os.startsWith("Mac OS X")) {
			resultIndex = 2;
		}

		return resultIndex;
	}

	private static String getHostName() throws HostNameNotFoundException {
		String line = "";
		try {

			// On Mac OS X the user name from "whoami" is used instead of the host name
			if(getOperatingSystem() != 2) {
				return InetAddress.getLocalHost().getHostName();
			}

			// Reached only on Mac OS X; only the first line of the whoami output is read and
			// returned.
			BufferedReader br = null;
			try {
				Process proc = Runtime.getRuntime().exec("whoami");
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				line = br.readLine();
				br.close();
				return line;
			} catch (IOException e) {
				throw new HostNameNotFoundException("Der Benutzername konnte nicht ermittelt werden.");
			}

		} catch (UnknownHostException unHE) {
			throw new HostNameNotFoundException("Der Rechnername konnte nicht ermittelt werden.");
		}
	}

	/**
	 * Hashes the result of getHostName; lookup and hashing failures come back wrapped in
	 * NoHostNameHashException.
	 */
	public static String getMd5OfHostName() throws NoHostNameHashException {
		try {
			String s = MacFinder.getMd5(MacFinder.getHostName());
			if ((s == null) || (s.length() == 0)) {
				throw new MACNotFoundException("( s == null ) || ( s.length() == 0 )");
			} else {
				return s;
			}
		} catch (HostNameNotFoundException hnnfe) {
			throw new NoHostNameHashException(hnnfe);
		} catch (NoHashException nhe) {
			throw new NoHostNameHashException(nhe);
		}
	}

	private static String getMd5(String input) throws NoHashException {
		StringBuffer hexString = new StringBuffer();

		// getBytes uses the platform default charset, so the same non-ASCII name can give
		// different hashes on different platforms.
		byte[] defaultBytes = input.getBytes();
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();

			for (int i = 0; i < messageDigest.length; i++) {
				// Bytes are signed, so without the 0xFF mask a byte such as -1 would print as
				// ffffffff instead of ff.
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {
			throw new NoHashException(nsae);
		}

	}

}
