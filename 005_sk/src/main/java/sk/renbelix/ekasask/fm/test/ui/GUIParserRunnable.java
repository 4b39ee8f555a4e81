/*
 * Executes one command file against fiscal device 1 and writes a status report next to it. run
 * reads every line of the file from the configured folder, opens or reuses a TCP connection to the
 * local superserver port and sets charset CP1250. It then passes the lines to processCommands,
 * which maps each name through Commands.fromString to one LowLevelFMInterfaceNoControl call and
 * collects a status line per command. The report goes to the file name plus ".result" in the same
 * folder, and the listener is told whether processing completed.
 */
package sk.renbelix.ekasask.fm.test.ui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.fm.config.Config;
import sk.renbelix.ekasask.fm.enums.Commands;
import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;

public class GUIParserRunnable implements Runnable {
	private File file;
	private Config config;
	/**
	 * Created lazily in run and reused by processCommands; it is opened and closed around each
	 * file.
	 */
	private LowLevelFMInterfaceNoControl fmInterface;
	private GUIThreadListener listener;

	public GUIParserRunnable(Config config, File file, GUIThreadListener listener) {
		// Keeps its own clone of config; the path and the superserver port are read from that
		// copy.
		this.config = config.clone();
		this.file = file;
		this.listener = listener;
	}

