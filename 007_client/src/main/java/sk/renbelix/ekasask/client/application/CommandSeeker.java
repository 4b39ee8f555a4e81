package sk.renbelix.ekasask.client.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

/**
 * Sleduje prikazovy subor _ui.command v pracovnom adresari (zapisuje ho upgrader). Prikaz STOP
 * ukonci klienta. Subor sa po precitani zmaze, kazdy prikaz sa vykona raz.
 */
public class CommandSeeker implements Runnable {

	private static final Logger logger = LoggerManager.getLogger(CommandSeeker.class.getName());

	public static final String COMMAND_FILE = "_ui.command";
	public static final String STOP = "STOP";

	private Controller controller;
	private Thread thread = null;
	private volatile boolean running = false;
	private volatile boolean stopSignal = false;

	public CommandSeeker(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		running = true;
		try {
			while (!stopSignal) {
				File file = new File(System.getProperty("user.dir"), COMMAND_FILE);
				if (file.exists()) {
					List<String> commands = new ArrayList<String>();
					try {
						BufferedReader br = new BufferedReader(new FileReader(file));
						try {
							for (String row = br.readLine(); row != null; row = br.readLine()) {
								commands.add(row.trim());
							}
						} finally {
							br.close();
						}
						// The file is deleted only after a full read, so each command runs once.
						// If the read fails, the file stays and is read again a second later.
						file.delete();
					} catch (IOException e) {
						logger.error("Nedá sa čítať súbor " + COMMAND_FILE);
					}
					for (String command : commands) {
						if (STOP.equals(command)) {
							// Cleared before exit, so a stopThread call never waits on this loop.
							running = false;
							controller.exit();
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// stopThread
				}
			}
		} finally {
			// Cleared in finally, so the wait in stopThread ends even if the loop throws.
			running = false;
		}
	}

	public synchronized void startThread() {
		stopSignal = false;
		thread = new Thread(this, "CommandSeeker");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopThread() {
		stopSignal = true;
		// When called from the seeker's own thread, for example through STOP and exit, it must not
		// wait for itself, or it would never return.
		if (thread == null || thread == Thread.currentThread()) {
			return;
		}
		// The interrupt cuts the one-second sleep short, and the loop then sees stopSignal.
		thread.interrupt();
		while (running) {
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}
}
