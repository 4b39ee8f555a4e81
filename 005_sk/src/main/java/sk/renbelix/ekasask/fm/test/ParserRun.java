/*
 * Command-line entry point for the file-driven parser. It builds a Config from the arguments
 * (port, log level, folder, certification endpoint) and installs the Daemon with it. It then
 * connects a fiscal interface to localhost on the configured port and starts a
 * ParserServerRunnable thread, with a new ParserRun as its listener. As listener it prints file
 * errors, ignores processed-file reports, and on stop uninstalls the Daemon and exits the JVM.
 */
package sk.renbelix.ekasask.fm.test;

import java.util.logging.Level;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.config.Config;
import sk.renbelix.ekasask.fm.interfaces.ServerParserListener;

public class ParserRun implements ServerParserListener
{
	public ParserRun() {
	}

	public static void main(String[] args)
	{
		try
		{
			Daemon.getInstance();
			Config config = new Config();
			// The default port is 30000; the "-port:" argument overrides it.
			config.setSuperserver(30000);

			if( args != null )
			{
				// Nastavim konfiguraciu parsera
				for(String arg : args) {
					// Arguments are matched with contains, not startsWith, so an argument holding
					// "-port:" anywhere is treated as the port option.
					if ( arg.contains("-port:") ) {
						try
						{
							// "-port:4000".split(":")[1] gives "4000"; a non-numeric value falls
							// back to 30000.
							config.setSuperserver(Integer.parseInt(arg.split(":")[1]));
						}
						catch(Exception e)
						{
							config.setSuperserver(30000);
						}
					}
					else if (arg.contains("-log:")) {
						// Only the first character after ':' counts, so "-log:INFO" is read as
						// 'I'; any other letter leaves the logging level unchanged.
						char logging = arg.split(":")[1].charAt(0);
						switch (logging)
						{
							case 'A':
								config.setLogging(Level.ALL);
								break;
							case 'I':
								config.setLogging(Level.INFO);
								break;
							default: break;
						}
					}
					else if (arg.contains("-folder:")) {
						try {
							// Splitting only at the first ':' keeps the rest whole, so
							// a path such as "C:\x" stays "C:\x".
							config.setPath(arg.split(":", 2)[1]);
						}
						catch (Exception e)
						{
							config.setPath("");
						}
					}
					else if (arg.contains("-cert")) {
						// certifikacne prostredie
						Configuration.setSfsUrl("iekasa.financnasprava.sk/mdu/soap/services/v2");
					}
					else if (arg.contains("-hwchdu:")) {
					}
				}
			}
			else
			{
				// This branch runs only for a null array; an empty argument array keeps the 30000
				// set above.
				config.setSuperserver(30000);
			}

			Daemon.getInstance().install(config);

			TcpDriverSwHandshake address = new TcpDriverSwHandshake("127.0.0.1", config.getSuperserverPort());

			LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(address);

			Thread parser = new Thread(new ParserServerRunnable(fmInterface, new ParserRun()));
			parser.start();

		} catch (Exception e) {
			// Any startup failure uninstalls the Daemon and exits with status 0.
			Daemon.logger.error("", e);
			Daemon.getInstance().uninstall();
			System.exit(0);
		}
	}

	@Override
	public void fileReadWriteError(Exception e) {
		System.out.println(e.getMessage());
	}

	@Override
	public void fileProcessed(int result, StringBuilder info) {

	}

	@Override
	public void stopParser() {
		// The Daemon is uninstalled before System.exit, because nothing after the exit call runs.
		Daemon.getInstance().uninstall();
		System.out.println();
		System.out.print("Parser ukonceny!");
		System.exit(0);
	}
}
