/*
 * Runs a text script of fiscal-printer commands against one device and returns a per-line status
 * report. The constructor splits the script into lines. run opens the port and sets CP1250, then
 * sends each line through executeCommand, which pads it, decodes it and cuts it with split into a
 * name and an argument array for command. command is a case-insensitive dispatch onto
 * LowLevelFMInterfaceNoControl calls. Logo commands also keep image bytes in files under a
 * relative Graphic directory, and EraseLogo talks to the printer directly with raw GS ( L
 * sequences. After the first failure run stops executing lines and marks the rest, and it always
 * tries to close the port.
 */
package sk.renbelix.ekasask.restapi.server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.EKasa;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.restapi.server.json.PegasScriptRequest;

/**
 * Holds one script bound to one interface and device id from construction; each call to run opens
 * and closes the port itself and walks the same command list.
 */
public class FmServer
{
	private final static Logger logger = LoggerManager.getLogger(FmServer.class.getName());

	/**
	 * Script lines in order, one command per line; filled in the constructor and afterwards only
	 * read by run.
	 */
	private ArrayList<String> commands = null;

	/**
	 * run passes this into executeCommand and command as a parameter, and command's parameter of
	 * the same name shadows this field.
	 */
	private LowLevelFMInterfaceNoControl fmInterface;

	/**
	 * Passed as deviceNumber to every interface call and to Daemon.getEKasa.
	 */
	private int deviceID;

	/**
	 * The "," here holds only until the constructor replaces it with the request's delimiter.
	 * split steps one position past each match, so it treats the separator as a single character.
	 */
	private String deliminer = ",";

	public FmServer(LowLevelFMInterfaceNoControl fmInterface, PegasScriptRequest scriptRequest)
	{
		logger.info("SCRIPT: " + scriptRequest.getPegasScript().split("\\r\\n").length + " line(s)");
		this.fmInterface = fmInterface;
		// Only "\r\n" ends a line, so a script using bare "\n" stays one command. String.split
		// drops trailing empty lines, so the count logged above equals the size of this list.
		this.commands = new ArrayList<>(Arrays.asList(scriptRequest.getPegasScript().split("\\r\\n")));
		this.deviceID = scriptRequest.getDeviceId();
		this.deliminer = scriptRequest.getDelimiter();
	}

	/**
	 * Splits data on separator and honours backslash escapes: a separator right after a backslash
	 * stays in the field and the backslash is removed. Empty fields between adjacent separators
	 * are kept. A trailing empty field after the last separator is not kept, because the tail is
	 * added only when text remains. Example with ",": a,,b\,c gives a, an empty string, then b,c.
	 */
	private String[] split(String data, String separator)
	{
		data = data.replaceAll("\\\\\\\\", "\\\\"); // collapse doubled backslashes into one
		int fromIndex, toIndex, lastIndex, k;
		List<String> strings = new ArrayList<String>();
		fromIndex = 0;
		lastIndex = 0;
		toIndex = data.indexOf(separator, fromIndex);
		while (toIndex >= 0)
		{
			// A separator at position 0 yields a leading empty field; this is also how an argument
			// list that is only padding starts.
			if (toIndex == 0)
			{
				strings.add("");
				lastIndex = toIndex + 1;
			}
			else
			{
				// a separator preceded by a backslash is escaped and does not split
				if (data.charAt(toIndex - 1) != '\\')
				{
					strings.add(data.substring(lastIndex, toIndex).replace("\\" + separator, separator));
					lastIndex = toIndex + 1;
				}
			}
			// Searching resumes after every separator, escaped or not. lastIndex stays at the
			// start of the current field, so an escaped separator ends up inside it.
			fromIndex = toIndex + 1;
			toIndex = data.indexOf(separator, fromIndex);
		}
		k = data.length();
		// Adds the text after the last split. When data ends in a separator nothing is added,
		// which is why executeCommand ends its padding with a non-empty field.
		if (k != lastIndex)
		{
			strings.add(data.substring(lastIndex, k).replace("\\" + separator, separator));
		}
		k = strings.size();
		String[] stringList = new String[k];
		return strings.subList(0, k).toArray(stringList);
	}

