package com.telvobex.eoshealthtransfer.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * The program's version and the folder it is installed in.
 */
public class VersionUtil {

	/**
	 * The folder that holds the program's jar (or its classes folder), ending in the file
	 * separator.
	 */
	public static String getInstallationPath() throws URISyntaxException {
		final File location = new File(VersionUtil.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI());
		final File folder = location.isDirectory() ? location : location.getParentFile();
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * The version that the build writes into version.properties, or "unbekannt" without it.
	 */
	public String getVersion() {
		final Properties p = new Properties();
		try (InputStream in = VersionUtil.class.getResourceAsStream("/version.properties")) {
			if (in != null) {
				p.load(in);
			}
		} catch (final IOException ioe) {
			// the version stays unknown
		}
		return p.getProperty("version", "unbekannt");
	}

}
