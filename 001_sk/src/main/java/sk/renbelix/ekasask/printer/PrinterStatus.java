/*
 * Mutable holder for one printer status reading: cover, online, paper, cutter and drawer state,
 * plus the raw response and an optional error message. The defaults describe a working printer,
 * with online true and every fault flag false. setPrinterResponseError keeps the error flag and
 * its message in step.
 */
package sk.renbelix.ekasask.printer;

public class PrinterStatus
{
   	private boolean printerResponseError=false;
    private String printerResponseErrorMessage=null;
    private boolean coverOpen=false;
    private boolean online=true;
    private boolean endOfPaper=false;
    private boolean autoCutterError=false;
    private boolean paperNearToEnd=false;
    /**
     * Holds the same array reference passed to setRawResponse; getRawResponse returns that
     * reference, not a copy.
     */
    private byte[] rawResponse;
    private int drawerStatus=0;
    
	public boolean isCoverOpen()
	{
		return coverOpen;
	}
	public void setCoverOpen(boolean coverOpen)
	{
		this.coverOpen = coverOpen;
	}
	public boolean isOnline()
	{
		return online;
	}
	public void setOnline(boolean online)
	{
		this.online = online;
	}
	public boolean isEndOfPaper()
	{
		return endOfPaper;
	}
	public void setEndOfPaper(boolean isEndOfPaper)
	{
		this.endOfPaper = isEndOfPaper;
	}
	public boolean isAutoCutterError()
	{
		return autoCutterError;
	}
	public void setAutoCutterError(boolean autoCutterError)
	{
		this.autoCutterError = autoCutterError;
	}
	public boolean isPaperNearToEnd()
	{
		return paperNearToEnd;
	}
	public void setPaperNearToEnd(boolean paperNearToEnd)
	{
		this.paperNearToEnd = paperNearToEnd;
	}
	
	public boolean isPrinterResponseError()
    {
    	return printerResponseError;
    }

    public String getPrinterResponseErrorMessage()
    {
    	return printerResponseErrorMessage;
    }

    /**
     * A null message clears both the flag and the text. Any non-null message, even an empty one,
     * sets the flag, so isPrinterResponseError is true exactly when a message is held.
     */
    public void setPrinterResponseError(String printerResponseErrorMessage)
    {
    	if (printerResponseErrorMessage==null)
    	{
    		this.printerResponseError=false;
    		this.printerResponseErrorMessage=null;
    	}
    	else
    	{
    		this.printerResponseError=true;
    		this.printerResponseErrorMessage=printerResponseErrorMessage;
    	}
    }
	
	public void setDrawerStatus(int drawerStatus)
	{
		this.drawerStatus = drawerStatus;
	}

	public byte[] getRawResponse()
    {
    	return rawResponse;
    }
	
	public void setRawResponse(byte[] rawResponse)
    {
    	this.rawResponse=rawResponse;
    }
    
    /**
     * Reports only the five boolean state flags, one per line, and omits the error message, raw
     * response and drawer status.
     */
    @Override
    public String toString()
    {
    	StringBuilder sb=new StringBuilder();
    	
    	sb.append("CoverOpen: ");
    	sb.append(coverOpen);
    	sb.append("\n");
    	
    	sb.append("online: ");
    	sb.append(online);
    	sb.append("\n");

    	sb.append("endOfPaper: ");
    	sb.append(endOfPaper);
    	sb.append("\n");

    	sb.append("autoCutterErro: ");
    	sb.append(autoCutterError);
    	sb.append("\n");

    	sb.append("paperNearToEnd: ");
    	sb.append(paperNearToEnd);
    	sb.append("\n");
    	
    	return sb.toString();
    }
}
