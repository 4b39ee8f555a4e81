/*
 * Shows a text on a customer display and chooses the protocol from the fiscal memory's display
 * type. Type 2 sends framed byte packets whose text is remapped by shiftTextElcom and split into
 * 15-character lines. Type 3 wraps CP852 text in escape sequences sent through SetPrinterEsc, type
 * 4 builds a PosNet display packet when the printer type is 0x52, and any other value sends plain
 * CP852 bytes through Display. An esc parameter of "INIT_ELCOM" runs initELCOM first. Nothing is
 * stored in the paragon, and printing errors are kept in the fiscal memory and return -3.
 */
package sk.renbelix.ekasask.fm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.DisplayData;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.driver.PosNet;
import sk.renbelix.ekasask.printer.utility.Utils;

public class PrintDisplay extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(PrintDisplay.class.getName());
	/**
	 * 0 selects the internal display and 1..9 the external one in every Display call.
	 */
	private int displayType;
	private String text;
	/**
	 * Only compared with "INIT_ELCOM"; any other value skips the initialisation.
	 */
	private String esc;

	public PrintDisplay(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	// maps bytes to the ELCOM display character set
	private byte[] shiftTextElcom(byte[] text){
		// Rewrites the array in place and returns the same array. Bytes listed below get fixed
		// values; any other byte is shifted down by 0x80 with byte wrap-around, e.g. 0x41 becomes
		// 0xC1 and 0xC1 becomes 0x41.
		for (int i = 0; i < text.length; i++) {
			switch (text[i]){
				case (byte)0x9a:	text[i] = (byte)0x2e;break;
				case (byte)0x9d:	text[i] = (byte)0x2c;break;
				case (byte)0x9e:	text[i] = (byte)0x2f;break;
				case (byte)0xbe:	text[i] = (byte)0x52;break;
				case (byte)0xc9:
				case (byte)0xe9:	text[i] = (byte)0x85;break;
				case (byte)0xe1:	text[i] = (byte)0x2d;break;
				case (byte)0xe8:	text[i] = (byte)0x34;break;
				case (byte)0xed:	text[i] = (byte)0x29;break;
				case (byte)0xef:	text[i] = (byte)0x35;break;
				case (byte)0xf2:	text[i] = (byte)0x38;break;
				case (byte)0xf3:	text[i] = (byte)0x19;break;
				case (byte)0xf4:	text[i] = (byte)0x2b;break;
				case (byte)0xfa:	text[i] = (byte)0x28;break;
				case (byte)0xfd:	text[i] = (byte)0x2a;break;

				default:
					text[i] = (byte) (text[i] - 0x80);
					break;
			}
		}
		return text;
	}

	private void initELCOM(DisplayData data, PPEKK ppekk) throws EKasaException {
		// Sends five fixed packets one after another, each through a fresh Display instance,
		// refilling the one DisplayData object with setData before each send. An EKasaException
		// from any send stops the sequence and reaches the handler in doCommand.
		Display display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
		data.setData(new byte[]{0x55, 0x18, 0x4d});
		display.addDisplayData(data);
		ppekk.process(display);

		display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
		data.setData(new byte[]{(byte)0x55, 0x21, 0x76,
				0x0d, 0x0f, 0x00, 0x34,
				0x08, 0x06, 0x35,
				0x02, 0x04, 0x08,
				0x10, 0x40, (byte)0xc0,
				(byte)0x80, 0x34, 0x25});
		display.addDisplayData(data);
		ppekk.process(display);

		display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
		data.setData(new byte[]{(byte)0x55, 0x21, 0x76,
				//vzhladove parametre
				0x02,
				0x00, 0x00,
				0x0c, 0x0c
		});
		display.addDisplayData(data);
		ppekk.process(display);

		display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
		data.setData(new byte[]{(byte)0x55, 0x21, 0x76, 0x04, 0x06,0x00,0x35,(byte)0x9e,0x34,(byte)0x9f});
		display.addDisplayData(data);
		ppekk.process(display);

		display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
		data.setData(new byte[]{0x55, 0x19, 0x4c});
		display.addDisplayData(data);
		ppekk.process(display);
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) return -3;
		try {
			if(!fm.isDbOk()) return -2;

			byte status = parseParams();
			if (status != 0) return status;

			try {
				DisplayData data = new DisplayData();

				if(esc.equals("INIT_ELCOM")) {
					initELCOM(data, ppekk);
				}

				// The protocol is chosen by fm.getDisplayType(); the displayType parameter only
				// picks the internal or external display.
				switch (fm.getDisplayType()) {
					case 2: {
						Display display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							// split into lines of 15 characters
							String[] parts = text.split("(?<=\\G...............)");
							if(parts.length >= 2){
								baos.reset();
								// The two packet headers differ only in their seventh byte: 0x80
								// for the first part and 0xc0 for the second.
								baos.write(new byte[]{0x55, 0x21, 0x76, 0x13, 0x11, (byte)0x80, (byte)0x80, 0x40});
								baos.write(shiftTextElcom(parts[0].getBytes(Constant.CHARSET)));
								data.setData(baos.toByteArray());
								display.addDisplayData(data);
								ppekk.process(display);

								try {
									// Waits 110 ms between the two packets; an interruption is
									// printed and the second packet is still sent.
									Thread.sleep(110);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								baos.reset();
								baos.write(new byte[]{0x55, 0x21, 0x76, 0x13, 0x11, (byte)0x80, (byte)0xc0, 0x40});
								baos.write(shiftTextElcom(parts[1].getBytes(Constant.CHARSET)));
								data.setData(baos.toByteArray());
								display.addDisplayData(data);
								ppekk.process(display);
							}else{
								baos.reset();
								baos.write(new byte[]{0x55, 0x21, 0x76, 0x13, 0x11, (byte)0x80, (byte)0x80, 0x40});
								baos.write(shiftTextElcom(parts[0].getBytes(Constant.CHARSET)));
								data.setData(baos.toByteArray());
								display.addDisplayData(data);
								ppekk.process(display);
							}

						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					return status;
					case 3: {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						try {
							// The CP852 text sits between two three-byte escape sequences and goes
							// out as one SetPrinterEsc command with the argument 1000.
							outputStream.write(new byte[]{0x1b, 0x3d, 0x02});
							outputStream.write(Charset.forName("CP852").encode(text).array());
							outputStream.write(new byte[]{0x1b, 0x3d, 0x01});
							// This local esc hides the esc field within this block.
							SetPrinterEsc esc = SetPrinterEsc.getInstance(outputStream.toByteArray(), 1000);
							ppekk.process(esc);
						} catch (IOException ignore) {}

					}
					return status;
					case 4: {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try{
							// Only printer type 0x52 sends anything; for any other type, 0 is
							// returned and nothing is shown. parseParams allows 80 characters for
							// this printer, which fits four 20-character pieces.
							if(fm.getPrinterType() == 0x52) {
								// at most 4 lines of 20 characters
								StringBuilder dispData = new StringBuilder();
								int count = 0;
								for(String r : Utils.Split(text, 20)){
									// Keeps at most four of the pieces returned by Utils.Split,
									// each ended by a carriage return.
									if(++count > 4) break;
									dispData.append(r).append("\r");
								}
								SetPrinterEsc esc = SetPrinterEsc.getInstance(((PosNet) ppekk.getPrinter()).getPacket(new byte[][] {
										"dsptxt".getBytes(),
										"id0".getBytes(),
										("st" + dispData.toString()).getBytes()
								}), 2);
								ppekk.process(esc);
							}
						}catch (IOException e){
							// Wrapping the write failure as an EKasaException passes it to the
							// handler below, which returns -3.
							throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
						}
					}
					return status;
					default: {
						Display display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
						// Other display types get the CP852 bytes without any framing.
						data.setData(Charset.forName("CP852").encode(text).array());
						display.addDisplayData(data);

						ppekk.process(display);
					}
					return status;
				}
			} catch (EKasaException e) {
				fm.setLastPPEKKError(e.getErrorCode());
			}
			return -3;
		}catch (FmStoreToDbException e){
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		switch (fm.getFmState()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
			case 20:
			case 32:
			case 33:
			case 34:
				// Three parameters are expected: display number, esc keyword and text. The text
				// may be 80 characters for printer type 0x52 and 40 otherwise; a longer text is a
				// bad parameter.
				if (params.length != 3) return Constant.FM_ERROR_PARAMETER_COUNT;
				try {
					displayType = Integer.parseInt(params[0]);
					if (displayType < 0 || displayType > 9) return Constant.FM_ERROR_BAD_PARAMETER;
					esc = params[1];

					text = params[2];
					if(fm.getPrinterType() == 0x52){
						if(text.length() > 80) return Constant.FM_ERROR_BAD_PARAMETER;
					}else{
						if(text.length() > 40) return Constant.FM_ERROR_BAD_PARAMETER;
					}

					return 0;
				} catch (NumberFormatException e) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
