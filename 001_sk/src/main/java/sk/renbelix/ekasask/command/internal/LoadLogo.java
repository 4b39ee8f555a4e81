package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Load logo to cash register.
 * 
 *
 */
public final class LoadLogo extends AbstractCommand {

	/**The logo count*/
	private int logoCount=0;
	/**The data*/
	private byte[] data;
	/**The loaded logos are printed after loading*/
	private boolean print=true;
	
	
	/**
	 * Constructor
	 */
	private LoadLogo(int logoCount, byte[] data){
		// The count is stored as given and is not checked against the data array; zero or a
		// negative value is accepted as it is.
		this.logoCount = logoCount;
		// The caller's array is kept without a copy, so later changes to it show through getData.
		this.data = data;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static LoadLogo getInstance(int logoCount, byte[] data){
		return new LoadLogo(logoCount, data);
	}	

	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param print <code>true</code> to print the loaded logos after loading
	 * @return new instance of object
	 */
	public static LoadLogo getInstance(int logoCount, byte[] data, boolean print){
		LoadLogo loadLogo = new LoadLogo(logoCount, data);
		loadLogo.print = print;
		return loadLogo;
	}

	/**
	 * @return <code>true</code> when the loaded logos are printed after loading
	 */
	public final boolean isPrint() {
		return print;
	}
	
	/**
	 * The data.
	 * @return the data
	 */
	public final byte[] getData() {
		return data;
	}
    /**
     * The logo count
     * @return the logoCount
     */
	public final int getLogoCount() {
		return logoCount;
	}

	/**
	 * Empty override: running it sends no logo data.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
