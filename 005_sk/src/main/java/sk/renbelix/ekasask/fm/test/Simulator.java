/*
 * Starts the daemon as a superserver on port 30000, then launches one SimulatorRunnable thread per
 * line of config.txt so that several devices issue receipts against it at the same time.
 * loadConfig must run first, because main iterates over the static config array that it fills.
 */
package sk.renbelix.ekasask.fm.test;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.config.Config;

public class Simulator {
	public static String[] config;

	private static void loadConfig() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("config.txt"), StandardCharsets.UTF_8));
		String line = null;
		StringBuilder sb = new StringBuilder();
		String ls = System.lineSeparator();
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(ls);
			}
		} finally {
			br.close();
		}
		// Each line was rejoined with System.lineSeparator(), so split on that same separator.
		config = sb.toString().split(ls);
	}

	public static void main(String[] args) {
		

		try {
			loadConfig();
			Daemon.getInstance();
			Config cfg = new Config();
			cfg.setSuperserver(30000);
			Daemon.getInstance().install(cfg);
			for (String inputs : config) {
				String data[] = inputs.split(";");
				if (data.length > 1) {
					// Each line reads deviceNumber;connection;printerType;printerBaud, so for
					// example "2;COM3:9600;33;1" starts device 2. Lines with a single field, blank
					// lines among them, are skipped.
					new Thread(new SimulatorRunnable(Integer.parseInt(data[0]), data[1], Integer.parseInt(data[2]), Integer.parseInt(data[3]))).start();
				}
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric field or a line with only two or three fields,
			// is logged, then the daemon is uninstalled and the process exits, which also stops
			// threads that were already started.
			Daemon.logger.error("", e);
			Daemon.getInstance().uninstall();
			System.exit(0);
		}
	}
}