	/**
	 * Turns one script line of the form Name:arg1,arg2 into a call to command and returns its
	 * result. The name is everything before the first ':', so a line without one makes substring
	 * throw, and run reports that as -1000.
	 */
	private String executeCommand(String command, LowLevelFMInterfaceNoControl fm, int deviceId) throws Exception
	{
		// pad with empty arguments so that missing trailing parameters are present
		command += ",,,,,,,,,,,,,,,,,,,x".replace(",", deliminer);

		// Dekoduj
		command = marshalCommand(command);

		int i = command.indexOf(':');
		String cmdName = command.substring(0, i);
		String[] args = null;

		// Because of the appended empty fields and final x, a short line still has entries at the
		// higher indexes command reads, and those missing arguments arrive as empty strings. For
		// Cut:1 the name is Cut and args is 1, then empty strings, then x.
		args = split(command.substring(i + 1), deliminer);
		return command(fm, deviceId, cmdName, args);
	}

	/**
	 * Decodes ~20 to a space across the whole line, name included. It runs before split, so a
	 * space produced here is ordinary field text.
	 */
	private String marshalCommand(String command)
	{
		command = command.replaceAll("~20", " ");
		return command;
	}

	/**
	 * True when source matches any of the given aliases ignoring case, so one branch in command
	 * can accept several names, such as Cut and CutPosnet.
	 */
	private boolean ignoreCaseCompare(String source, String... compareWith)
	{
		for (String compare : compareWith)
		{
			if (source.equalsIgnoreCase(compare))
				return true;
		}

		return false;
	}

