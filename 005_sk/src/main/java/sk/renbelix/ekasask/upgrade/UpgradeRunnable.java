/*
 * Upgrades CHDU firmware on every configured device. run() gets device ids from the .ini file
 * names in the working directory. upgrade() unpacks each .upg archive in CHDU_FW and keeps the
 * newest version accepted by versionMAP for two slots: below 2.0 and 2.0 or above. It then reads
 * each device's CHDU version and pushes the file from the matching slot when the device is older.
 * Result lines go to _fmupgrade.result, whose first line is the status "1" or "0", and the
 * listener gets code 3.
 */
package sk.renbelix.ekasask.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKInfo;
import sk.renbelix.ekasask.client.packet.SendUpgradeRequest;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.Upgrade;
import sk.renbelix.ekasask.fm.EKasa;
import sk.renbelix.ekasask.fm.common.Compress;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;

public class UpgradeRunnable implements Runnable {

	private static final Logger logger = LoggerManager.getLogger(UpgradeRunnable.class.getName());

	/**
	 * Names of the entries unzipped into the working directory. Only the info file is read; the
	 * signature and binary are deleted right after unzipping.
	 */
	private static String upgInfo = "build_info.inf";
	private static String upgSig = "signature.sig";
	private static String upgBin = "upgrade.bin";
	private GUIThreadListener listener;
	/**
	 * Set by any per-device EKasaException; it makes upgrade() turn the status line into "0".
	 */
	private boolean isError = false;
	/**
	 * Keys are PPEKK versions with the debug 'd' removed; values are the CHDU versions accepted
	 * for each. For example, "2.9" accepts "2.4" and "2.5".
	 */
	private static Map<String, String[]> versionMAP = new HashMap<String, String[]>();

	static {
		// TODO: UPGRADE - pri kazdom novom chdu, ktore pribudne si valid verzie potrebne k ppekk dopiste
		versionMAP.put("2.6", new String[] { "2.4" });
		versionMAP.put("2.7", new String[] { "2.4" });
		versionMAP.put("2.9", new String[] { "2.4", "2.5" });
		//  2.4 -> 2.6 | 2.7
		//  2.4, 2.5 -> 2.9
	}

	public UpgradeRunnable(GUIThreadListener listener) {
		this.listener = listener;
	}

	public static class FileInfo {
		File file = null;
		Double version = 0.0;

		public FileInfo(File file, Double version) {
			super();
			this.file = file;
			this.version = version;
		}
	}

	/**
	 * Copies the file into memory in 256-byte chunks while available() reports bytes; the stream
	 * is closed in finally.
	 */
	private byte[] readUpgFile(File path) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(path);

