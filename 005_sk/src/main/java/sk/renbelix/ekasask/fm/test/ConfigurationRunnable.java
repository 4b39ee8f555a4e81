/*
 * Background task that pushes an InitConfiguration to a fiscal device over an opened port. In
 * order, it sets the connection, authorisation key, subject identity, printer type, VAT-payer
 * flag, VAT rates and graphic logos, then closes the port. It reports CONFIG_FM success or failure
 * to the listener. Most steps run only when their config fields are non-null; any exception stops
 * the sequence and is reported as failure.
 */
package sk.renbelix.ekasask.fm.test;

import java.io.File;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.data.InitConfiguration;
import sk.renbelix.ekasask.fm.exception.FmException;
import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;

public class ConfigurationRunnable implements Runnable
{
    LowLevelFMInterfaceNoControl fmInterface;
    GUIThreadListener listener;
    InitConfiguration config;
    /**
     * One logger is shared by all instances and writes the progress lines for each configuration
     * step.
     */
    private static final Logger logger = LoggerManager.getLogger(ConfigurationRunnable.class.getName());

    public ConfigurationRunnable(LowLevelFMInterfaceNoControl interfaceFm,  InitConfiguration config, GUIThreadListener listener)
    {
        this.fmInterface=interfaceFm;
        this.fmInterface.setCharset(Charset.CP1250);
        this.listener=listener;
        this.config=config;
    }

    @Override
    public void run()
    {
    	try
    	{
    		// Without a device id, nothing is sent: code 96 is thrown before the port opens and
    		// lands in the catch below.
    		if (config.deviceId==null)
    		{
    			throw new FmException((byte) 96);
    		}
    		fmInterface.openPort();

    		// The null checks only choose whether a command is sent. The log line after each step
    		// runs either way, so "SET" appears even when the step was skipped.
    		if ((config.deviceId != null) && (config.portType != null) && (config.port != null))
    			fmInterface.setPCHDU(config.deviceId, config.portType, config.port);
    		logger.info("[FILE_CONFIG]: setPCHDU: SET");
    		
    		if ((config.deviceId != null) && (config.autPassword != null) && (config.autPath != null))
    			fmInterface.setAutKey(config.deviceId, config.autPassword, config.autPath);
    		logger.info("[FILE_CONFIG]: AUTH DATA: SET");
    		
    		if ((config.deviceId != null) && (config.ident != null))
    			fmInterface.setSubjectIDData(config.deviceId, config.ident);
    		logger.info("[FILE_CONFIG]: IDENT DATA: SET");
    		
    		if ((config.deviceId!=null) && (config.printerType!=null) && (config.printerSpeed!=null))
    			fmInterface.setPrinterType(config.deviceId, "Pegas006", ""+config.printerType, ""+config.printerSpeed);
    		logger.info("[FILE_CONFIG]: PRINTER TYPE: SET");
    		
    		if (config.vatPayer != null)
    		{
    			if(config.deviceId!=null)
	    			fmInterface.setParameter(config.deviceId, "Pegas006", "0", config.vatPayer?"0":"1");
   			logger.info("[FILE_CONFIG]: VAT PAYER: SET");
    		}
   					
    		// without a date only the current rates are set, otherwise the future ones too
    		if ((config.vatDate == null)||(config.vatDate.isEmpty())) {
    			// Every rate is turned to text with toString, so any null rate field throws
    			// NullPointerException and the whole configuration is reported as failed.
    			fmInterface.setAllVats(config.deviceId, "Pegas006",
    								   config.vatA.toString(), config.vatAF.toString(), 
    								   config.vatB.toString(), config.vatBF.toString(), 
    								   config.vatC.toString(), config.vatCF.toString(),
    								   config.vatD.toString(), config.vatDF.toString(), 
    								   config.vatE.toString(), config.vatEF.toString(),
    								   config.vatF.toString(), config.vatFF.toString(), 
    								   config.vatG.toString(), config.vatGF.toString(), 
    								   config.vatH.toString(), config.vatHF.toString(), "");
    			logger.info("[FILE_CONFIG]: ACTUAL VATS: SET");
    		}
    		else {
    			// With a date, the current rates are sent first with an empty date, and then the
    			// second set is sent with vatDate.
    			fmInterface.setAllVats(config.deviceId, "Pegas006",
    								   config.vatA.toString(), config.vatAF.toString(), 
    								   config.vatB.toString(), config.vatBF.toString(), 
    								   config.vatC.toString(), config.vatCF.toString(),
    								   config.vatD.toString(), config.vatDF.toString(), 
    								   config.vatE.toString(), config.vatEF.toString(),
    								   config.vatF.toString(), config.vatFF.toString(), 
    								   config.vatG.toString(), config.vatGF.toString(), 
    								   config.vatH.toString(), config.vatHF.toString(), "");
    			logger.info("[FILE_CONFIG]: ACTUAL VATS: SET");
    			
    			fmInterface.setAllVats(config.deviceId, "Pegas006",
    					               config.vatAD.toString(), config.vatAFD.toString(), 
    					               config.vatBD.toString(), config.vatBFD.toString(), 
    					               config.vatCD.toString(), config.vatCFD.toString(),
    					               config.vatDD.toString(), config.vatDFD.toString(), 
    					               config.vatED.toString(), config.vatEFD.toString(),
    					               config.vatFD.toString(), config.vatFFD.toString(), 
    					               config.vatGD.toString(), config.vatGFD.toString(), 
    					               config.vatHD.toString(), config.vatHFD.toString(), config.vatDate);
    			logger.info("[FILE_CONFIG]: FUTURE VATS: SET");
    		}
    		// config.logo must be non-null here, because isEmpty is called on it directly.
    		if (!config.logo.isEmpty())
    		{
    			int index=0;
    			for (String logPath : config.logo)
    			{
    				// Pre-increment numbers the headers from 1, so after the loop index equals the
    				// logo count; two paths become headers 1 and 2, and loadGHNV receives 2.
    				fmInterface.prepareGraphicHeader(++index, Function.getBytesFromFile(new File(logPath)), false);
    			}

    			fmInterface.loadGHNV(config.deviceId, index, 0, 0, 0, 0, 0, 0, true);
    		}
			logger.info("[FILE_CONFIG]: LOGOS: SET");
    		// The port is closed before the listener is told, so the listener never sees success
    		// while the port is still open.
    		fmInterface.closePort();
    		listener.processFinished(GUIThreadListener.CONFIG_FM, true);
    	}
    	catch(Exception e)
    	{
    		// Any exception from any step ends the sequence here, and CONFIG_FM is reported as
    		// false.
    		logger.error(e.getMessage(), e);
    		listener.processFinished(GUIThreadListener.CONFIG_FM, false);
    	}
    }
}
