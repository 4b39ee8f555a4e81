package sk.renbelix.eKasaSK.lib;

import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;

/**
 * Times two reads of the same variable over TCP to a local endpoint on port 30000.
 */
public class Test {

	public static void main(String[] args) {
		try{
			TcpDriverSwHandshake sd = new TcpDriverSwHandshake("127.0.0.1", 30000);
			LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(sd);
			fmInterface.openPort();
			// The charset is set after the port is opened and before any variable is read.
			fmInterface.setCharset(Charset.CP1250);
			
				long t1 = System.currentTimeMillis();
				System.out.println(t1);
				System.out.println(fmInterface.getVariable(1, "F11"));
				long t2 = System.currentTimeMillis();
				System.out.println(t2+"    "+ (t2 - t1));
				t1 = System.currentTimeMillis();
				System.out.println(t1);
				System.out.println(fmInterface.getVariable(1, "F11"));
				t2 = System.currentTimeMillis();
				System.out.println(t2+"    "+ (t2 - t1));

			fmInterface.closePort();
		}catch(Exception e){
			// Prints the failure time so it can be compared with the timestamps printed before
			// each read.
			System.out.println(System.currentTimeMillis());
			e.printStackTrace();
		}

	}

}
