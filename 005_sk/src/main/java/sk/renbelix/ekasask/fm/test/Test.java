/*
 * Runs setup for a single device. It installs the daemon as superserver on port 30000, connects to
 * it, configures device 1 with a COM port, printer type, authentication key, subject data and VAT
 * rate A, then closes the port. The key and subject steps have their own catch, so a failure there
 * is only printed and the VAT step still runs. The finally block uninstalls the daemon and exits
 * the JVM whether setup succeeded or not.
 */
package sk.renbelix.ekasask.fm.test;

import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.config.Config;

public class Test {

	public static void main(String[] args) {
		Config config = new Config();
		config.setSuperserver(30000);
		TcpDriverSwHandshake driver = new TcpDriverSwHandshake("127.0.0.1", 30000);
		LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(driver);
		try {
			// The driver targets the same port 30000 that config passes to the daemon, so install
			// comes before openPort.
			Daemon.getInstance().install(config);

			fmInterface.openPort();
			fmInterface.setCharset(Charset.CP1250);
			fmInterface.setPCHDU(1, "0", "COM7:115200");
			fmInterface.setPrinterType(1, "Pegas006", 33, 1);
			try {
				fmInterface.setAutKey(1, "CHANGE_ME", "D:/Workspace/Eclipse/AcmeSoft/java.eKasaSK/88812345678900001_platny_v2.0_20190131.xml");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				fmInterface.setSubjectIDData(1, "D:/Workspace/Eclipse/AcmeSoft/java.eKasaSK/Identifikacne_udaje_standardna_platitel_DPH_v2.0_20190117.xml");
			} catch (Exception e) {
				e.printStackTrace();
			}
			fmInterface.setVAT(1, "Pegas006","A","20","1");
			fmInterface.closePort();
		} catch (Pegas06FMException e) {
			System.out.println("Chyba protokolu PegasFM06: " + e.getErrorCode());
			try {
				System.out.println(fmInterface.getVariable(1, "B51"));
			} catch (Pegas06FMException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			Daemon.logger.error("", e);
			try {
				System.out.println(fmInterface.getVariable(1, "B51"));
			} catch (Pegas06FMException e1) {
				e1.printStackTrace();
			}
		} finally {
			Daemon.getInstance().uninstall();
			System.exit(0);
		}
	}

}
