/*
 * Polls for a command file in the working directory on each timer tick and passes recognised
 * commands to the GUI listener. FmWatcherScheduler runs it on a daemon Timer at a fixed period;
 * each run reads every line of _fm.command, deletes the file, then handles the lines in order.
 */
package sk.torviro.ekasask.fmwatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;

/**
 * Trieda zabezpecuje cinnost planovaneho vlakna pre monitorovanie prikazoveho suboru
 */
public class FmWatcherRunnable extends TimerTask {

	private static final Logger logger = LoggerManager.getLogger(FmWatcherRunnable.class.getName());
	private GUIThreadListener listener;

	public FmWatcherRunnable(GUIThreadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		File file = new File(System.getProperty("user.dir") + "/_fm.command");
		List<String> commands = new ArrayList<String>();
		if (file.exists()) { // Ak nastala nejaka udalost vykonaj ju
			String row;
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				while ((row = br.readLine()) != null) {
					commands.add(row);
				}
				// The file is deleted after reading so the same commands are not run again on the
				// next tick.
				br.close();
				file.delete();
				for (String command : commands) {
					// Lines are matched exactly and case-sensitively; any line other than STOP is
					// ignored.
					switch (command) { // Vykonaj prikaz
						case FmWatcherCommands.STOP :
							listener.processFinished(4, false); // 4 = kod ukoncenia
							break;
					}
				}
			} catch (IOException e) {
				// If reading fails the file is not deleted, so the next tick tries it again.
				logger.error("Nedá sa čítať súbor _fm.command");
			}
		}
	}
}
