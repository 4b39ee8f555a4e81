package sk.renbelix.ekasask.command.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Upgrade cash register.
 * 
 *
 */
public final class Upgrade extends AbstractCommand {

	private InputStream inputStream;
	/**
	 * Constructor
	 */
	private Upgrade(InputStream in){
		// The stream is held open. Nothing in this class closes it, so whoever reads or discards
		// it must close it.
		inputStream = in;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param filepath path to file with upgrade.
	 * @return new instance of object
	 * @throws IOException if the file cannot be opened
	 */
	public static Upgrade getInstance(String filepath) throws IOException{
		// Opens the file here, so a missing file fails at creation with the IOException. The
		// opened stream is never closed by this class.
		return new Upgrade(new FileInputStream(filepath));
	}	
	
	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param in stream with upgrade.
	 * @return new instance of object
	 */
	public static Upgrade getInstance(InputStream in){
		return new Upgrade(in);
	}	

	/**
	 * @return the inputStream
	 */
	public final InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Empty override: running it does not read the stream.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
