package sk.renbelix.ekasask.printer;

/**
 * Printer status
 */
public class PrinterStatus {

	/**
	 * Defaults describe a healthy printer: online, no errors, cover closed and paper present,
	 * until a setter reports otherwise.
	 */
	private boolean printerResponseError = false;
	private String printerResponseErrorMessage = null;
	private boolean coverOpen = false;
	private boolean online = true;
	private boolean endOfPaper = false;
	private boolean autoCutterError = false;
	private boolean paperNearToEnd = false;
	
	/**
	 * Is cover of printer open? 
	 * @return cover open? 
	 */
	public boolean isCoverOpen() {
		return coverOpen;
	}
	
	
	/**
	 * Set cover open 
	 * @param coverOpen cover open
	 */
	public void setCoverOpen(boolean coverOpen) {
		this.coverOpen = coverOpen;
	}
	
	
	/**
	 * Is printer in online? 
	 * @return online?
	 */
	public boolean isOnline() {
		return online;
	}

	
	/**
	 * Set printer online
	 * @param online online
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}
	
	
	/**
	 * End of paper? 
	 * @return end of paper? 
	 */
	public boolean isEndOfPaper() {
		return endOfPaper;
	}

	
	/**
	 * Set end of paper
	 * @param endOfPaper end of paper
	 */
	public void setEndOfPaper(boolean endOfPaper) {
		this.endOfPaper = endOfPaper;
	}

	
	/**
	 * Auto cutter error
	 * @return auto cutter error?
	 */
	public boolean isAutoCutterError() {
		return autoCutterError;
	}
	
	
	/**
	 * Set auto cutter error
	 * @param autoCutterError auto cutter error
	 */
	public void setAutoCutterError(boolean autoCutterError) {
		this.autoCutterError = autoCutterError;
	}
	
	
	/**
	 * Paper near to end.
	 * @return paper near to end?
	 */
	public boolean isPaperNearToEnd() {
		return paperNearToEnd;
	}

	
	/**
	 * Set paper near to end.
	 * @param paperNearToEnd paper near to end
	 */
	public void setPaperNearToEnd(boolean paperNearToEnd) {
		this.paperNearToEnd = paperNearToEnd;
	}

	/**
	 * Is error in printer response?
	 * @return is error?
	 */
	public boolean isPrinterResponseError() {
		return printerResponseError;
	}

	/**
	 * Returns null whenever no response error is set.
	 */
	public String getPrinterResponseErrorMessage() {
		return printerResponseErrorMessage;
	}
	
	/**
	 * Set printer response error
	 * @param errMsg error message
	 */
	public void setPrinterResponseError(String errMsg) {
		// A null message clears the error flag and the message together, so the flag is true
		// exactly when a message is stored.
		if (errMsg == null) {
			this.printerResponseError = false;
			this.printerResponseErrorMessage = null;
		} else {
			// Any non-null message sets the flag, including an empty string.
			this.printerResponseError = true;
			this.printerResponseErrorMessage = errMsg;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Only the five hardware flags are listed; the response error flag and its message are not
		// part of this text.
		sb.append("CoverOpen: ").append(coverOpen).append("\n");
		sb.append("online: ").append(online).append("\n");
		sb.append("endOfPaper: ").append(endOfPaper).append("\n");
		sb.append("autoCutterErro: ").append(autoCutterError).append("\n");
		sb.append("paperNearToEnd: ").append(paperNearToEnd).append("\n");
		
		return sb.toString();
	}
}
