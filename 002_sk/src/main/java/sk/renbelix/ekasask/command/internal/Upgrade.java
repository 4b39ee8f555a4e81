/*
 * Command that carries an input stream of upgrade data, opened from a file path or supplied by the
 * caller.
 */
package sk.renbelix.ekasask.command.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.for_;

public final class Upgrade extends AbstractCommand {

	private InputStream inputStream;

	private Upgrade(InputStream in) {
		super();
		this.inputStream = in;
	}

	/**
	 * Opens the file at once, so a missing or unreadable file fails here with an IOException,
	 * before any command exists.
	 */
	public static Upgrade getInstance(String filepath)
			throws IOException {

		return new Upgrade(new FileInputStream(filepath));
	}

	/**
	 * Stores the caller's stream as is, without reading it or checking it for null.
	 */
	public static Upgrade getInstance(InputStream in) {
		return new Upgrade(in);
	}

	public final InputStream getInputStream() {
		return this.inputStream;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
