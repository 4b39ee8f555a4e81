/*
 * Polls the working directory every five seconds for files ending in ".pri". Each line of such a
 * file is a "name:param;param" command, run against the fiscal interface with device id 1. A
 * report is written to the input name plus ".result", and the input file is then deleted. After
 * the first failing command, later known commands are not run but are listed with -9999. The
 * report ends with "00/" or "99/". A stopParser command sets a flag that ends the polling loop
 * after the current pass; the port is then closed and the listener told.
 */
package sk.renbelix.ekasask.fm.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.fm.enums.Commands;
import sk.renbelix.ekasask.fm.interfaces.ServerParserListener;

public class ParserServerRunnable implements Runnable
{
	private LowLevelFMInterfaceNoControl fmInterface;
	private ServerParserListener listener;
	/**
	 * This flag is set only by processCommands, which runs inside the run loop, and is checked at
	 * the top of each loop pass.
	 */
	private boolean stopParser=false;
	
	public ParserServerRunnable(LowLevelFMInterfaceNoControl fmInterface, ServerParserListener listener)
	{
		this.fmInterface=fmInterface;
		this.fmInterface.setCharset(Charset.CP1250);
		this.listener=listener;
	}
	
	private synchronized void processCommands(ArrayList<String> commands, String fileName)
	{
		StringBuilder resultInfo=new StringBuilder();
		try
		{
			boolean error=false;
			for (String command : commands)
			{
				String data=null;
				// The limit of 2 keeps every later ':' in the parameters, so "paragonEnd:1;2"
				// gives ["paragonEnd", "1;2"].
				String[] parsedCommands=command.split(":",2);
			  
				// checks for unknown commands 
				Commands eCommand = Commands.fromString(parsedCommands[0]);
				if (eCommand!=null)
				{
					// Once an error has been recorded, later commands are still reported but not
					// sent to the device.
					if (!error)
					{
						// A known command with no ':' gets an empty parameter list.
						String[] params=parsedCommands.length>1 ? parsedCommands[1].split(";") : new String[0];
				  
						try
						{
							// Every case passes device id 1 as its first argument.
							switch(eCommand)
							{
							case sellingDayBegin :
								fmInterface.sellingDayBegin(1, params[0]); break;
							case printReport :
								fmInterface.printReport(1, params[0], params[1]); break;
							case paragonBegin:
								// With exactly six parameters the seventh is null. Fewer than six,
								// or an input such as "a;b;;" that split reduces to ["a","b"] by
								// dropping trailing empty strings, throws
								// ArrayIndexOutOfBoundsException, which is recorded as 32.
								if (params.length==6)
									fmInterface.paragonBegin(1, params[0], params[1], params[2], params[3], params[4], params[5], null);
								else
									fmInterface.paragonBegin(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
								break;
							case paragonEnd:
								fmInterface.paragonEnd(1, params[0], params[1]); break;
							case itemSale:
								fmInterface.itemSale(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]); break;
							case itemVoid:
								fmInterface.itemVoid(1,params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]); break;
							case itemReturn:
								fmInterface.itemReturn(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]); break;
							case itemNegative:
								fmInterface.itemNegative(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]); break;
							case depositeInDrawer:
								fmInterface.depositeInDrawer(1, params[0], params[1], params[2], params[3], params[4]); break;
							case destroyParagon:
								fmInterface.destroyParagon(1, params[0], params[1]); break;
							case freeId:
								fmInterface.freeID(1, params[0], params[1]); break;
							case getVariable:
								// getVariable is the only case that sets data; its value is
								// written on an extra line that starts with '>'.
								data=fmInterface.getVariable(1,params[0]); break;
							case itemDiscount:
								fmInterface.itemDiscount(1, params[0], params[1], params[2], params[3], params[4]); break;
							case itemDiscount2:
								fmInterface.itemDiscount2(1, params[0], params[1], params[2], params[3], params[4], params[5]); break;
							case payment:
								fmInterface.payment(1, params[0], params[1], params[2], params[3], params[4], params[5]); break;
							case payment2:
								fmInterface.payment2(1, params[0], params[1], params[2], params[3], params[4], params[5], params[6]); break;
							case printAnnouncement:
								fmInterface.printAnnouncement(1, params[0], params[1]); break;
							case printAnnouncementNF:
								fmInterface.printAnnouncementNF(1, params[0], params[1]); break;
							case printBC:
								fmInterface.printBC(1, params[0], params[1]); break;
							case printIssuedParagon:
								fmInterface.printIssuedParagon(1, params[0], params[1]); break;
							case printQRCode:
								fmInterface.printQrCode(1, params[0]); break;
							case setBCParm:
								fmInterface.setBCparm(1, params[0], params[1], params[2], params[3]); break;
							case setClientID:
								fmInterface.setClientID(1, params[0], params[1]); break;
							case setHeader:
								fmInterface.setHeader(1, params[0], params[1], params[2]); break;
							case setLocation:
								// The first parameter chooses how many values follow: 0 takes two,
								// 1 takes five and 2 takes one. Any other number records error 96.
								// A non-numeric value throws NumberFormatException, which only the
								// outer catch handles, so the whole file ends as RESULT_ERROR.
								switch(Integer.parseInt(params[0]))
								{
								case 0 :
									fmInterface.setLocation(1, params[0], new String[]{params[1], params[2]}); break; 
								case 1 :
									fmInterface.setLocation(1, params[0], new String[]{params[1], params[2], params[3], params[4], params[5]}); break; 
								case 2 :
									fmInterface.setLocation(1, params[0], new String[]{params[1]}); break; 
								default:
									throw new Pegas06FMException(96);
								}
								break;
							case setPostline:
								fmInterface.setPostline(1, params[0]); break;
							case setPreline:
								fmInterface.setPreline(1, params[0]); break;
							case setQRParm:
								fmInterface.setQrParm(1, params[0], params[1], params[2], params[3], params[4]); break;
							case subTotal:
								fmInterface.subTotal(1, params[0], params[1], params[2]); break;
							case subTotalDiscount:
								fmInterface.subTotalDiscount(1, params[0], params[1], params[2], params[3], params[4]); break;
							case subTotalDiscount2:
								fmInterface.subTotalDiscount2(1, params[0], params[1], params[2], params[3], params[4], params[5]); break;
							case odpocitanaZaloha:
								fmInterface.odpocitanaZaloha(1, params[0], params[1], params[2], params[3]); break;
							case popis0DPH:
								fmInterface.popis0DPH(1, Integer.parseInt(params[0])); break;
							case printUnsentSFSPackets:
								fmInterface.printUnsentSFSpackets(1); break;
							case sendUnsentSFSPackets:
								fmInterface.sendUnsentSFSpackets(1); break;
							case setAdditionalFooter:
								fmInterface.setAdditionalFooter(1, params[0]); break;
							case setAdditionalHeader:
								fmInterface.setAdditionalHeader(1, params[0]); break;
							case setAutKey:
								fmInterface.setAutKey(1, params[0], params[1]); break;
							case setSubjectIDData:
								fmInterface.setSubjectIDData(1, params[0]); break;
							case setEmail:
								fmInterface.setEmail(1, params[0]); break;
							case setInvoiceNumber:
								fmInterface.setInvoiceNumber(1, params[0]); break;
							case setParameter:
								fmInterface.setParameter(1, params[0], params[1], params[2]); break;
							case setPParameter:
								fmInterface.setPParameter(1, params[0], params[1], params[2]); break;
							case setPCHDU:
								fmInterface.setPCHDU(1, params[0], params[1]); break;
							case setPrinterType:
								fmInterface.setPrinterType(1, params[0], params[1], params[2]); break;
							case setPRNBd:
								fmInterface.setPRNBd(1, params[0]); break;
							case setSellerID:
								fmInterface.setSellerID(1, params[0], Integer.parseInt(params[0])); break;
							case setSMTP:
								fmInterface.setSMTP(1, Integer.parseInt(params[0]), params[1], Integer.parseInt(params[2]), params[3]); break;
							case setTransactionID:
								fmInterface.setTransactionID(1, params[0]); break;
							case setVAT48:
								fmInterface.setV48(1, params[0], params[1]); break;
							case setVAT:
								fmInterface.setVAT(1, params[0], params[1], params[2], params[3]); break;
							case getParagonIDs:
								fmInterface.getParagonIDs(1, params[0], params[1]); break;
							case vymenaPoukazu:
								fmInterface.vymenaPoukazu(1, params[0], params[1], params[2], params[3], params[4]); break;
							case opravaDokladu:
								fmInterface.opravaDokladu(1, params[0]); break;
							// Stopping only sets the flag; the remaining lines of this file are
							// still processed.
							case stopParser:
								stopParser=true; break;
							}
					 
							// A successful line is reported as "0/" followed by the original
							// command text.
							resultInfo.append("0").append("/").append(command).append("\r\n");
							if (data!=null)
							{
								resultInfo.append(">").append(data).append("\r\n");
							}			
						}
						catch(Pegas06FMException e)
						{
							// The device's own error code replaces the 0, and all later commands
							// are skipped.
							error=true;
							resultInfo.append(e.getErrorCode()).append("/").append(command).append("\r\n");
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							error=true;
							resultInfo.append(32).append("/").append(command).append("\r\n");
						}
					}
					else
					{
						resultInfo.append("-9999").append("/").append(command).append("\r\n");
					}
				}
				else
				{
					// An unknown command name is reported as 52 and also stops later commands from
					// running.
					error=true;
					resultInfo.append(52).append("/").append(command).append("\r\n");
				}
			}
			
			// The closing marker sums up the file: "99/" if any line failed, "00/" otherwise.
			if (error)
			{
				resultInfo.append("99").append("/");
			}
			else
			{
				resultInfo.append("00").append("/");
			}
			
			// "job.pri" produces "job.pri.result", written with the platform default charset.
			BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName+".result")));
			bufferedWriter.write(resultInfo.toString());
			bufferedWriter.close();
			// RESULT_OK means only that the report was written; a failed command is shown by the
			// "99/" marker in the report.
			listener.fileProcessed(ServerParserListener.RESULT_OK, resultInfo);
		}		
		catch(Exception e)
		{
			e.printStackTrace();
			try {
				fmInterface.closePort();
			} catch (Pegas06FMException e1) {
				e1.printStackTrace();
			}
			resultInfo.append("99").append("/");
			try {
				BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName+".result")));
				bufferedWriter.write(resultInfo.toString());
				bufferedWriter.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			listener.fileProcessed(ServerParserListener.RESULT_ERROR, resultInfo);
		}
	}

	@Override
	public void run() {
		while(!stopParser)
		{
			try
			{
				// Sleeping before the scan means the first directory check happens five seconds
				// after the thread starts.
				Thread.sleep(5000);
				// new File(".") is the process working directory, so ".pri" files must be placed
				// there.
				File[] files=new File(".").listFiles(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name) {
						return (name.endsWith(".pri"));					
					}
				});
				
				for(File file : files)
				{
					ArrayList<String> rows=new ArrayList<String>();
					// file.getName() is relative to the working directory, which is the directory
					// just listed, so it opens the same file.
					BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file.getName())));
					
					for(String line; (line=reader.readLine()) != null ;)
					{
						rows.add(line);
					}
					reader.close();
					
					// The port is opened only when needed, which also reopens it after
					// processCommands' outer catch has closed it.
					if (!fmInterface.isPortInitialized())
					{
						fmInterface.openPort();
					}
					processCommands(rows, file.getName());
					// processCommands catches its own exceptions, so a file that was read is
					// always deleted and never run twice.
					file.delete();					
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				listener.fileReadWriteError(e);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				listener.fileReadWriteError(e);
			} catch (IOException e) {
				e.printStackTrace();
				listener.fileReadWriteError(e);
			} catch (InterruptedException e) {
				listener.fileReadWriteError(e);
				e.printStackTrace();
			} catch (Pegas06FMException e) {
				listener.fileReadWriteError(e);
				e.printStackTrace();
			}
		}
		
		try {
			fmInterface.closePort();
		} catch (Pegas06FMException e) {
			e.printStackTrace();
		}
		// The listener is called last because ParserRun's stopParser exits the JVM.
		listener.stopParser();
	}
}
