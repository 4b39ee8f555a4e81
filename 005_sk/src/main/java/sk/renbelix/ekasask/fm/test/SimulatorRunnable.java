/*
 * Simulates one cash register. Over a TCP connection to local port 30000 it configures device
 * deviceNumber (charset, printer connection and type, authentication key, subject data and three
 * VAT rates), begins a selling day and then issues receipts in a loop. Simulator creates one
 * instance per config line and runs each on its own thread, so instances differ only in device
 * number and printer settings. Any exception ends the loop, prints diagnostics and closes the
 * port.
 */
package sk.renbelix.ekasask.fm.test;

import java.util.Random;

import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;

public class SimulatorRunnable implements Runnable {
	private String chduString;
	/**
	 * Set after each call returns, so on failure it names the last step that completed, not the
	 * one that threw. It stays "paragon" for the whole receipt loop.
	 */
	private String errorStage;
	int printerType;
	int printerBaud;
	int deviceNumber;
	boolean run = true;

	public SimulatorRunnable(int deviceNumber, String pChduString, int printerType, int printerBaud) {
		super();
		this.deviceNumber = deviceNumber;
		this.chduString = pChduString;
		this.printerType = printerType;
		this.printerBaud = printerBaud;
	}

	@Override
	public void run() {
		TcpDriverSwHandshake driver = new TcpDriverSwHandshake("127.0.0.1", 30000);
		LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(driver);
		try {
			fmInterface.openPort();
			errorStage = "openPort";
			fmInterface.setCharset(Charset.CP1250);
			errorStage = "setCharSet";
			fmInterface.setPCHDU(deviceNumber, "0", chduString);
			errorStage = "setPCHDU";
			fmInterface.setPrinterType(deviceNumber, "Pegas006", printerType, printerBaud);
			errorStage = "setPrinterType";
			// The key and subject files are read from a folder named after the device number, so
			// device 3 uses files under "3/".
			fmInterface.setAutKey(deviceNumber, "CHANGE_ME", deviceNumber + "/88812345678900001_platny_v2.0_20190131.xml");
			errorStage = "setAutKey";
			fmInterface.setSubjectIDData(deviceNumber, deviceNumber + "/Identifikacne_udaje_standardna_platitel_DPH_v2.0_20190117.xml");
			errorStage = "setSubjectIDData";
			fmInterface.setVAT(deviceNumber, "Pegas006","A","20","1");
			errorStage = "setVAT - A";
			fmInterface.setVAT(deviceNumber, "Pegas006", "B","10","2");
			errorStage = "setVAT - B";
			fmInterface.setVAT(deviceNumber, "Pegas006", "C","0","3");
			errorStage = "setVAT - C";
			fmInterface.sellingDayBegin(deviceNumber, "1");
			errorStage = "sellingDayBegin";
			errorStage = "paragon";
			while (run) {	
				fmInterface.paragonBegin(deviceNumber, "0", "0", "0", "0", "0", "0");
				Random rand = new Random();
				// Each receipt gets between 4 and 13 identical sale lines, since nextInt(10)
				// yields 0 to 9.
				int n = rand.nextInt(10)+4;
				for (int i = 0;i<n;i++) {
					fmInterface.itemSale(deviceNumber, "1", "Chlieb", "5.00", "A", "2.000", "2.50", "ks");
				}
				fmInterface.payment(deviceNumber, "6", "16", "0", "0", "0", "Hotovosť");
				fmInterface.printAnnouncement(deviceNumber, "7", "Janko Marienka");
				fmInterface.printAnnouncement(deviceNumber, "8", "Bratislava");
				fmInterface.paragonEnd(deviceNumber, "9", "0");
			}	
		} catch (Pegas06FMException e) {
			System.out.println(errorStage);
			System.out.println("Chyba protokolu PegasFM06: " + e.getErrorCode() + "|DeviceNumber: " + deviceNumber );
			try {
				System.out.println(fmInterface.getVariable(1, "B51"));				
			} catch (Pegas06FMException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {

			// Other exceptions print no stage or error code, only the same variable read.
			try {
				System.out.println(fmInterface.getVariable(1, "B51"));
			} catch (Pegas06FMException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				fmInterface.closePort();
				errorStage = "closePort";
			} catch (Pegas06FMException e) {
				e.printStackTrace();
			}
		}
	}
}
