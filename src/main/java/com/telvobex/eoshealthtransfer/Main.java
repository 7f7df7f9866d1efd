/*
 * Runs a command-line transfer of a file to a server: it sets up logging, reads the arguments, and
 * opens or imports a client key store. On one platform it may run an external updater. It then
 * checks the named file and either uploads it with optional attachments or sends a pre-request and
 * shows the answer. The static fields wrapperCall and pathOfProgramms are set early in main and
 * read later by the dialog helpers and callUpdater, so main must set them before calling those
 * helpers. Every failure is logged, and unless quiet is set it is also shown in a dialog or
 * printed to standard output.
 */
package com.telvobex.eoshealthtransfer;

import static com.telvobex.eoshealthtransfer.Constants.LINE_SEPARATOR;
import static com.telvobex.eoshealthtransfer.Constants.eosIcon;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.telvobex.eoshealthtransfer.dialog.UploadDialog;
import com.telvobex.eoshealthtransfer.dialog.UploadDialogResult;
import com.telvobex.eoshealthtransfer.exceptions.AttachementNotFoundException;
import com.telvobex.eoshealthtransfer.exceptions.CreateServerListFailedException;
import com.telvobex.eoshealthtransfer.exceptions.ExtractFileNameException;
import com.telvobex.eoshealthtransfer.exceptions.FileDoesNotExistException;
import com.telvobex.eoshealthtransfer.exceptions.FileIsEmptyException;
import com.telvobex.eoshealthtransfer.exceptions.FileNotValidException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreManagerInitException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotCreatedException;
import com.telvobex.eoshealthtransfer.exceptions.KeyStoreNotValidException;
import com.telvobex.eoshealthtransfer.exceptions.MaxUploadSizeExceededException;
import com.telvobex.eoshealthtransfer.exceptions.SendFileFailedException;
import com.telvobex.eoshealthtransfer.exceptions.SendVoranfrageFailedException;
import com.telvobex.eoshealthtransfer.util.CommandLineUtil;
import com.telvobex.eoshealthtransfer.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	
	/**
	 * Shared by all static methods. The arguments passed to it are Object arrays so that each one
	 * fills a single placeholder.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
	/**
	 * Set in main when the third argument names a wrapper. While true, most error helpers also
	 * print their message to standard output as one line without separators.
	 */
	private static boolean wrapperCall = false;
	/**
	 * Installation path from VersionUtil. callUpdater appends the executable name directly to it,
	 * so it is expected to end with a separator.
	 */
	private static String pathOfProgramms = "";
	final String readFromFileEncoding = "ISO-8859-15";
	
	private Main() {
		
	}

	public static void main(String[] args) {
		String vddsIniPath = null;
		boolean quiet = false;
		// The logback context is reset and then loaded from logback.xml on the system class path.
		// If that file fails to parse, only the status messages are printed and the run continues.
		final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			final JoranConfigurator configurator = new JoranConfigurator();
			lc.shutdownAndReset();
			configurator.setContext(lc);
			configurator.doConfigure(ClassLoader.getSystemResource("logback.xml"));
		} catch (final JoranException je) {
			StatusPrinter.print(lc.getStatusManager());
		}
		final Options options = buildCommandLineOptions();
		
		final StringBuffer listOfParameter = new StringBuffer();
		
		if (args.length > 0) {

			for (int i = 0; i < args.length; i++) {
				// Builds "Parameter_1: a ; Parameter_2: b ; ". After trim, the substring up to the
				// last ';' drops the final separator, so the log shows "Parameter_1: a ;
				// Parameter_2: b ".
				listOfParameter.append("Parameter_" + (i + 1) + ": " + args[i] + " ; ");
			}
			String tempListOfParam = listOfParameter.toString().trim();
			LOGGER.info("[List of Parameters][{}]",new Object[] { tempListOfParam.substring(0, tempListOfParam.lastIndexOf(";")) });
			// A wrapper is detected from the third argument alone. For example, ["-voranfrage",
			// "f.txt", "anfrage_wrapper", "quiet"] sets wrapperCall, and the next block sets
			// quiet.
			if (args.length >= 3) {
				if (args[2].indexOf("anfrage_wrapper") != -1 || args[2].indexOf("upload_wrapper") != -1) {
					wrapperCall = true;
				}
			}
			if(wrapperCall && args.length > 3) {
				if (args[2].indexOf("anfrage_wrapper") != -1) {
					// quiet is only ever set for the pre-request wrapper with a fourth argument
					// containing "quiet". An upload wrapper never suppresses dialogs.
					if (args[3].indexOf("quiet") != -1) {
						quiet = true;
					}
				}
				if (args[2].indexOf("upload_wrapper") != -1) {
					if(CommandLineUtil.containsParam(args, "vddsini")) {
						vddsIniPath = CommandLineUtil.getVddsIniPath(args);
						LOGGER.info("VDDS-INI: "+vddsIniPath);
					}
				}
			}
		}

		try {
			// Needed before the key store is set up and before the updater runs, because both use
			// this path.
			pathOfProgramms = VersionUtil.getInstallationPath();
			LOGGER.info("pathOfProgramms: " + pathOfProgramms);
		} catch (final URISyntaxException e) {
			LOGGER.error("[error][{}]",new Object[] { e });
			if(!quiet) {
				showDetermineInstallationPathErrorDlg();
			}
			return;
		}

		final KeyStoreManager ksm = new KeyStoreManager();
		// The flag starts true and is cleared only after init succeeds, so the loop below runs
		// only when the manager was initialised. The loop ends once the key store both opens and
		// passes validation.
		boolean fKeyStoreOpen = true;
		try {
			ksm.init(pathOfProgramms);
			fKeyStoreOpen = false;
		} catch (final KeyStoreManagerInitException ksmie) {
			LOGGER.error("[error][{}]",new Object[] { ksmie });
			if(!quiet) {
				showKeyStoreManagerInitErrorDlg();
			}
			return;
		}

		while (!fKeyStoreOpen) {
			try {
				ksm.openKeyStore();
				ksm.isKeyStoreValid();
				fKeyStoreOpen = true;
			} catch (final KeyStoreNotValidException ksnve) {
				LOGGER.error("[error][{}]",new Object[] { ksnve });
				// Any answer other than Cancel, including closing the dialog, opens the file
				// chooser.
				final int option = showImportCertificateDlg();
				if (option == JOptionPane.CANCEL_OPTION) {
					showValidCertificateNeededDlg();
					return;
				} else {
					JFileChooser fileChooser = null;

					// On this platform the chooser starts in the working directory. Elsewhere it
					// starts in the user's default directory.
					if(MacFinder.getOperatingSystem() == 2){
						fileChooser = new JFileChooser(".");
					} else {
						fileChooser = new JFileChooser();
					}
					int returnValue = fileChooser.showOpenDialog(null);
					// On JFileChooser.ERROR_OPTION neither branch runs and the loop tries the key
					// store again.
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{ 
						final File selFile = fileChooser.getSelectedFile();

						LOGGER.info("[Path of certificate][{}]",new Object[] { selFile.getAbsolutePath() });

						final char[] password = showEnterPasswordDlg();

						try {
							// The chosen path and the typed password are handed to the key store
							// manager.
							ksm.createKeyStore(password, selFile.getAbsolutePath());
							showImportCertificateSuccessfulDlg();
							// After success or failure the flag stays false, so the loop opens and
							// validates the key store again. After a failed import the user is
							// asked once more.
							fKeyStoreOpen = false;
						} catch (final KeyStoreNotCreatedException ksnce) {
							LOGGER.error("[error][{}]",new Object[] { ksnce });
							showImportCertificateFailedDlg();
							fKeyStoreOpen = false;
						}
					} else if (returnValue == JFileChooser.CANCEL_OPTION) {
						showValidCertificateNeededDlg();
						return;
					}
				}
			}
		}

		// Stays "noUpdate" when quiet is set or the updater is not run, which lets the file
		// processing below go ahead.
		String resultOfCall = "noUpdate";
		if(!quiet) {
			/*
			 * Automatisches Update nur unter Windows ausfuehren.
			 */
			if (MacFinder.getOperatingSystem() == 0) {
				resultOfCall = callUpdater();
				LOGGER.info("[Result of Updater: {}]",new Object[] { resultOfCall });
			}
		}
		
		
		// This check comes only after the key store and the updater steps, so those steps still
		// run before the help text is printed.
		if (args.length == 0) {
			final HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("eoshealthtransfer Abrechnungsdatei | Option", options);
			LOGGER.error("[args.length == 0]");
			return;
		}

		// Processing goes ahead only if the updater output contains "error" or "noUpdate". Any
		// other output, such as one saying an update was made, skips straight to exit.
		if (resultOfCall.indexOf("error") != -1 || resultOfCall.indexOf("noUpdate") != -1) {
			final CommandLineParser parser = new GnuParser();
			CommandLine line = null;
			try {
				line = parser.parse(options, args);
			} catch (final ParseException pe) {
				LOGGER.error("[error][{}]",new Object[] { pe });
				return;
			}
	
			String filename = null;
			try {
				// Each check below ends the run on failure. isFileEmpty comes after fileExists
				// because a missing file would also report a length of zero.
				filename = extractFileName(line, args);
			} catch (final ExtractFileNameException efne) {
				LOGGER.error("[error][{}]",new Object[] { efne });
				return;
			}
	
			try {
				isFileValid(filename);
			} catch (final FileNotValidException fnve) {
				LOGGER.error("[error][{}]",new Object[] { fnve });
				if(!quiet) {
					showFileNotValidDlg();
				}
				return;
			}
	
			try {
				fileExists(filename);
			} catch (final FileDoesNotExistException fdnee) {
				LOGGER.error("[error][{}]",new Object[] { fdnee });
				if(!quiet) {
					showFileNotFoundDlg(filename);
				}
				return;
			}
	
			try {
				isFileEmpty(filename);
			} catch (final FileIsEmptyException fiee) {
				LOGGER.error("[error][{}]",new Object[] { fiee });
				if(!quiet) {
					showFileIsEmptyDlg(filename);
				}
				return;
			}
	
			// CreateServerListFailedException is unchecked and is not caught here. A missing host
			// or a bad proxy.ini therefore ends main with that exception instead of reaching exit.
			final Map<String, String> servers = createServerList();
			final Map<String, String> services = createServicesList();
			final ProxyData proxy = createProxyData(quiet);
	
			if (line.hasOption("upload")) {
				boolean wrapperFlag = false;
				// Upload only shows the wrapper success output when the third argument names the
				// upload wrapper, whatever the argument count.
				if (args.length >= 3 && args[2].indexOf("upload_wrapper") != -1) {
					wrapperFlag = true;
				}
				handleUpload(filename, ksm, servers.get("host"),
						Integer.valueOf(servers.get("port")), services.get("SVC_UPLOAD"), wrapperFlag, proxy, vddsIniPath);
			} else if (line.hasOption("voranfrage")) {
				boolean wrapperFlag = false;
				// Unlike upload, the pre-request wrapper flag also requires exactly three or four
				// arguments.
				if ((args.length == 3 || args.length == 4) && args[2].indexOf("anfrage_wrapper") != -1) {
					wrapperFlag = true;
				}
				handleVoranfrage(filename, ksm, servers.get("host"), Integer.valueOf(servers.get("port")),
						services.get("SVC_VORANFRAGE"), wrapperFlag, quiet, proxy);
			} else if (CommandLineUtil.isWrapperCall(args) || line.hasOption("voranfrage")) {
				// Wrapper-Aufruf ohne Option: nichts zu tun
			} else {
				// Without either option and outside a wrapper, the file name is every argument
				// joined together and is uploaded without an ini file.
				handleUpload(filename, ksm, servers.get("host"), Integer.valueOf(servers.get("port")),
						services.get("SVC_UPLOAD"), false, proxy, null);
			}
		}
		// Ends the JVM explicitly, since threads started by the Swing dialogs would otherwise keep
		// it running.
		System.exit(0);
		
	}

	private static Options buildCommandLineOptions() {
		// OptionBuilder keeps its settings in static state, and create() consumes and resets them.
		// Each group of three calls must therefore come directly before its create().
		final Options options = new Options();
		OptionBuilder.withArgName("datei");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("VDDS Datei mit Auftr\u00e4gen/Rechnung die hochegeladen werden soll.");
		options.addOption(OptionBuilder.create("upload"));
		OptionBuilder.withArgName("datei");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("VDDS Datei mit Rechnungsempf\u00e4nger, der getestet werden soll.");
		options.addOption(OptionBuilder.create("voranfrage"));
		return options;
	}

	private static String callUpdater() {
		// Blocks until the updater exits. It returns the updater's whole standard output, or
		// "error" if starting it, reading its output or waiting for it fails.
		final String calledProgramm = pathOfProgramms + "aktualisierer.exe";
		
		final String currentVersionNr = new VersionUtil().getVersion();

		String rueckgabeWert = "error";
		final List<String> command = new ArrayList<String>();
		command.add(calledProgramm);
		command.add(currentVersionNr);


		final ProcessBuilder builder = new ProcessBuilder(command);
		// Working directory is the install path without its last character, which is the trailing
		// separator.
		builder.directory(new File(pathOfProgramms.substring(0,(pathOfProgramms.length() - 1))));
		try {

			LOGGER.info("[Parameter f\u00FCr den Updater-Aufruf][called Programm: {}][Aktuelle Versionnumer : {}]",new Object[]{calledProgramm, currentVersionNr});
			final Process p = builder.start();
			// The "\\Z" delimiter makes the whole output one token. With no output at all, next()
			// throws, and the catch below keeps "error" and shows a dialog.
			final Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\Z");
			rueckgabeWert = s.next();
			s.close();
			p.getErrorStream().close();
			p.getOutputStream().close();
			p.waitFor();
			
		} catch (final Exception ex) {
			LOGGER.error("[error][{}]",new Object[] { ex });
			showStartUpdaterErrorDlg();
		}
		LOGGER.info("rueckgabeWert: "+rueckgabeWert);
		return rueckgabeWert;
	}

	/**
	 * Reads host and port from server.ini on the system class path. A missing or empty host is
	 * rejected.
	 */
	private static Map<String, String> createServerList() throws CreateServerListFailedException {
		final Map<String, String> remoteSites = new HashMap<String, String>();
		try {
			final Properties p = new Properties();
			p.load(ClassLoader.getSystemResourceAsStream("server.ini"));
			final String s = p.getProperty("host");
			if (s == null || s.length() == 0) {
				throw new CreateServerListFailedException("Fehler: Host nicht gefunden.");
			}
			remoteSites.put("host", s);
			// A missing port defaults to "443". main later parses it with Integer.valueOf.
			final String port = p.getProperty("port", "443");
			remoteSites.put("port", port);
			return remoteSites;
		} catch (final IOException ioe) {
			throw new CreateServerListFailedException(" beim Einlesen von server.ini.", ioe);
		}
	}

	private static Map<String, String> createServicesList() {
		final Map<String, String> serviceURLS = new HashMap<String, String>();

		serviceURLS.put("SVC_UPLOAD", "/kunde/sendfiledirect.htm");
		serviceURLS.put("SVC_VORANFRAGE", "/kunde/newvoranfragedirect.htm");

		return serviceURLS;
	}

	/**
	 * proxy.ini is a relative path, so it is resolved against the working directory and not the
	 * installation path. A missing file, or a proxy_active other than exactly "1", gives an
	 * inactive proxy.
	 */
	private static ProxyData createProxyData(boolean quiet) {
		final ProxyData proxySettings = new ProxyData();
		proxySettings.setActive(false);
		try {
			final File file = new File("proxy.ini");
			if (file.exists()) {
				final Properties p = new Properties();
				final BufferedInputStream stream = new BufferedInputStream(
						new FileInputStream(file));

				p.load(stream);
				stream.close();

				final String proxyActive = p.getProperty("proxy_active");
				final String proxyHost = p.getProperty("proxy_host");
				final String proxyPort = p.getProperty("proxy_port");

				if (proxyActive != null && proxyActive.equals("1")) {
					if (proxyHost != null && proxyPort != null) {
						proxySettings.setActive(true);
						proxySettings.setHost(proxyHost);
						// The port must be numeric. User and password are only set when non-empty,
						// and are stored trimmed.
						proxySettings.setPort(Integer.valueOf(proxyPort));

						final String proxyUser = p.getProperty("proxy_user");
						if (proxyUser != null && !proxyUser.equals("")) {
							proxySettings.setUser(proxyUser.trim());
						}

						final String proxyPassword = p.getProperty("proxy_password");
						if (proxyPassword != null && !proxyPassword.equals("")) {
							proxySettings.setPassword(proxyPassword.trim());
						}

					} else {
						if(!quiet) {
							showProxyErrorDlg();
						}
						// Thrown after the dialog. Since it is not an IOException, it passes the
						// catch below and reaches the caller.
						throw new CreateServerListFailedException("Kein Proxy-Host, oder Proxy-Port: ");
					}

				} else {
					proxySettings.setActive(false);
				}
			} else {
				proxySettings.setActive(false);
			}
			return proxySettings;
		} catch (final IOException ioe) {
			throw new CreateServerListFailedException("Fehler beim Einlesen von proxy.ini.: ", ioe);
		}
	}
	
	/**
	 * The field is shown inside a message dialog with only an OK button. Whatever was typed is
	 * returned, and closing the dialog also returns that text.
	 */
	private static String showEnterCommentDlg() {
		final JTextField kommentarField = new JTextField(20);
		JOptionPane.showMessageDialog(null, kommentarField, "Bitte geben Sie einen Kommentar ein",
				JOptionPane.ERROR_MESSAGE, eosIcon);
		return kommentarField.getText();
	}
	
	private static String showAttachementDlg() {
		// Returns "1" only for Yes. No and a closed dialog both give "0".
		String result = "0";		
		int resultInt = -1;
		
		resultInt = JOptionPane.showConfirmDialog(null, 
      			  "Soll ein Anhang mitgesendet werden?", 
      			  "Soll ein Anhang mitgesendet werden?",
      			  JOptionPane.YES_NO_OPTION);
		if(resultInt == JOptionPane.YES_OPTION){
			result = "1";
		}
		if(resultInt == JOptionPane.NO_OPTION){
			result = "0";
		}
		return result;
	}

	private static void showStartUpdaterErrorDlg() {
		JOptionPane.showMessageDialog(null,
				"Der Updater konnte nicht gestartet werden." + LINE_SEPARATOR +
				"Ihre Anfrage/\u00DCbermittlung der Auftragsdatei wird weiter durchgef\u00FChrt."+LINE_SEPARATOR+
				"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."+LINE_SEPARATOR+
				"(ERRORCODE 009)","Error",
				JOptionPane.ERROR_MESSAGE,eosIcon);
	}

	private static int showImportCertificateDlg() {
		return JOptionPane
				.showConfirmDialog(
						null,
						"Es ist kein g\u00FCltiges ARES-Zertifikat vorhanden. Damit die Abrechnungsatei an den ARES-Server \u00FCbertragen"
								+ LINE_SEPARATOR
								+ "werden kann, ist ein g\u00FCltiges Zertifikat erforderlich. Um ein Zertifikat zu importieren,"
								+ LINE_SEPARATOR
								+ "m\u00FCssen Sie zun\u00E4chst die entsprechende Datei ausw\u00E4hlen und danach das dazugeh\u00F6rige Passwort eingeben."
								+ LINE_SEPARATOR + LINE_SEPARATOR
								+ "Wollen Sie ein Zertifikat importieren?",
						"EOS Health AG - Import des Zertifikates",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, eosIcon);
	}

	/**
	 * The password is returned as a char array. Closing the dialog still returns whatever was
	 * typed, which may be empty.
	 */
	private static char[] showEnterPasswordDlg() {
		final JPasswordField passwordField = new JPasswordField(15);

		passwordField.setEchoChar('*');
		JOptionPane.showMessageDialog(null, passwordField, "Bitte geben Sie das Passwort ein",
				JOptionPane.ERROR_MESSAGE, eosIcon);
		return passwordField.getPassword();
	}

	private static void showValidCertificateNeededDlg() {
		// In wrapper mode the message goes to standard output as well as the dialog. The same
		// holds for the other error helpers that check wrapperCall.
		if(wrapperCall) {
			System.out.print("ACHTUNG: Sie haben kein Zertifikat installiert!(ERRORCODE 001)");
		}
		JOptionPane.showMessageDialog(null,
				"ACHTUNG: Sie haben kein Zertifikat installiert!" + LINE_SEPARATOR
				+"(ERRORCODE 001)",	"Hinweis", 
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showImportCertificateSuccessfulDlg() {
		JOptionPane.showMessageDialog(null,
				"Das Zertifikat wurde erfolgreich importiert.", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showImportCertificateFailedDlg() {
		if(wrapperCall) {
			System.out.print("Das Zertifikat konnte nicht importiert werden."+
					"Bitte \u00FCberpr\u00FCfen Sie Ihr Zertifikat sowie das Passwort."+
					"(ERRORCODE 002)");
		}
		JOptionPane.showMessageDialog(null,
				"Das Zertifikat konnte nicht importiert werden." + LINE_SEPARATOR +
				"Bitte \u00FCberpr\u00FCfen Sie Ihr Zertifikat sowie das Passwort." + LINE_SEPARATOR +
				"(ERRORCODE 002)", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showFileNotValidDlg() {
		if(wrapperCall) {
			System.out.print("Die angegebene Datei entspricht keinem g\u00FCltigen Dateityp."+
					"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."+
					"(ERRORCODE 003)");
		}
		JOptionPane.showMessageDialog(null,
				"Die angegebene Datei entspricht keinem g\u00FCltigen Dateityp." + LINE_SEPARATOR +
				"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
				+LINE_SEPARATOR+"(ERRORCODE 003)", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showFileNotFoundDlg(String s) {
		if(wrapperCall) {
			System.out.print("Die angegebene Datei existiert nicht: "+s+"(ERRORCODE 004)");
		}
		JOptionPane.showMessageDialog(null,
				"Die angegebene Datei existiert nicht: " + LINE_SEPARATOR + s+LINE_SEPARATOR+"(ERRORCODE 004)", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}
	
	private static void showFileIsEmptyDlg(String s) {
		if(wrapperCall) {
			System.out.print("Die angegebene Datei is leer: "+s+"(ERRORCODE 008)");
		}
		JOptionPane.showMessageDialog(null,
				"Die angegebene Datei is leer: " + LINE_SEPARATOR + s+LINE_SEPARATOR+"(ERRORCODE 008)", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showKeyStoreManagerInitErrorDlg() {
		if(wrapperCall) {
			System.out.print("Es konnte keine Netzwerkkarte gefunden werden."+
					"Bitte setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
					+"(ERRORCODE 005)");
		}
		JOptionPane
				.showMessageDialog(
						null,
						"Es konnte keine Netzwerkkarte gefunden werden."
								+ LINE_SEPARATOR
								+ "Bitte setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."+LINE_SEPARATOR
								+ "(ERRORCODE 005)",
						"Hinweis", JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showDetermineInstallationPathErrorDlg() {
		if(wrapperCall) {
			System.out.print("Das Installation-Verzeichnis konnte nicht gefunden werden."+
					"Bitte setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
					+"(ERRORCODE 010)");
		}
		JOptionPane.showMessageDialog(null,
				"Das Installation-Verzeichnis konnte nicht gefunden werden." + LINE_SEPARATOR +
				"Bitte setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."+LINE_SEPARATOR+
				"(ERRORCODE 010)", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}

	private static void showProxyErrorDlg() {
		JOptionPane.showMessageDialog(null,
				"Fehler beim einlesen der Proxy-Konfiguration.", "Hinweis",
				JOptionPane.ERROR_MESSAGE, eosIcon);
	}
	
	/**
	 * For a wrapper call the name comes from the option value. Otherwise every argument from the
	 * start index on is joined with single spaces, so a path split by the shell is put back
	 * together. For example, ["-upload", "My", "File.txt"] gives "My File.txt".
	 */
	private static String extractFileName(CommandLine line, String[] args) throws ExtractFileNameException {
		String s = "";
		if(CommandLineUtil.isWrapperCall(args)) {
			if (line.hasOption("upload")) {
				s = line.getOptionValue("upload");
			} else if (line.hasOption("voranfrage")) {
				s = line.getOptionValue("voranfrage");
			}
		} else {
			int startParam = 0;
			if(CommandLineUtil.containsParam(args, "-voranfrage")
					||CommandLineUtil.containsParam(args, "-upload")) {
				// Index 0 is skipped when CommandLineUtil reports either option flag among the
				// arguments.
				startParam = 1;
			}
			String filename = "";
			for (int i = startParam; i < args.length; i++) {
				if(!filename.equals("")) {
					filename +=" ";
				}
				filename += args[i];
			}
			s=filename;
		}

		LOGGER.info("[Dateiname][{}]", new Object[] { s });
		// A wrapper call with neither option leaves s empty, so it ends here with
		// ExtractFileNameException.
		if (s != null && s.length() != 0 && !s.equals("")) {
			return s;
		}
		throw new ExtractFileNameException("Der Dateiname konnte nicht ermittelt werden.");
	}

	private static void isFileValid(String s) throws FileNotValidException {
		// The name is lowercased and trimmed before the suffix test. For example, "SCAN.PDF "
		// becomes "scan.pdf" and is rejected. Names with any other suffix, or none, pass.
		final String t = s.toLowerCase(Locale.getDefault()).trim();
		if (t.endsWith(".exe") || t.endsWith(".jpg") || t.endsWith(".pdf") || t.endsWith(".bmp")
				|| t.endsWith(".mpg") || t.endsWith(".wmv") || t.endsWith(".avi")) {
			throw new FileNotValidException(
					"Die angegebene Datei entspricht keinem g\u00FCltigen Dateityp.");
		}
	}

	private static void fileExists(String file) throws FileDoesNotExistException {
		final File f = new File(file);
		if (!f.exists()) {
			throw new FileDoesNotExistException("Die angegebene Datei existiert nicht: >" + file
					+ '<');
		}
	}
	
	private static void isFileEmpty(String file) throws FileIsEmptyException {
		final File f = new File(file);
		// Also catches a path that exists but reports a length of zero, such as some directories.
		if (f.length() < 1) {
			throw new FileIsEmptyException("Die angegebene Datei ist leer: >" + file
					+ '<');
		}
	}

	/**
	 * Shows the upload dialog first, then builds the connection. If an ini path is given, it reads
	 * the attachment list from it before sending the file along with the comment and attachment
	 * flag from the dialog. anlagenArray stays null when there is no ini path, and is empty when
	 * the ini lists no attachments.
	 */
	private static void handleUpload(String file, KeyStoreManager ksm, String host, int port,
			String service, boolean wrapperFlag, ProxyData proxyData, String vddsIniPath) {
		
		try {
			final UploadDialog dialog = new UploadDialog(null);
			dialog.setIconImage(eosIcon.getImage());
			final UploadDialogResult dlgResult = dialog.showDialog();
			LOGGER.info("kommentar=" + dlgResult.getKommentar());
			LOGGER.info("anlagenKnz=" + dlgResult.getAnlagenKnz());
			
			ConnectionManagerAuftragUpload cm = new ConnectionManagerAuftragUpload(ksm, host, port,
					service);
			
			ArrayList<String> anlagenArray = null;
			// A VDDS ini that can't be read stops the upload, as a missing attachment does, since
			// the attachments it lists can't be known.
			if(vddsIniPath != null) {
				// The ini is read as ISO-8859-15, the same encoding the pre-request file uses
				// below.
				try (InputStreamReader iniReader = new InputStreamReader(new FileInputStream(vddsIniPath), "ISO-8859-15")) {
					anlagenArray = getAnlagen(new Wini(iniReader));
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Die VDDS-INI konnte nicht gelesen werden: " + LINE_SEPARATOR
							+ vddsIniPath + LINE_SEPARATOR + "(ERRORCODE 012)", "Hinweis", JOptionPane.ERROR_MESSAGE, eosIcon);
					// Caught by this method's own AttachementNotFoundException handler, which only
					// logs and prints in wrapper mode. The dialog has already been shown here.
					throw new AttachementNotFoundException("Die VDDS-INI konnte nicht gelesen werden: " + vddsIniPath, e);
				}
			}
			cm.sendFile(file, dlgResult.getKommentar(), dlgResult.getAnlagenKnz(), proxyData, anlagenArray);
			if (wrapperFlag) {
				System.out.print("Die angegebene Datei wurde erfolgreich an den ARES-Server \u00FCbertragen.");
				// Only the wrapper path chooses a message by whether attachments were listed.
				// Outside a wrapper the plain message is shown even when attachments were sent.
				if(anlagenArray != null && anlagenArray.size() > 0) {
					JOptionPane.showMessageDialog(null,
							"Die Datei und die angegebenen Anlagen wurde erfolgreich an den ARES-Server \u00FCbertragen.", "Hinweis",
							JOptionPane.ERROR_MESSAGE, eosIcon);
				}else {
					JOptionPane.showMessageDialog(null,
							"Die angegebene Datei wurde erfolgreich an den ARES-Server \u00FCbertragen.", "Hinweis",
							JOptionPane.ERROR_MESSAGE, eosIcon);
				}
			} else {
				JOptionPane.showMessageDialog(null,
						"Die angegebene Datei wurde erfolgreich an den ARES-Server \u00FCbertragen.", "Hinweis",
						JOptionPane.ERROR_MESSAGE, eosIcon);
			}
		} catch (final SendFileFailedException sffe) {
			LOGGER.error("[error][{}]",new Object[] { sffe });
			if (wrapperFlag) {
				System.out.print("Fehler beim Versenden der Datei."+
						"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
						+"(ERRORCODE 006)");
			}
			JOptionPane.showMessageDialog(null,
					"Fehler beim Versenden der Datei." + LINE_SEPARATOR +
					"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
					+LINE_SEPARATOR+"(ERRORCODE 006)", "Hinweis", JOptionPane.ERROR_MESSAGE,
					eosIcon);
		} catch (AttachementNotFoundException anfe) {
			LOGGER.error("[error][{}]",new Object[] { anfe });
			if (wrapperFlag) {
				System.out.print("Eine, oder mehrere Anlagen wurden nicht gefunden."+
						"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
						+"(ERRORCODE 012)");
			}
		}catch (MaxUploadSizeExceededException musee){
			LOGGER.error("[error][{}]",new Object[] { musee });
			if (wrapperFlag) {
				System.out.print("Die Maximal zul\u00E4ssige Gr\u00F6sse f\u00FCr den Upload, inklusive Anlagen wurde \u00FCberschritten."+
						"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
						+"(ERRORCODE 011)");
			}
			JOptionPane.showMessageDialog(null,
					"Die Maximal zul\u00E4ssige Gr\u00F6sse f\u00FCr den Upload, inklusive Anlagen wurde \u00FCberschritten." + LINE_SEPARATOR +
					"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
					+LINE_SEPARATOR+"(ERRORCODE 011)", "Hinweis",
					JOptionPane.ERROR_MESSAGE, eosIcon);
		}
	}

	/**
	 * Sends the pre-request and handles the server reply. In wrapper mode the raw reply is
	 * printed. Otherwise the first line of the file is read again to fill in a name and an amount
	 * for a summary table. A null reply, or a SendVoranfrageFailedException from any step, leads
	 * to error code 007.
	 */
	private static void handleVoranfrage(String file, KeyStoreManager ksm, String host, int port,
			String service, boolean wrapperFlag, boolean quiet, ProxyData proxy) {
		try {
			final ConnectionManagerVoranfrage cm = new ConnectionManagerVoranfrage(ksm, host, port,
					service);
			LOGGER.info("handleVoranfrage():");
			LOGGER.info("proxy_active="+proxy.isActive());
			final String result = cm.sendVoranfrage(file, wrapperFlag, proxy);
			LOGGER.info("result="+result);
			if (result != null) {
				if (wrapperFlag) {
					System.out.println(result);
				} else {
					String patientenName = "";
					// The default amount text used when the file line is too short or the parsed
					// amount is not above zero.
					String betragStr = "10.000";
					
					BufferedReader input = null;
	                try {
	                	input = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-15"));
	                    final String fileContent = input.readLine();
	                    
	                    // Only the first line is read, as fixed-width fields. The name joins
	                    // columns 130-142, 30-70 and 70-110, each trimmed, with two spaces between
	                    // them. The estimated amount sits in columns 142-150. A shorter line keeps
	                    // the empty name and the default amount.
	                    if (fileContent != null && fileContent.length() >= 150) {
	                    	patientenName = fileContent.substring(130, 142).trim()
	                    						+ "  " + fileContent.substring(30, 70).trim()
	                        					+ "  " + fileContent.substring(70, 110).trim();
	                        
	                    	//Rechnungsvorschlag 8-Stellen 6:Euro 2:Cent
	                    	String rgSchaetzStr = fileContent.substring(142, 150);
	                    	
	                    	double betrag = 0.0;	                        	
							if (rgSchaetzStr != null && !rgSchaetzStr.equals("")
									&& rgSchaetzStr.length() == 8) {
								String rgSchaetzStrVorKomma = rgSchaetzStr.substring(0, 6);
								String rgSchaetzStrNachKomma = rgSchaetzStr.substring(6);
								int betragVorKomma = Integer.parseInt(rgSchaetzStrVorKomma);
								int betragNachKomma = Integer.parseInt(rgSchaetzStrNachKomma);
								// For example, "00012345" splits into "000123" and "45", giving
								// 123 + 45 * 0.01 = 123.45.
								betrag = betragVorKomma + (betragNachKomma*0.01);
							}
							if(betrag > 0.0){	                        	
								// Formatted with the default locale's separators. For example,
								// 1234.5 gives "1,234.50" in an English locale and "1.234,50" in a
								// German one.
								final DecimalFormat df = new DecimalFormat(",##0.00");
								betragStr = df.format(betrag);
							}
	                    }

	                } catch (final FileNotFoundException e) {
	                    throw new SendVoranfrageFailedException(e.getMessage());
	                } catch (final IOException e) {
	                    throw new SendVoranfrageFailedException(e.getMessage());
	                } finally {
	                    if (input != null) {
	                        try {
	                            input.close();
	                        } catch (final IOException e) {
	                            // A close failure is wrapped as well, so the outer catch reports
	                            // it like a send failure.
	                            throw new SendVoranfrageFailedException(e);
	                        }
	                    }
	                }

					// The reply must contain "gD": the status comes before it and the number of
					// valid days after it. For example, "1gD30" gives status 1 and a date 30 days
					// from today.
					final String[] serverResult = result.split("gD");
					final int gueltigkeitsD = Integer.parseInt(serverResult[1]);
					final long status = Long.parseLong(serverResult[0]);

					final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
					final Calendar calendar = Calendar.getInstance();
					// The days are added to the current date and time, so the result follows
					// calendar rollover across months and years.
					calendar.add(Calendar.DATE, gueltigkeitsD);
					final String gueltigkeitDatum = dateFormat.format(calendar.getTime());

					String statusColor = "";
					// Status 0 or -2 gives a yellow cell, 1 a green one, and any other value a red
					// one.
					if (status == 0 || status == -2) {
						statusColor = "<tr><th>Status</th><td bgcolor=\"#FFFF00\"></td></tr>";
					} else if (status == 1) {
						statusColor = "<tr><th>Status</th><td bgcolor=\"#00FF00\"></td></tr>";
					} else {
						statusColor = "<tr><th>Status</th><td bgcolor=\"#FF0000\"></td></tr>";
					}
					// Since the string starts with <html>, the Swing dialog renders the text as an
					// HTML table. The name and amount are inserted without escaping.
					final String message = "<html><table border=\"1\" align=\"center\"><tr><th bgcolor=\"#00FFFF\" colspan=\"2\">"+
							"Diese Anfrage ist g&uuml;ltig nur f\u00fcr eine Rechnung mit einem maximalen Betrag von "+betragStr + " &euro; "+
							"</th></tr>"+
							"<tr><th>Patientenname</th><td>"+
							patientenName+
							"</td></tr>"+statusColor+
							"<tr><th>G&uuml;ltigkeit</th><td> bis "+gueltigkeitDatum+
							"</td></tr>"+
							"</table></html>";

					JOptionPane.showMessageDialog(null, message,
								"Ergebnis der Anfrage", JOptionPane.INFORMATION_MESSAGE, eosIcon);
				}
			} else {
				if (!quiet) {
					JOptionPane.showMessageDialog(
						null,
						"Die Durchf\u00FChrung der Anfrage war nicht erfolgreich."
								+ LINE_SEPARATOR
								+ "Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."
								+ LINE_SEPARATOR + "(ERRORCODE 007)", "Hinweis",
						JOptionPane.ERROR_MESSAGE, eosIcon);
				}
				
				LOGGER.error("[error][{}]",new Object[] { "Request lieferte kein Ergebnis zurueck." });
			}
		} catch (final SendVoranfrageFailedException svfe) {
			LOGGER.error("[error][{}]",new Object[] { svfe });
			if(wrapperFlag) {
				System.out.print("Die Durchf\u00FChrung der Anfrage war nicht erfolgreich."+
						" Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."+
						" (ERRORCODE 007)");
			}
			if(!quiet) {
				JOptionPane.showMessageDialog(null, "Die Durchf\u00FChrung der Anfrage war nicht erfolgreich."+
					LINE_SEPARATOR+
					"Falls Sie Fragen haben, setzen Sie sich bitte mit Ihrem Kundenberater in Verbindung."+
					LINE_SEPARATOR +
					"(ERRORCODE 007)",
					"Hinweis", JOptionPane.ERROR_MESSAGE, eosIcon);
			}
		}
	}
	
	/**
	 * Looks for a section named ANLAGEN, ignoring case, and falls back to SENDEN. Each key whose
	 * uppercased, trimmed name matches ANLAGE followed by digits adds its value to the list. With
	 * neither section, the list comes back empty.
	 */
	private static ArrayList<String> getAnlagen(Wini ini) {
		ArrayList<String> anlagenArray = new ArrayList<String>();
		String sectionName = checkSectionName("ANLAGEN", ini);
		if(sectionName == null){
			sectionName = checkSectionName("SENDEN", ini);
		}
		if(sectionName != null){
			Profile.Section section = ini.get(sectionName);
			
			try{
				for(int i = 0; i < section.keySet().toArray().length; i++){
					String temp;
					if(section.keySet().toArray()[i].toString().toUpperCase().trim().matches("^ANLAGE[0-9]+$")){
						// The value is looked up with the original key through a case-insensitive
						// match, and a key that can't be found gives "".
						temp = getFieldFromSection(section.keySet().toArray()[i].toString(), section);
						try {
							if(temp.contains(" [")){
								// Everything from " [" on is dropped. For example, "scan.pdf
								// [Bild]" becomes "scan.pdf".
								temp = temp.split(" \\[")[0];
							}
						} catch (Exception e) {}
						anlagenArray.add(temp);
					}
				}
				LOGGER.info("Anlagen: "+anlagenArray.size());
			}catch(Exception e){
				// Any failure while walking the keys is logged, and the entries collected so far
				// are still returned.
				LOGGER.error("[ERROR][getAnlagen()]:"+e.getMessage());
			}
		}
		
		return anlagenArray;
	}

	/**
	 * Returns the first section name that equals search ignoring case, in its original spelling so
	 * it can be used with ini.get. Returns null when there is no match or the scan fails.
	 */
	private static String checkSectionName(String search, Wini ini) {
		String result = null;
		Object[] sections = ini.keySet().toArray();

		try{
			for(int i = 0; i < sections.length && result == null; i++){
				if(sections[i].toString().equalsIgnoreCase(search)){
					result = sections[i].toString();
				}
			}
		}catch(Exception e){
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns the value of the first key that equals field ignoring case. Returns "" when no key
	 * matches or the lookup fails, so the caller never gets null.
	 */
	private static String getFieldFromSection(String field, Profile.Section section){
		String result = null;
		try{
			for(int j = 0; j < section.keySet().toArray().length && result == null; j++){
				if(field.equalsIgnoreCase(section.keySet().toArray()[j].toString())){
					result = section.get(section.keySet().toArray()[j].toString());
				}
			}
		}catch(Exception e){
			LOGGER.info("[ERROR][getFieldFromSection()]:"+e.getMessage());
			result = "";
		}
		if(result == null){
			result = "";
		}
		return result;
	}
}
