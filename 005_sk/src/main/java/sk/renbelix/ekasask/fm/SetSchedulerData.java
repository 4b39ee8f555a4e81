/*
 * Collects a scheduler definition that arrives in several data blocks and installs it once the
 * last block has been received. doCommand only checks whether the command may start. It needs a
 * PPEKK, a working database and FM state 0. After that, each call to block() appends its data to
 * the shared baos buffer. The last block parses the whole buffer as JSON into DbShedulerData and
 * passes the result to Function.memory.installSchedule.
 */
package sk.renbelix.ekasask.fm;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;
import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Set scheduler data
 */
public class SetSchedulerData extends FmCommand implements BlockOutInterface {

	private static final Logger logger = LoggerManager
			.getLogger(SetSchedulerData.class.getName());
	
	/**
	 * Holds the bytes of every block received so far. block() cuts it back to its earlier size
	 * when a block fails.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public SetSchedulerData(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " 
				+ Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return (byte) -3;
		}
		if (fm.isDbOk()) {
			return parseParams();
		}
		else {
			return (byte) -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		
		switch(fm.getFmState()) {
			case 0:
				return 0x00;
				
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
	
	@Override
	public byte block(byte[] data, boolean lastBlock) {
		PPEKK ppekk = eKasa.getPPEKK();
		// Kept so that a failed write or parse can trim the buffer back. For example, if 100 bytes
		// are held and a 50-byte block then fails, 100 bytes remain.
		int oldSize = baos.size();

		try {
			baos.write(data);
			if (lastBlock) {
				if(ppekk == null) {
					return (byte) -3;
				}
				try {
					Function.memory.open();
					// The bytes are decoded with the platform default charset. A JSON syntax error
					// falls through to the outer handler, which drops this block and returns
					// FM_ERROR_BAD_PARAMETER.
					Function.memory.installSchedule(new Gson().fromJson(new String(baos.toByteArray()), DbShedulerData.class));
					Function.memory.close();
					return 0x00;

				} catch (SQLException e) {
				}
				return (byte) -2;
			} else {
				// This block is buffered, but nothing is parsed until lastBlock is set.
				return 0;
			}
		} catch (Exception e) {
			// drop the data of the failed block, keep what was received before it
			byte[] previousData = baos.toByteArray();
			baos.reset();
			baos.write(previousData, 0, oldSize);
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}
}
