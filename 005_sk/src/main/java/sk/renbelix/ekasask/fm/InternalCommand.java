/*
 * Handles an internal control command named by its first parameter, and only "SYSTRAY" triggers
 * any action. For that command on a TCP client connection, the client socket is detached from its
 * driver and from the daemon's server driver. Its read timeout is cleared and it is passed to
 * Server.forwardClientSocket. Every other identifier returns 0 without doing anything.
 */
package sk.renbelix.ekasask.fm;

import java.io.IOException;
import java.net.Socket;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.client.server.Server;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.communication.AppDriverTcpIpClient;
import sk.renbelix.ekasask.fm.util.Hex;

public class InternalCommand extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(InternalCommand.class.getName());

	private static final String SYSTRAY 				= "SYSTRAY"; 

	private String commandIdentification;

	public InternalCommand(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		
		if (fm.isDbOk() == false) {
			return -2;
		}

		byte status = parseParams();
		if (status != 0) {
			return status;
		}

		// hand the client socket over to the tray application server
		if (commandIdentification.equals(SYSTRAY) && driver instanceof AppDriverTcpIpClient) {
			// The socket is captured before the driver is stopped and then removed from the server
			// driver, so the tray server alone handles it; a timeout of 0 means reads never time
			// out.
			Socket socket = ((AppDriverTcpIpClient) driver).getSocket();
			((AppDriverTcpIpClient) driver).stopDriver(false);
			Daemon.getInstance().getServerDriver().removeSocket(socket);
			try {
				socket.setSoTimeout(0);
				Server.forwardClientSocket(socket);
			} catch (IOException e) {
				return -3;
			}
			
		}

		return status;
	}

	@Override
	protected byte parseParams() {
		try {
			commandIdentification = params[0];
			// Any identifier other than SYSTRAY is accepted whatever the parameter count, while
			// SYSTRAY must be the only parameter.
			if (!commandIdentification.equals(SYSTRAY) || params.length == 1) {
				return 0;
			}

			return Constant.FM_ERROR_PARAMETER_COUNT;
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}
}