		byte[] buffer = new byte[256];
		try {
			while (fis.available() > 0) {
				int l = fis.read(buffer);
				baos.write(buffer, 0, l);
			}

			return baos.toByteArray();
		} finally {
			fis.close();
		}
	}

	/**
	 * Upgrades only when the device version is strictly lower. For example, 2.4 against 2.5 sends
	 * the file, while 2.5 against 2.5 only reports that nothing was done. A null version or a
	 * missing slot gives the unsupported message.
	 */
	private String doUpgrade(PPEKK ppekk, Double fmVers, FileInfo upgVers, int fmId, String sn) throws Exception {
		String resultInfo = "";
		if (fmVers != null && upgVers != null && upgVers.version != null) {
			if (fmVers < upgVers.version) {
				SendUpgradeRequest request = SendUpgradeRequest.getInstance(ppekk.getId());
				request.setUpgrade(readUpgFile(upgVers.file));
				Upgrade upgrade = Upgrade.getInstance(new ByteArrayInputStream(request.getUpgrade()));
				ppekk.process(upgrade);
				resultInfo = "Dev " + fmId + " CHDU " + sn + " Upgrade OK (je nutne vykonat restart CHDU pre aktivaciu upgrade-u)";
			} else {
				resultInfo = "Dev " + fmId + " CHDU " + sn + " Upgrade sa nevykonal (verzia firmware-u je rovnaka alebo nizsia ako v CHDU)";
			}
		} else {
			resultInfo = "Dev " + fmId + " CHDU " + sn + " Nepodarilo sa vykonat upgrade (Nepodporovana verzia chdu alebo PPEKK)";
		}
		return resultInfo;
	}

	/**
	 * Both versions must be debug (contain 'd') or neither. For example, "2.9d" with "2.5d" strips
	 * to "2.9" and "2.5"; the map entry for "2.9" contains "2.5", so the result is true. "2.9"
	 * with "2.5d" returns false at once.
	 */
	private boolean isCHDUVersionValidToPPEKK(String chduVersion) {
		boolean versionCompatible = false;
		String ppekkVersion = PPEKKInfo.getVersion().toLowerCase();

		chduVersion = chduVersion.toLowerCase();

		// nemoze byt jedno z nich debugovacie a druhe nie a naopak
		if ((!ppekkVersion.contains("d") || !chduVersion.contains("d")) && (ppekkVersion.contains("d") || chduVersion.contains("d"))) return false;

		// chcem ziskat z verzie len to cislo bez znaku debugovacej verzie, pretoze tie sa necheckuju ale je len potrebna kompatibilta
		if (ppekkVersion.contains("d")) {
			ppekkVersion = ppekkVersion.replaceAll("d", "");
			chduVersion = chduVersion.replaceAll("d", "");
		}

		try {
			// A PPEKK version with no map entry makes get() return null; the loop then throws, the
			// empty catch swallows it, and the result is false.
			for (String mapCHDUVer : versionMAP.get(ppekkVersion)) {
				if (mapCHDUVer.equals(chduVersion)) versionCompatible = true;
			}
		} catch (Exception e) {
		}

		if (!versionCompatible) return false;
		else return true;
	}

	private List<String> upgrade(List<Integer> ids) throws Exception {
		List<String> results = new ArrayList<String>();
		results.add("1");
		String sn = "Nedostupne";
		Map<Integer, FileInfo> upgVers = new HashMap<Integer, FileInfo>();
		for (File upgFile : Function.getFilesList(System.getProperty("user.dir"), "CHDU_FW", new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".upg");
			}
		})) {
			Compress zip = new Compress(upgFile, System.getProperty("user.dir"));
			zip.unzip();
			new File(System.getProperty("user.dir") + "/" + upgSig).delete();
			new File(System.getProperty("user.dir") + "/" + upgBin).delete();
			File info = new File(System.getProperty("user.dir") + "/" + upgInfo);
			BufferedReader br = new BufferedReader(new FileReader(info));
			// The version is the third space-separated word after the first '=' on the info file's
			// first line. For example, "x=a b 2.5d" yields "2.5d", which is checked as-is and
			// parsed as 2.5.
			String data = br.readLine().split("=")[1].split(" ")[2];
			Double version = Double.parseDouble(data.replaceAll("d", ""));

			if (isCHDUVersionValidToPPEKK(data)) {
				if (version < 2.0) {
					try {
						// An empty slot makes get() return null, so the comparison throws and the
						// catch stores this archive as the first candidate.
						if (upgVers.get(1).version < version) {
							upgVers.put(1, new FileInfo(upgFile, version));
						}
					} catch (Exception e) {
						upgVers.put(1, new FileInfo(upgFile, version));
					}
				} else {
					try {
						if (upgVers.get(2).version < version) {
							upgVers.put(2, new FileInfo(upgFile, version));
						}
					} catch (Exception e) {
						upgVers.put(2, new FileInfo(upgFile, version));
					}
				}
			}
			br.close();
			info.delete();
		}
		// EKasaException is caught per device so the remaining devices still run; any other
		// exception leaves upgrade() and is handled in run().
		for (int fmId : ids) {
			try {
				PPEKK ppekk = EKasa.install(fmId).getPPEKK();
				GetChduInfo getChdu = GetChduInfo.getInstance();
				ppekk.process(getChdu);
				Double fmVers = Double.parseDouble(getChdu.getResponse().getVersion().replaceAll("d", ""));
				sn = getChdu.getResponse().getSn();
				if (fmVers < 2.0) {
					results.add(doUpgrade(ppekk, fmVers, upgVers.get(1), fmId, sn));
				} else {
					results.add(doUpgrade(ppekk, fmVers, upgVers.get(2), fmId, sn));
				}
			} catch (EKasaException e) {
				isError = true;
				results.add("Dev " + fmId + " CHDU " + sn + " Nepodarilo sa vykonat upgrade (" + e.getErrorCode() + "-" + e.getLocalizedMessage() + ")");
			}
		}
		// A size of 1 means only the status line exists, that is, no device ids were found.
		if (results.size() == 1) {
			results.add("EKasa nemala nakonfigurovany ziadny aktivny ppekk!");
		} else if (isError) {
			results.set(0, "0");
		}
		return results;
	}

	/**
	 * "ppekk.ini" maps to id 1; any other .ini name is parsed from index 6 up to the first dot, so
	 * "ppekk_2.ini" gives 2. A name not fitting this pattern throws before the try, so no result
	 * file is written and the listener is not called.
	 */
	public void run() {
		List<Integer> ppekkIds = new ArrayList<Integer>();
		for (File iniFile : Function.getFilesList(System.getProperty("user.dir"), null, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".ini");
			}
		})) {
			if (iniFile.getName().equals("ppekk.ini")) ppekkIds.add(1);
			else ppekkIds.add(Integer.parseInt(iniFile.getName().substring(6, iniFile.getName().indexOf("."))));
		}
		boolean upgradeFinished;
		List<String> resultRows = new ArrayList<String>();
		try {
			resultRows = upgrade(ppekkIds);
			upgradeFinished = true;
		} catch (Exception e) {
			// When upgrade() throws, resultRows is still the empty list, so "0" becomes the status
			// line, followed by the stack trace.
			if (resultRows.isEmpty()) resultRows.add("0");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			resultRows.add(sw.toString());
			logger.info("Nepodarilo sa vytvorit result subory!");
			e.printStackTrace();
			upgradeFinished = false;
		} finally {
			try {
				// Written in both outcomes, UTF-8, relative to the working directory; a write
				// failure is only printed.
				Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("_fmupgrade.result"), "UTF-8"));
				try {
					for (String resultRow : resultRows) {
						out.write(resultRow + "\n");
					}
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// upgradeFinished is true even when some devices failed; only an exception escaping
		// upgrade() makes it false.
		listener.processFinished(3, upgradeFinished);
	}
}