	/**
	 * Each input line becomes a report line "code/line": 0 for success, the device error code for
	 * a Pegas06FMException, 32 for missing parameters or a bad number, 52 for an unknown name, and
	 * -9999 for known commands after the first failure. A final "00/" or "99/" marks overall
	 * success or failure. For example, the lines "sellingDayBegin:1", "foo" and "subTotal:1;2;3"
	 * yield "0/sellingDayBegin:1", "52/foo", "-9999/subTotal:1;2;3" and "99/". Returns false only
	 * when an exception escapes the loop or the write.
	 */
	private synchronized boolean processCommands(ArrayList<String> commands, String fileName) {
		StringBuilder resultInfo = new StringBuilder();
		try {

			String command, data;
			String[] parsedCommands, params;
			Commands eCommand;
			boolean error = false;
			for (String cmd : commands) {
				command = cmd;
				data = null;
				// The limit of 2 keeps later colons in the parameters, so "setPCHDU:0;COM7:115200"
				// splits into "setPCHDU" and "0;COM7:115200".
				parsedCommands = command.split(":", 2);
				eCommand = Commands.fromString(parsedCommands[0]);
				if (eCommand != null) {
					if (!error) {
						// A known name with no colon gets an empty parameter list.
						params = parsedCommands.length > 1 ? parsedCommands[1].split(";") : new String[0];
						// String.split drops trailing empty fields, so "printAnnouncement:7;"
						// gives one parameter and fails with 32 at params[1].
						try {
							switch (eCommand) {
							case sellingDayBegin:
								fmInterface.sellingDayBegin(1, params[0]);
								break;
							case printReport:
								fmInterface.printReport(1, params[0], params[1]);
								break;
							case paragonBegin:
								// With six parameters, null is sent as the seventh. Fewer than six
								// fail with 32, and any beyond the seventh are ignored.
								if (params.length == 6) {
									fmInterface.paragonBegin(1, params[0], params[1], params[2], params[3], params[4], params[5], null);
								} else {
									fmInterface.paragonBegin(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
								}
								break;
							case paragonEnd:
								fmInterface.paragonEnd(1, params[0], params[1]);
								break;
							case itemSale:
								fmInterface.itemSale(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
								break;
							case itemVoid:
								fmInterface.itemVoid(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
								break;
							case itemReturn:
								fmInterface.itemReturn(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
								break;
							case itemNegative:
								fmInterface.itemNegative(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
								break;
							case depositeInDrawer:
								fmInterface.depositeInDrawer(1, params[0], params[1], params[2], params[3], params[4]);
								break;
							case destroyParagon:
								fmInterface.destroyParagon(1, params[0], params[1]);
								break;
							case freeId:
								fmInterface.freeID(1, params[0], params[1]);
								break;
							case getVariable:
								data = fmInterface.getVariable(1, params[0]);
								break;
							case itemDiscount:
								fmInterface.itemDiscount(1, params[0], params[1], params[2], params[3], params[4]);
								break;
							case itemDiscount2:
								fmInterface.itemDiscount2(1, params[0], params[1], params[2], params[3], params[4], params[5]);
								break;
							case payment:
								fmInterface.payment(1, params[0], params[1], params[2], params[3], params[4], params[5]);
								break;
							case payment2:
								fmInterface.payment2(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
								break;
							case printAnnouncement:
								fmInterface.printAnnouncement(1, params[0], params[1]);
								break;
							case printAnnouncementNF:
								fmInterface.printAnnouncementNF(1, params[0], params[1]);
								break;
							case printBC:
								fmInterface.printBC(1, params[0], params[1]);
								break;
							case printIssuedParagon:
								fmInterface.printIssuedParagon(1, params[0], params[1]);
								break;
							case printQRCode:
								fmInterface.printQrCode(1, params[0]);
								break;
							case setBCParm:
								fmInterface.setBCparm(1, params[0], params[1], params[2], params[3]);
								break;
							case setClientID:
								fmInterface.setClientID(1, params[0], params[1]);
								break;
							case setHeader:
								fmInterface.setHeader(1, params[0], params[1], params[2]);
								break;
							case setLocation:
								// The first parameter selects how many values follow: 0 takes two,
								// 1 takes five and 2 takes one. Any other number is reported as
								// "96/".
								switch (Integer.parseInt(params[0])) {
								case 0:
									fmInterface.setLocation(1, params[0], new String[] { params[1], params[2] });
									break;
								case 1:
									fmInterface.setLocation(1, params[0], new String[] { params[1], params[2], params[3], params[4], params[5] });
									break;
								case 2:
									fmInterface.setLocation(1, params[0], new String[] { params[1] });
									break;
								default:
									throw new Pegas06FMException(96);
								}
								break;
							case setPostline:
								fmInterface.setPostline(1, params[0]);
								break;
							case setPreline:
								fmInterface.setPreline(1, params[0]);
								break;
							case setQRParm:
								fmInterface.setQrParm(1, params[0], params[1], params[2], params[3], params[4]);
								break;
							case subTotal:
								fmInterface.subTotal(1, params[0], params[1], params[2]);
								break;
							case subTotalDiscount:
								fmInterface.subTotalDiscount(1, params[0], params[1], params[2], params[3], params[4]);
								break;
							case subTotalDiscount2:
								fmInterface.subTotalDiscount2(1, params[0], params[1], params[2], params[3], params[4], params[5]);
								break;
							case odpocitanaZaloha:
								fmInterface.odpocitanaZaloha(1, params[0], params[1], params[2], params[3]);
								break;
							case popis0DPH:
								fmInterface.popis0DPH(1, Integer.parseInt(params[0]));
								break;
							case printUnsentSFSPackets:
								fmInterface.printUnsentSFSpackets(1);
								break;
							case sendUnsentSFSPackets:
								fmInterface.sendUnsentSFSpackets(1);
								break;
							case setAdditionalFooter:
								fmInterface.setAdditionalFooter(1, params[0]);
								break;
							case setAdditionalHeader:
								fmInterface.setAdditionalHeader(1, params[0]);
								break;
							case setAutKey:
								fmInterface.setAutKey(1, params[0], params[1]);
								break;
							case setSubjectIDData:
								fmInterface.setSubjectIDData(1, params[0]);
								break;
							case setEmail:
								fmInterface.setEmail(1, params[0]);
								break;
							case setInvoiceNumber:
								fmInterface.setInvoiceNumber(1, params[0]);
								break;
							case setParameter:
								fmInterface.setParameter(1, params[0], params[1], params[2]);
								break;
							case setPParameter:
								fmInterface.setPParameter(1, params[0], params[1], params[2]);
								break;
							case setPCHDU:
								fmInterface.setPCHDU(1, params[0], params[1]);
								break;
							case setPrinterType:
								fmInterface.setPrinterType(1, params[0], params[1], params[2]);
								break;
							case setPRNBd:
								fmInterface.setPRNBd(1, params[0]);
								break;
							case setSellerID:
								fmInterface.setSellerID(1, params[0], Integer.parseInt(params[0]));
								break;
							case setSMTP:
								fmInterface.setSMTP(1, Integer.parseInt(params[0]), params[1], Integer.parseInt(params[2]), params[3]);
								break;
							case setTransactionID:
								fmInterface.setTransactionID(1, params[0]);
								break;
							case setVAT48:
								fmInterface.setV48(1, params[0], params[1]);
								break;
							case setVAT:
								fmInterface.setVAT(1, params[0], params[1], params[2], params[3]);
								break;
							case getParagonIDs:
								data = fmInterface.getParagonIDs(1, params[0], params[1]);
								break;
							case vymenaPoukazu:
								fmInterface.vymenaPoukazu(1, params[0], params[1], params[2], params[3], params[4]);
								break;
							case opravaDokladu:
								fmInterface.opravaDokladu(1, params[0]);
								break;
							case resetState:
								// resetState forwards the whole parameter array unchanged to
								// executionCommand with code -3.
								fmInterface.executionCommand(1, -3, params);
								break;
							case repeatParagon:
								fmInterface.repeatParagon(1);
								break;
							case setDispF:
								if (params.length == 3) {
									// A three-parameter line supplies an empty fourth value.
									fmInterface.setDispF(1, params[0], params[1], params[2], "");
								} else {
									fmInterface.setDispF(1, params[0], params[1], params[2], params[3]);
								}
								break;
							case clearDisplay:
								fmInterface.clearDisplay(1, params[0], "");
								break;
							case printDisplay:
								fmInterface.printDisplay(1, params[0], params[1], params[2]);
								break;
							}
							// Only getVariable and getParagonIDs set data; its value follows on
							// its own line, prefixed with ">".
							resultInfo.append("0/").append(command).append("\r\n");
							if (data != null) {
								resultInfo.append(">").append(data).append("\r\n");
							}
						} catch (Pegas06FMException e) {
							error = true;
							resultInfo.append(e.getErrorCode()).append("/").append(command).append("\r\n");
						} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
							// Too few parameters and non-numeric integer fields both map to code
							// 32 and stop further execution, just like a device error.
							error = true;
							resultInfo.append(32).append("/").append(command).append("\r\n");
						}
					} else {
						// after the first failure the remaining commands are only listed as skipped
						resultInfo.append("-9999/").append(command).append("\r\n");
					}
				} else {
					// Unknown names are checked before the error flag, so they report 52 even
					// after an earlier failure instead of -9999.
					error = true;
					resultInfo.append(52).append("/").append(command).append("\r\n");
				}
			}

			if (error) {
				resultInfo.append("99/");
			} else {
				resultInfo.append("00/");
			}

			// The report is written with the platform default charset into the configured folder,
			// replacing any earlier result for the same file name.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(config.getPath() + "/" + fileName + ".result")));
			writer.write(resultInfo.toString());
			writer.close();
			return true;
		} catch (Exception pe) {
			try {
				// An unexpected exception closes the port before the partial report is saved.
				fmInterface.closePort();
			} catch (Pegas06FMException e) {
				e.printStackTrace();
			}
			// The result so far is written with "99/" and the run is reported as failed.
			resultInfo.append("99/");
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(config.getPath() + "/" + fileName + ".result")));
				writer.write(resultInfo.toString());
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This false reaches run, which passes it on to the listener.
			return false;
		}
	}

	@Override
	public void run() {
		try {
			ArrayList<String> rows = new ArrayList<>();
			String line;
			// The file is opened by name inside config's folder, not through the File's own path,
			// and is decoded with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(config.getPath() + "/" + file.getName())));
			while ((line = br.readLine()) != null) {
				rows.add(line);
			}
			br.close();

			// The interface is built once per instance and reused if run is called again.
			if (this.fmInterface == null) {
				this.fmInterface = new LowLevelFMInterfaceNoControl(new TcpDriverSwHandshake("127.0.0.1", this.config.getSuperserverPort()));
			}
			// openPort is skipped when the port is already initialized, for example when an
			// earlier run threw before reaching closePort.
			if (!this.fmInterface.isPortInitialized()) {
				this.fmInterface.openPort();
			}
			this.fmInterface.setCharset(Charset.CP1250);
			boolean processed = processCommands(rows, file.getName());
			this.fmInterface.closePort();

			// Only a run that gets this far notifies the listener, with false when processCommands
			// failed; every caught exception ends without calling it.
			this.listener.processFinished(0, processed);
		} catch (UnsupportedEncodingException e) {
			// A failure while reading the file, connecting or closing is only printed.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Pegas06FMException e) {
			e.printStackTrace();
		}
	}
}