	/**
	 * Converts string arguments to the types each interface call needs. Integer.parseInt and
	 * Double.parseDouble throw NumberFormatException on an empty or non-numeric field, and run
	 * reports that as -1001. charAt(0) on an empty field throws, and run reports that as -1000.
	 * Only checkLogoCRC, GetVariable, GetLastParagon, GetParagonIDs and GetParagonIDs2 return a
	 * value.
	 */
	private String command(LowLevelFMInterfaceNoControl fmInterface, int deviceNumber, String command, String... args) throws Exception
	{
		// Looked up for every command, although only the logo branches use it, to read the printer
		// type and reach the PPEKK processor.
		EKasa eKasa = Daemon.getInstance().getEKasa(deviceNumber);
		if (ignoreCaseCompare(command, "checkLogoCRC"))
		{
			return fmInterface.checkLogoCRCPosnet(deviceNumber, Integer.parseInt(args[0]));
		}
		else if (ignoreCaseCompare(command, "EraseLogo"))
		{
			int indexLogo = Integer.parseInt(args[0]);
			ByteArrayOutputStream baos = null;
			SetPrinterEsc esc;

			// Printer type 82 skips the on-printer erase entirely; LoadLogo and
			// PrepareGraphicHeader likewise pick loadGHNV2Raw for that type. Other types map logo
			// 9 to slot 21 before the lookup.
			if (eKasa.getFm().getPrinterType() != 82)
			{
				int afterChangeIndexLogo = indexLogo;
				if (indexLogo == 9)
					afterChangeIndexLogo = 21;

				// GS ( L: request the list of stored NV graphics
				baos = new ByteArrayOutputStream();
				// GS ( L with pL=4, pH=0, then '0', '@', 'K', 'C' is the ESC/POS request for the
				// key-code list of stored NV graphics. The reply is read from esc once process
				// returns.
				baos.write(0x1D);
				baos.write('(');
				baos.write('L');
				baos.write(0x04);
				baos.write(0x00);
				baos.write((int) '0');
				baos.write('@');
				baos.write('K');
				baos.write('C');
				esc = SetPrinterEsc.getInstance(baos.toByteArray(), 5000);
				eKasa.getPPEKK().process(esc);

				String data = Formatter.encodeToHexString(esc.getResponse().getResponse());
				// The key code is the slot minus one written as two decimal digits. Logo 3 gives
				// 02, and logo 9, remapped to 21, gives 20; their ASCII bytes hex-encode to 3032
				// and 3230.
				String sIndexLogo = Integer.toString((afterChangeIndexLogo - 1));
				if (sIndexLogo.length() == 1)
					sIndexLogo = "0" + sIndexLogo;

				String sIndexLogoBytes = Formatter.encodeToHexString(new byte[]
					{ (byte) ((byte) '0' + Integer.parseInt("" + sIndexLogo.charAt(0))), (byte) ((byte) '0' + Integer.parseInt("" + sIndexLogo.charAt(1))) });

				// The delete is sent only when those two key bytes appear in the hex reply, so
				// erasing a logo the printer lacks sends nothing further.
				if (data.contains(sIndexLogoBytes))
				{
					// GS ( L: delete the stored NV graphic with this key
					baos.reset();
					baos = new ByteArrayOutputStream();
					// GS ( L with function 'B' (66) deletes the NV graphic whose two key-code
					// bytes follow; pL=4 counts '0', 'B' and those two bytes.
					baos.write(0x1D);
					baos.write('(');
					baos.write('L');
					baos.write(0x04);
					baos.write(0x00);
					baos.write('0');
					baos.write('B');
					baos.write((byte) ((byte) '0' + Integer.parseInt("" + sIndexLogo.charAt(0))));
					baos.write((byte) ((byte) '0' + Integer.parseInt("" + sIndexLogo.charAt(1))));
					esc = SetPrinterEsc.getInstance(baos.toByteArray(), 1000);
					eKasa.getPPEKK().process(esc);

				}
			}

			// The local copy is removed for every printer type and uses the index as given, not
			// the remapped slot. File.delete returns false when the file is absent, and that
			// result is ignored.
			File graphicFile = new File("Graphic/" + indexLogo + ".graphic");
			graphicFile.delete();

		}
		else if (ignoreCaseCompare(command, "LoadLogo"))
		{
			int index = Integer.parseInt(args[0]);
			// Only exactly "1" turns the filter on; the empty padding or any other value gives
			// false.
			boolean useFilter = args[1].equals("1");
			// Reloads the bytes PrepareGraphicHeader saved earlier. The path uses args[0] as
			// written, so it must match the decimal form that branch wrote, for example 3.graphic
			// and not 03.graphic.
			byte[] image = Function.getBytesFromFile(new File("Graphic/" + args[0] + ".graphic"));

			fmInterface.prepareGraphicHeader(index, image, useFilter);

			if (eKasa.getFm().getPrinterType() == 82)
			{
				fmInterface.loadGHNV2Raw(deviceNumber, Integer.parseInt(args[0]), 0, 0, 0, 0, 0, 0, false);
			}
			else
			{
				fmInterface.loadGHNV2(deviceNumber, Integer.parseInt(args[0]), 0, 0, 0, 0, 0, 0, false);
			}
		}
		else if (ignoreCaseCompare(command, "PrepareGraphicHeader"))
		{
			int index = Integer.parseInt(args[0]);
			boolean useFilter = args[1].equals("1");
			// args[2] carries the image as Base64; the decoded bytes are kept so that LoadLogo or
			// PrintGraphic with index 0 can reuse them.
			byte[] image = Base64.decode(args[2]);

			OutputStream output = null;

			// Relative to the working directory; mkdirs creates it on first use.
			String path = "Graphic";
			String fileName = index + ".graphic";
			try
			{
				File dir = new File(path);
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				output = new BufferedOutputStream(new FileOutputStream(path + "/" + fileName));
				output.write(image);
				output.close();

			}
			finally
			{
				if (output != null)
					output.close();
			}

			// The printer is touched only after the file write succeeds. A write failure throws
			// IOException, which run reports as -10200.
			fmInterface.prepareGraphicHeader(index, image, useFilter);

			if (eKasa.getFm().getPrinterType() == 82)
			{
				fmInterface.loadGHNV2Raw(deviceNumber, Integer.parseInt(args[0]), 0, 0, 0, 0, 0, 0, false);
			}
			else
			{
				fmInterface.loadGHNV2(deviceNumber, Integer.parseInt(args[0]), 0, 0, 0, 0, 0, 0, false);
			}
		}
		else if (ignoreCaseCompare(command, "PrintGraphic"))
		{
			try
			{
				// Only logo index 0 sends image bytes, read from Graphic/0.graphic; any other
				// index passes null.
				fmInterface.printGraphic(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]),
						Integer.parseInt(args[0]) == 0 ? Function.getBytesFromFile(new File("Graphic/" + args[0] + ".graphic")) : null);
			}
			catch (NumberFormatException e)
			{
				// Bad numbers here are reported as error code 96 instead of the -1001 that run
				// would otherwise give.
				throw new Pegas06FMException(96);
			}
		}
		else if (ignoreCaseCompare(command, "ParagonBegin", "OpenParagon"))
		{
			// A non-empty seventh argument selects the overload that takes one extra integer.
			// Padding makes args[6] an empty string when the line carries only six arguments.
			if (args[6] == null || args[6].equals(""))
				fmInterface.paragonBegin(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
						Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
			else
				fmInterface.paragonBegin(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
						Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]));
		}
		else if (ignoreCaseCompare(command, "OpenDrawer"))
		{
			fmInterface.openDrawer(deviceNumber, Integer.parseInt(args[0]));
		}
		else if (ignoreCaseCompare(command, "Cut", "CutPosnet"))
		{
			fmInterface.cut(deviceNumber, Integer.parseInt(args[0]));
		}
		else if (ignoreCaseCompare(command, "ParagonEnd", "CloseParagon"))
		{
			fmInterface.paragonEnd(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		}
		else if (ignoreCaseCompare(command, "ItemSale"))
		{
			fmInterface.itemSale_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					args[2],
					args[3].charAt(0),
					args[4],
					args[5],
					args[6]);
		}
		else if (ignoreCaseCompare(command, "ItemVoid"))
		{
			fmInterface.itemVoid_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					args[2],
					args[3].charAt(0),
					args[4],
					args[5],
					args[6],
					args[7]);

		}
		else if (ignoreCaseCompare(command, "ItemReturn"))
		{
			fmInterface.itemReturn_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					args[2],
					args[3].charAt(0),
					args[4],
					args[5],
					args[6],
					args[7]);
		}
		else if (ignoreCaseCompare(command, "ItemNegative"))
		{
			fmInterface.itemNegative_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					args[2],
					args[3].charAt(0),
					args[4],
					args[5],
					args[6]);

		}
		else if (ignoreCaseCompare(command, "ItemDiscount"))
		{
			fmInterface.itemDiscount_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					Integer.parseInt(args[2]),
					args[3],
					args[4].charAt(0));
		}
		else if (ignoreCaseCompare(command, "ItemDiscount2"))
		{
			// Makes the same itemDiscount_str call as ItemDiscount, with the same argument layout.
			fmInterface.itemDiscount_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					Integer.parseInt(args[2]),
					args[3],
					args[4].charAt(0));
		}
		else if (ignoreCaseCompare(command, "SubTotal"))
		{
			fmInterface.subTotal(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					Integer.parseInt(args[2]));
		}
		else if (ignoreCaseCompare(command, "Payment"))
		{
			fmInterface.payment(deviceNumber, Integer.parseInt(args[0]),
					Integer.parseInt(args[1]),
					Double.parseDouble(args[2]),
					Double.parseDouble(args[3]),
					Double.parseDouble(args[4]),
					args[5]);
		}
		else if (ignoreCaseCompare(command, "Payment2"))
		{

			fmInterface.payment2(deviceNumber, Integer.parseInt(args[0]),
					Integer.parseInt(args[1]),
					Double.parseDouble(args[2]),
					Double.parseDouble(args[3]),
					Double.parseDouble(args[4]),
					args[5],
					Double.parseDouble(args[6]));
		}
		else if (ignoreCaseCompare(command, "DestroyParagon"))
		{
			// The text argument is a fixed literal; only args[0] comes from the script.
			fmInterface.destroyParagon(deviceNumber, Integer.parseInt(args[0]),
					"Zru\ufffden\ufffd tla\ufffd");
		}
		else if (ignoreCaseCompare(command, "RepeatParagon"))
		{

			// Takes no arguments, so any fields in the line are ignored.
			fmInterface.repeatParagon(deviceNumber);
		}
		else if (ignoreCaseCompare(command, "SubTotalDiscount"))
		{
			fmInterface.subTotalDiscount(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					Integer.parseInt(args[2]), args[3], args[4].charAt(0));
		}
		else if (ignoreCaseCompare(command, "SubTotalDiscount2"))
		{
			fmInterface.subTotalDiscount2_str(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					Integer.parseInt(args[2]), args[3], args[4], args[5].charAt(0));
		}
		else if (ignoreCaseCompare(command, "TextNoFM", "PrintAnnouncement"))
		{
			fmInterface.printAnnouncement(deviceNumber, Integer.parseInt(args[0]),
					args[1]);
		}
		else if (ignoreCaseCompare(command, "PrintNF", "PrintAnnouncementNF"))
		{
			fmInterface.printAnnouncementNF(deviceNumber, Integer.parseInt(args[0]),
					args[1]);
		}
		else if (ignoreCaseCompare(command, "PrintDisplay"))
		{
			fmInterface.printDisplay(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					args[2]);
		}
		else if (ignoreCaseCompare(command, "ClearDisplay"))
		{
			fmInterface.clearDisplay(deviceNumber, Integer.parseInt(args[0]),
					args[1]);
		}
		else if (ignoreCaseCompare(command, "EscapeSequence", "SetEscapeSequence"))
		{
			fmInterface.setEscapeSequence(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "DepositeInDrawer"))
		{
			fmInterface.depositeInDrawer(deviceNumber, Integer.parseInt(args[0]),
					args[1],
					Integer.parseInt(args[2]),
					Double.parseDouble(args[3]),
					Integer.parseInt(args[4]));
		}
		else if (ignoreCaseCompare(command, "PrintDisplay2"))
		{
			fmInterface.printDisplay2(deviceNumber, Integer.parseInt(args[0]),
					args[1]);
		}
		else if (ignoreCaseCompare(command, "PrintBC"))
		{
			fmInterface.printBC(deviceNumber, Integer.parseInt(args[0]),
					args[1]);
		}
		else if (ignoreCaseCompare(command, "SetQRParm"))
		{
			fmInterface.setQrParm(deviceNumber, Integer.parseInt(args[0]),
					Integer.parseInt(args[1]),
					Integer.parseInt(args[2]),
					Integer.parseInt(args[3]),
					Integer.parseInt(args[4]));
		}
		else if (ignoreCaseCompare(command, "PrintQRCode"))
		{
			fmInterface.printQrCode(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetHeader"))
		{
			fmInterface.setHeader(deviceNumber, args[0], Integer.parseInt(args[1]), args[2]);
		}
		else if (ignoreCaseCompare(command, "SetAdditionalHeader"))
		{
			fmInterface.setAdditionalHeader(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetAdditionalFooter"))
		{
			fmInterface.setAdditionalFooter(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetSuperFooter"))
		{
			fmInterface.setSuperFooter(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetPreline"))
		{
			fmInterface.setPreline(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetPostline"))
		{
			fmInterface.setPostline(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetVAT"))
		{
			fmInterface.setVAT(deviceNumber, args[0], args[1].charAt(0), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
		}
		else if (ignoreCaseCompare(command, "SetParameter"))
		{
			fmInterface.setParameter(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		}
		else if (ignoreCaseCompare(command, "SetV48"))
		{
			fmInterface.setV48(deviceNumber, args[0], Integer.parseInt(args[1]));
		}
		else if (ignoreCaseCompare(command, "SetPaymentType"))
		{
			// Boolean.parseBoolean never throws: only "true" in any case gives true, and the empty
			// padding gives false.
			fmInterface.setPaymentType(deviceNumber, Integer.parseInt(args[0]), Double.parseDouble(args[1]), Boolean.parseBoolean(args[2]));
		}
		else if (ignoreCaseCompare(command, "SetPaymentType2"))
		{
			fmInterface.setPaymentType2(deviceNumber, args[0], Integer.parseInt(args[1]), Double.parseDouble(args[2]), Boolean.parseBoolean(args[3]));
		}
		else if (ignoreCaseCompare(command, "SetPassword"))
		{
			fmInterface.setPassword(deviceNumber, args[0], args[1]);
		}
		else if (ignoreCaseCompare(command, "SetPrinterType"))
		{
			fmInterface.setPrinterType(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		}
		else if (ignoreCaseCompare(command, "SetBCParm"))
		{
			fmInterface.setBCparm(deviceNumber, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
					Integer.parseInt(args[3]));
		}
		else if (ignoreCaseCompare(command, "SetDispF"))
		{
			fmInterface.setDispF(deviceNumber, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
		}
		else if (ignoreCaseCompare(command, "PrintReport"))
		{
			fmInterface.printReport(deviceNumber, args[0].charAt(0), Integer.parseInt(args[1]));
		}
		else if (ignoreCaseCompare(command, "GetVariable"))
		{
			// Returned to run, which prints it and adds each of its lines to the response,
			// prefixed with >.
			return fmInterface.getVariable(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "GetJournal"))
		{
			// Whatever this call yields is not passed back. The branch ends at return null, so
			// only the 0 status line is reported; the same holds for the other journal and
			// interval requests below.
			fmInterface.getJournal(deviceNumber);

		}
		else if (ignoreCaseCompare(command, "GetLastParagon"))
		{
			return fmInterface.getLastParagon(deviceNumber);
		}
		else if (ignoreCaseCompare(command, "PrintJournalStructD"))
		{
			fmInterface.printJournalStructD(deviceNumber, args[0].charAt(0), args[1], args[2]);
		}
		else if (ignoreCaseCompare(command, "PrintJournalStructU"))
		{
			fmInterface.printJournalStructU(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "GetJournalStructU"))
		{
			fmInterface.getJournalStructU(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "GetJournalStructD"))
		{
			fmInterface.getJournalStructD(deviceNumber, args[0].charAt(0), args[1], args[2]);
		}
		else if (ignoreCaseCompare(command, "PrintIntervalFPD"))
		{
			fmInterface.printIntervalFPD(deviceNumber, Integer.parseInt(args[0]), args[1], args[2]);
		}
		else if (ignoreCaseCompare(command, "GetIntervalFPD"))
		{
			fmInterface.getIntervalFPD(deviceNumber, Integer.parseInt(args[0]), args[1], args[2]);
		}
		else if (ignoreCaseCompare(command, "SetPCHDU"))
		{
			fmInterface.setPCHDU(deviceNumber, Integer.parseInt(args[0]), args[1]);

		}
		else if (ignoreCaseCompare(command, "SetLocation"))
		{
			// The five location fields args[1] to args[5] are passed as one array.
			fmInterface.setLocation(deviceNumber, Integer.parseInt(args[0]), new String[]
				{ args[1], args[2], args[3], args[4], args[5] });

		}
		else if (ignoreCaseCompare(command, "SetClientID"))
		{
			fmInterface.setClientID(deviceNumber, args[0], Integer.parseInt(args[1]));

		}
		else if (ignoreCaseCompare(command, "PrintIssuedParagon"))
		{
			fmInterface.printIssuedParagon(deviceNumber, Long.parseLong(args[0]), args[1]);

		}
		else if (ignoreCaseCompare(command, "SetInvoiceNumber"))
		{
			fmInterface.setInvoiceNumber(deviceNumber, args[0]);

		}
		else if (ignoreCaseCompare(command, "VymenaPoukazu", "VoucherExchange"))
		{
			fmInterface.vymenaPoukazu_str(deviceNumber,
					args[0], args[1], args[2], args[3], args[4]);

		}
		else if (ignoreCaseCompare(command, "OdpocitanaZaloha"))
		{
			fmInterface.odpocitanaZaloha_str(deviceNumber, args[0], args[1], args[2].charAt(0), args[3]);

		}
		else if (ignoreCaseCompare(command, "GetParagonIDs"))
		{
			return fmInterface.getParagonIDs(deviceNumber, Integer.parseInt(args[0]), args[1]);

		}
		else if (ignoreCaseCompare(command, "GetParagonIDs2"))
		{
			return fmInterface.getParagonIDs2(deviceNumber, Integer.parseInt(args[0]), args[1]);

		}
		else if (ignoreCaseCompare(command, "SetTransactionID"))
		{
			fmInterface.setTransactionID(deviceNumber, args[0]);

		}
		else if (ignoreCaseCompare(command, "SetTransactionID2"))
		{
			fmInterface.setTransactionID2(deviceNumber, args[0]);

		}
		else if (ignoreCaseCompare(command, "PrintUnsentSFSPackets"))
		{
			fmInterface.printUnsentSFSpackets(deviceNumber);
		}
		else if (ignoreCaseCompare(command, "SetEmail"))
		{
			fmInterface.setEmail(deviceNumber, args[0]);

		}
		else if (ignoreCaseCompare(command, "SetSMTP"))
		{
			fmInterface.setSMTP(deviceNumber, Integer.parseInt(args[0]),
					args[1], Integer.parseInt(args[2]), args[3]);

		}
		else if (ignoreCaseCompare(command, "SendUnsentSFSPackets"))
		{
			fmInterface.sendUnsentSFSpackets(deviceNumber);
		}
		else if (ignoreCaseCompare(command, "SetAutKey"))
		{
			fmInterface.setAutKey(deviceNumber, args[0], args[1]);

		}
		else if (ignoreCaseCompare(command, "SetSubjectIDData"))
		{
			fmInterface.setSubjectIDData(deviceNumber, args[0]);

		}
		else if (ignoreCaseCompare(command, "Popis0DPH"))
		{
			fmInterface.popis0DPH(deviceNumber, Integer.parseInt(args[0]));

		}
		else if (ignoreCaseCompare(command, "SetSellerID"))
		{
			fmInterface.setSellerID(deviceNumber, args[0], Integer.parseInt(args[1]));

		}
		else if (ignoreCaseCompare(command, "OpravaDokladu"))
		{
			fmInterface.opravaDokladu(deviceNumber, args[0]);

		}
		else if (ignoreCaseCompare(command, "SynchronizationToPPEKK"))
		{
			fmInterface.synchronizationToPPEKK(deviceNumber);
		}
		else if (ignoreCaseCompare(command, "SetLicence"))
		{
			fmInterface.setLicence(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "SetAllVATs"))
		{
			// args.length counts the empty padding fields executeCommand adds, not only the fields
			// written in the script line.
			if (args.length == 11)
				fmInterface.setAllVats(deviceNumber, args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10]);
			else
				fmInterface.setAllVats(deviceNumber, args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10],
						args[11], args[12], args[13], args[14], args[15], args[16], args[17]);
		}
		else if (ignoreCaseCompare(command, "GetEscapeSequence"))
		{
			fmInterface.getEscapeSequence(deviceNumber, args[0]);
		}
		else if (ignoreCaseCompare(command, "ResetStates"))
		{
			fmInterface.clearErrorStates(deviceNumber);
		}
		else if (ignoreCaseCompare(command, "GetLastTransactionPackets"))
		{
			fmInterface.getLastTransactionPackets(deviceNumber,Integer.parseInt(args[0]));
		}
		
		else
		{
			// run writes this as -1/<line>, and like any error it stops the rest of the script.
			throw new Pegas06FMException(-1);
		}

		// Reached by every branch that does not return, EraseLogo included.
		return null;
	}

	/**
	 * Builds the report with one line per script line, of the form code/line, where 0 means
	 * success and a non-empty result adds its own lines prefixed with >. Example: OpenDrawer:1
	 * then GetVariable:x returning v gives 0/OpenDrawer:1, 0/GetVariable:x and >v. Port failures
	 * are reported as code/openPort or code/closePort.
	 */
	public String run()
	{
		String result;
		StringBuilder response = new StringBuilder();
		// Never changed, so once error is set every remaining line is skipped.
		boolean errorBatchStopped = true;
		boolean error = false;
		try
		{
			fmInterface.openPort();
			// A failure in setCharset is caught by the same handler and labelled openPort.
			fmInterface.setCharset(Charset.CP1250);
		}
		catch (Pegas06FMException e)
		{
			System.out.println(e.getErrorCode());
			error = true;
			if (response != null)
				response.append("" + e.getErrorCode() + "/" + "openPort" + "\n");
		}
		for (int i = 0; i < commands.size(); i++)
		{
			// Lines after an error, or all lines when the port did not open, are not executed and
			// are marked -9999.
			if (error && errorBatchStopped)
			{
				if (response != null)
					response.append("-9999" + "/" + commands.get(i) + "\n");
			}
			else
			{
				// Error codes by exception type: the device's own code, -1001 for unparsable
				// numbers, -10200 for I/O, -1000 for anything else. The specific catches must stay
				// above catch (Exception), or Java rejects them as unreachable.
				try
				{
					result = executeCommand(commands.get(i), fmInterface, deviceID);
					if (result != null && !result.equals(""))
					{
						// Carriage returns are stripped so the split on newline leaves no stray \r
						// in the echoed lines.
						result = result.replaceAll("\r", "");
						String[] data = result.split("\n");
						for (int y = 0; y < data.length; y++)
							System.out.println(result);
					}
					if (response != null)
					{
						response.append("0/" + commands.get(i) + "\n");
						if (result != null && !result.equals(""))
						{
							String[] data = result.split("\n");
							for (int y = 0; y < data.length; y++)
								response.append(">").append(new String(data[y].getBytes())).append("\n");
						}
					}
				}
				catch (Pegas06FMException e)
				{
					System.out.println(e.getErrorCode());
					error = true;
					if (response != null)
						response.append("" + e.getErrorCode() + "/" + commands.get(i) + "\n");
				}
				catch (NumberFormatException e)
				{
					System.out.println("-1001" + "/" + e.getMessage() + "\n");
					error = true;
					if (response != null)
						response.append("-1001" + "/" + commands.get(i) + "\n");
				}
				catch (IOException e)
				{
					System.out.println("-10200" + "/" + e.getMessage() + "\n");
					error = true;
					if (response != null)
						response.append("-10200" + "/" + commands.get(i) + "\n");
				}
				catch (Exception e)
				{
					System.out.println("-1000" + "/" + e.getMessage() + "\n");
					error = true;
					if (response != null)
						response.append("-1000" + "/" + commands.get(i) + "\n");
				}
			}
		}

		try
		{
			// The close is tried even after failures; its error line, unlike the others, has no
			// trailing newline.
			fmInterface.closePort();
		}
		catch (Pegas06FMException e)
		{
			System.out.println(e.getErrorCode());
			error = true;
			if (response != null)
				response.append("" + e.getErrorCode() + "/" + "closePort");
		}

		return response.toString();
	}
}
