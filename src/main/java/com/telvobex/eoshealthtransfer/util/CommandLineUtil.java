package com.telvobex.eoshealthtransfer.util;

/**
 * Static helpers for the command line, e.g.
 * "-upload abrechnung.txt upload_wrapper vddsini C:\pfad\VDDS.ini".
 */
public final class CommandLineUtil {

	private CommandLineUtil() {
	}

	/**
	 * True when the third argument names a wrapper call of the practice software.
	 */
	public static boolean isWrapperCall(String[] args) {
		return args.length >= 3
				&& (args[2].indexOf("anfrage_wrapper") != -1 || args[2].indexOf("upload_wrapper") != -1);
	}

	/**
	 * True when one of the arguments equals name.
	 */
	public static boolean containsParam(String[] args, String name) {
		for (String arg : args) {
			if (arg.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The argument after "vddsini", or null when there is none.
	 */
	public static String getVddsIniPath(String[] args) {
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("vddsini")) {
				return args[i + 1];
			}
		}
		return null;
	}

}
