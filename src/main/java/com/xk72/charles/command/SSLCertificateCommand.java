/*
 * Exports the SSL proxying root certificate from the command line. run passes the exit status from
 * execute to System.exit. execute parses the arguments into options and prints the usage with
 * status 1 when they don't fit. Otherwise it exports through the context's SSL manager, returning
 * 1 on any export failure and 0 on success. setContext must be called before run, because the
 * export reads the SSL manager from the context.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ssl.SSLManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * The <code>ssl</code> command: <code>ssl export FORMAT FILE [PASSWORD]</code> writes the SSL
 * proxying root certificate to FILE, then exits.
 */
public final class SSLCertificateCommand implements Command {

	/**
	 * The forms the root certificate is exported in.
	 */
	enum SSLExportType {
		/** The certificate, PEM encoded. */
		PEM,
		/** The certificate, DER encoded. */
		DER,
		/** The certificate alone in a PKCS#12 file with an empty password. */
		P12,
		/** The certificate and its private key in a PKCS#12 file protected by the password given. */
		P12_KEY;

		/**
		 * Option names are the constant names in lower case with underscores turned into hyphens,
		 * so P12_KEY is given as "p12-key".
		 */
		final String getOptionName() {
			return name().toLowerCase(Locale.US).replace('_', '-');
		}

		static SSLExportType forOptionName(final String option) {
			for (final SSLExportType type : values()) {
				// Matching ignores case, so "PEM" and "pem" both select PEM; an unknown name falls
				// through to null.
				if (type.getOptionName().equalsIgnoreCase(option)) {
					return type;
				}
			}
			return null;
		}
	}

	private final String[] args;
	private CharlesContext context;

	public SSLCertificateCommand(final String[] args) {
		this.args = args;
	}

	@Override
	public final void setContext(final CharlesContext context) {
		this.context = context;
	}

	@Override
	public final void run() {
		System.exit(execute());
	}

	/**
	 * Exports as the arguments ask and returns the exit status.
	 */
	final int execute() {
		final SSLExportOptions options = parseOptions(args);
		if (options == null) {
			System.err.println("Usage: ssl export pem|der|p12|p12-key FILE [PASSWORD]");
			System.err.println("  pem, der  the root certificate, PEM or DER encoded");
			System.err.println("  p12       the root certificate in a PKCS#12 file with an empty password");
			System.err.println("  p12-key   the root certificate and its private key in a PKCS#12 file protected by PASSWORD");
			return 1;
		}
		try {
			export(context.getSSLManager(), options);
		} catch (IOException | java.security.GeneralSecurityException | OperatorCreationException e) {
			System.err.println("Failed to export the SSL root certificate: " + e.getMessage());
			return 1;
		}
		System.out.println("Exported the SSL root certificate to " + options.getName());
		return 0;
	}

	private static SSLExportOptions parseOptions(final String[] args) {
		// Arguments are always "export", then the type, then the file, and a fourth only for the
		// password; fewer than three or more than four is a usage error.
		if (args.length < 3 || args.length > 4 || !"export".equals(args[0])) {
			return null;
		}
		final SSLExportType type = SSLExportType.forOptionName(args[1]);
		if (type == null) {
			return null;
		}
		if (type == SSLExportType.P12_KEY) {
			// p12-key needs a non-empty password to protect the private key, so "ssl export
			// p12-key out.p12" with no password gets the usage.
			if (args.length != 4 || args[3].isEmpty()) {
				return null;
			}
			return new SSLExportOptions(args[2], type, args[3]);
		}
		// The other types refuse a fourth argument rather than ignoring it.
		if (args.length != 3) {
			return null;
		}
		return new SSLExportOptions(args[2], type);
	}

	private static void export(final SSLManager sslManager, final SSLExportOptions options) throws IOException, java.security.GeneralSecurityException, OperatorCreationException {
		final File file = new File(options.getName());
		switch (options.getExportType()) {
			case PEM:
				// pem, der and p12 copy files the SSL manager already holds; copy reports a
				// missing file as there being no root certificate.
				copy(sslManager.getPemCertificateFile(), file);
				break;
			case DER:
				copy(sslManager.getCertificateFile(), file);
				break;
			case P12:
				copy(sslManager.getP12CertificateFile(), file);
				break;
			case P12_KEY:
				// A false return from exportPKCS12 is reported with the same message copy uses
				// when there is no root certificate.
				if (!sslManager.exportPKCS12(options.getPassword().toCharArray(), file)) {
					throw new IOException("There is no SSL root certificate");
				}
				break;
			default:
				throw new IllegalStateException("Unsupported export type " + options.getExportType());
		}
	}

	private static void copy(final File certificateFile, final File file) throws IOException {
		if (!certificateFile.exists()) {
			throw new IOException("There is no SSL root certificate");
		}
		// An existing output file is overwritten rather than failing the export.
		Files.copy(certificateFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
