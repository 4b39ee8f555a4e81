/*
 * Applies a fixed device setup through the PPEKK instance for the request's id, and reports the
 * outcome as an error code in a CfgQuorionBridgeResponse. The request holds no parameters of its
 * own. process opens the PPEKK, builds one Setup from a printer type, a printer baud rate and
 * eight VAT slots, and hands it to PPEKK.process in a single call. A null PPEKK gives code 2, an
 * EKasaException gives code 3 with the eKasa code copied, and success gives code 0.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterBaudrate;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterType;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;

public class CfgQuorionBridgeRequest extends AbstractPacketRequest
{
	public static final byte[] COMMAND = { 0x01, 0x11 };
	
	/* ---------------------------------------------------------------------- */
		
	private CfgQuorionBridgeRequest(long ppekkId)
	{
		super(ppekkId);
				
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static CfgQuorionBridgeRequest getInstance(long ppekkId)
	{
		
		// The constructor is private, so these two getInstance factories are the only way to
		// create this request.
		CfgQuorionBridgeRequest r = new CfgQuorionBridgeRequest(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static CfgQuorionBridgeRequest getInstance(long ppekkId, byte[] data)
	{
		CfgQuorionBridgeRequest r = new CfgQuorionBridgeRequest(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}


	/* ---------------------------------------------------------------------- */
	
	@Override
	public AbstractPacketResponse process()
	{
		CfgQuorionBridgeResponse response = new CfgQuorionBridgeResponse(this.ppekkId);
		
		try 
		{
			PPEKK ppekk = PPEKK.install(this.ppekkId, "AA1", false);
			
			if(ppekk == null)
			{
				// Returning here skips building the setup entirely, so nothing is sent when no
				// PPEKK is obtained.
				response.setErrorCode(2L);
				return response;
			}			
			
			
			//Vytvor setup Quorion modulu			
			Setup setup = Setup.getInstance();
			//1.typ tlaciarne :Gimex
			SetupItemPrinterType itemPrinter = SetupItemPrinterType.getInstance();
			// The printer type is given as a fully qualified driver class name string.
			itemPrinter.setPrinterType("sk.renbelix.ekasask.printer.driver.Gimex");
			setup.addItem(itemPrinter);
			//2.rýchlosť tlačiarne:57600
			SetupItemPrinterBaudrate itemPrintSpeed = SetupItemPrinterBaudrate.getInstance();
			itemPrintSpeed.setBaudrate(57600);
			setup.addItem(itemPrintSpeed);
			
			//3.sadzby DPH
			SetupItemVat vatItem = SetupItemVat.getInstance(VAT_LEVEL.A);
			// Levels A to C get fixed rates of 20, 10 and 0 with types BASED, REDUCED and FREE.
			// Levels D to H are added with a null rate and no type set.
			vatItem.setVat(20);
			vatItem.setVatType(VAT_TYPE.BASED);
			setup.addItem(vatItem);
			
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.B);
			vatItem.setVat(10);
			vatItem.setVatType(VAT_TYPE.REDUCED);
			setup.addItem(vatItem);
				
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.C);
			vatItem.setVat(0);
			vatItem.setVatType(VAT_TYPE.FREE);
			setup.addItem(vatItem);
				
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.D);
			vatItem.setVat(null);
			setup.addItem(vatItem);			
				
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.E);
			vatItem.setVat(null);
			setup.addItem(vatItem);
			
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.F);
			vatItem.setVat(null);
			setup.addItem(vatItem);
			
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.G);
			vatItem.setVat(null);
			setup.addItem(vatItem);			
				
			vatItem = SetupItemVat.getInstance(VAT_LEVEL.H);
			vatItem.setVat(null);
			setup.addItem(vatItem);

			// All items go to the device in one process call. If it throws, code 0 is never set
			// and the catch records code 3 instead.
			ppekk.process(setup);
			response.setErrorCode(0L);
		}
		catch (EKasaException e) 
		{
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());			
		}
		
		return response;
	}

	@Override
	public byte[] getCommand()
	{
		return COMMAND;
	}

}
