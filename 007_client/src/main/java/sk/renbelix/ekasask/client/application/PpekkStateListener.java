package sk.renbelix.ekasask.client.application;

/**
 * Receives changes of PPEKK info and CHDU state, and alerts raised by the CHDU.
 */
public interface PpekkStateListener {

	/**
	 * PPEKK info has been changed.
	 */
	void ppekkInfoChanged();
	
	/**
	 * CHDU state has been changed.
	 * 
	 * @param name
	 *            Chdu state name
	 * @param isErrorContinue
	 * @param isComunicating
	 * @param message
	 */
	void chduStateChanged(String name, boolean isErrorContinue, boolean isComunicating,
			String message);
	
	/**
	 * There was an error or warning from Chdu
	 * @param title title of alert
	 * @param description description of alert
	 * @param code code of alert
	 */
	void chduAlert(String title,String description,String code);

}
