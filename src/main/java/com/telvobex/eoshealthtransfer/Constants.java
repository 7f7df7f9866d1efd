package com.telvobex.eoshealthtransfer;

import javax.swing.ImageIcon;

/**
 * This class includes several constants.
 * 
 * 
 */
public class Constants {

	/** the system line separator. */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/** the info dialog title. */
	public final static String TITLE = "Hinweis";

	/** the info message in the info dialog. */
	public final static String MESSAGE = "Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung.";

	/** the icon for the dialog. */
	public final static ImageIcon eosIcon = new ImageIcon(ClassLoader
			.getSystemResource("eos32x32.gif"), "Northwind Medical Ltd");


	/** The encoding for reading http-response */
	public static final String ENCODING = "ISO-8859-15";
	

}
