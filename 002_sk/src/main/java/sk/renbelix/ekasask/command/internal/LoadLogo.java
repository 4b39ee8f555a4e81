/*
 * Command that carries logo image bytes and a logo count. The array is stored and returned by
 * reference, so any changes the caller makes to it after getInstance can be seen through getData.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.for_;

public final class LoadLogo extends AbstractCommand {

	private int logoCount = 0;

	private byte[] data;

	private LoadLogo(int logoCount, byte[] data) {
		super();
		this.logoCount = logoCount;
		this.data = data;
	}

	public static LoadLogo getInstance(int logoCount, byte[] data) {
		return new LoadLogo(logoCount, data);
	}

	public final byte[] getData() {
		return this.data;
	}

	public final int getLogoCount() {
		return this.logoCount;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
