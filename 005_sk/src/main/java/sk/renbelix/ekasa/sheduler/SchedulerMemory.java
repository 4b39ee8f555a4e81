/*
 * Keeps an in-memory map of schedules loaded from the database and keyed by scheduler id, and
 * writes new or changed schedules back through ShedulerDataStorage. Each save in installSchedule
 * is followed by reloadData, so the map is refreshed from the table after every write. Schedules
 * can come from the Scheduler.shd name=value file or from .ini files in the working directory,
 * which yield once-only ppekk schedules. activateAllSchedules works on whatever is in the map, so
 * data must be loaded first; it starts threads or daily timers for active schedules.
 */
package sk.renbelix.ekasa.sheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.db.ShedulerDataStorage;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;
import sk.renbelix.ekasask.fm.enums.ConfigurationIdent;

public class SchedulerMemory {

	private static final Logger logger = LoggerManager.getLogger(SchedulerMemory.class.getName());

	/**
	 * Rebuilt from scratch on each reload; getShedules hands out this same map, so callers see
	 * later reloads.
	 */
	private final Map<Integer, DbShedulerData> scheduleData = new HashMap<Integer, DbShedulerData>();
	/**
	 * Opened in the constructor and shared by every load and save until close is called.
	 */
	private ShedulerDataStorage dbSource = null;

	public SchedulerMemory() {
		dbSource = new ShedulerDataStorage();
		dbSource.open();
		// A SQLException here is only logged, so the object is still created, possibly with an
		// empty map.
		try {
			reloadData();
		} catch (SQLException e) {
			logger.fatal("Database error", e);
		}
	}

	public void reloadData() throws SQLException {
		// When the database is not usable the map keeps its previous contents instead of being
		// cleared.
		if (!dbSource.isDbOK()) {
			return;
		}
		scheduleData.clear();
		for (DbShedulerData shedule : dbSource.loadShedules(null)) { // Načítame všetky schedule predtým uložené v databáze
			scheduleData.put(shedule.getSchedulerId(), shedule);
		}

	}

	public void installSchedule(DbShedulerData shedule) throws SQLException {
		try {
			ContentValues content = new ContentValues();
			// -1 marks a schedule without an id yet, so a fresh id is taken from storage.
			if (shedule.getSchedulerId() == -1) {
				content.put(Rows.shedulerDeviceID.row(), dbSource.getNextShedulerId()); // Načítame ďalšie id pre schedulera
			} else {
				content.put(Rows.shedulerDeviceID.row(), shedule.getSchedulerId());
			}
			content.put(Rows.shedulerEmail.row(), shedule.getEmail());
			content.put(Rows.shedulerBackupEmail.row(), shedule.getBackupEmail());
			content.put(Rows.shedulerDU.row(), (shedule.isDu() ? 1 : 0));
			content.put(Rows.shedulerPPEKK.row(), (shedule.isPpekk() ? 1 : 0));
			content.put(Rows.shedulerTime.row(), shedule.getTime());
			content.put(Rows.shedulerRepeat.row(), shedule.getRepeat());
			content.put(Rows.shedulerDelay.row(), shedule.getDelay());
			content.put(Rows.shedulerSMTP.row(), shedule.getSmtp());
			content.put(Rows.shedulerDevice.row(), shedule.getDeviceId());
			content.put(Rows.shedulerEvent.row(), shedule.getEvent().getId());
			content.put(Rows.shedulerActive.row(), shedule.isActive() ? 1 : 0);
			// The row to write is picked by the device and event pair, not by scheduler id.
			dbSource.saveData(Tables.fmShedule.table(), content, Rows.shedulerDevice.row() + " = " + shedule.getDeviceId() + " AND " + Rows.shedulerEvent.row() + " = " + shedule.getEvent().getId());
			reloadData(); // nanovo načítame udaje
		} catch (Exception e) {
			// Any failure, including one from reloadData, is rethrown as a SQLException that
			// carries only the message, with no cause attached.
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Returns true only when the whole file was read and the schedule installed; a missing file, a
	 * bad number or a failed install all end in the empty catch and return false.
	 */
	public boolean loadSheduleFromFile() {
		try {
			DbShedulerData schedule = new DbShedulerData();
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("Scheduler.shd"), "UTF8"));
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// split drops trailing empty parts, so "email=" gives one part and "smtp=a=b"
					// gives three, and both lines are skipped.
					String[] dataIdent = line.split("=");
					if (dataIdent.length != 2) {
						continue;
					}
					switch (ConfigurationIdent.fromName(dataIdent[0])) {
						case email :
							schedule.setEmail(dataIdent[1]);
							break;
						case backupEmail :
							schedule.setBackupEmail(dataIdent[1]);
							break;
						case du :
							// Only the exact text 1 means true; any other value sets false.
							schedule.setDu((dataIdent[1].equals("1") ? true : false));
							break;
						case ppekk :
							schedule.setPPEKK((dataIdent[1].equals("1") ? true : false));
							break;
						case time :
							schedule.setTime(dataIdent[1]);
							break;
						case repeat :
							schedule.setRepeat(Integer.parseInt(dataIdent[1]));
							break;
						case delay :
							schedule.setDelay(Integer.parseInt(dataIdent[1]));
							break;
						case smtp :
							schedule.setSmtp(dataIdent[1]);
							break;
						case deviceId :
							schedule.setDeviceId(Integer.parseInt(dataIdent[1]));
							break;
					}
				}
				// Installed once after the whole file is read, so a later line for the same name
				// overrides an earlier one.
				installSchedule(schedule);
				return true;
			} finally {
				reader.close();
			}

		} catch (Exception e) {

		}
		return false;
	}

	public void deleteSchedulerFile() {
		// The result of delete is ignored, so a missing file is not reported.
		new File("Scheduler.shd").delete();
	}

	/**
	 * ppekk.ini gives id 1; any other .ini name gives the number between index 6 and the first
	 * dot, e.g. ppekk_12.ini gives 12. Schedules installed before a failure stay saved even though
	 * false is returned.
	 */
	public boolean installOnlyOnceAppliedShedules() {
		try {
			List<Integer> ppekkIds = new ArrayList<Integer>();
			for (File iniFile : Function.getFilesList(System.getProperty("user.dir"), null, new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".ini");
				}
			})) {
				if (iniFile.getName().equals("ppekk.ini")) {
					ppekkIds.add(1);
				} else {
					// A name that is shorter, or has no number in that place, throws an
					// exception that makes this method return false.
					ppekkIds.add(Integer.parseInt(iniFile.getName().substring(6, iniFile.getName().indexOf("."))));
				}
			}
			for (int ppekkId : ppekkIds) {
				// The true flag is passed here and false in deactivateOnlyOnceShedules.
				installSchedule(new DbShedulerData().getOnceOnlyShedule(ppekkId, true)); // Inštaluj jednorazový rozvrh pre ppekk
			}
			reloadData();
			return true;
		} catch (SQLException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
	}

	public void deactivateOnlyOnceShedules(final int fmId) throws SQLException {
		installSchedule(new DbShedulerData().getOnceOnlyShedule(fmId, false));
	}

	/**
	 * Each call starts new threads and timers, so calling it twice runs every active schedule
	 * twice.
	 */
	public void activateAllSchedules() {
		for (Map.Entry<Integer, DbShedulerData> scheduler : scheduleData.entrySet()) {
			DbShedulerData data = scheduler.getValue();
			if (!data.isActive()) { // Ak je "vypnuty" tak ho nespust
				continue;
			}
			// The once-only event marks a one-time ppekk schedule. A schedule can start several runnables at
			// once, since these checks are not exclusive.
			if (data.getEvent() == DbShedulerData.Event.onceOnly) { // aktivne ppekk raz
				new Thread(new ShedulerRunnable(SchedulerEvent.PPEKK_ONCE, data)).start();
			}
			if (data.isPpekk()) {
				new Thread(new ShedulerRunnable(SchedulerEvent.PPEKK, data)).start();
			}
			// An empty time string means no daily run.
			if (!data.getTime().equals("")) {
				// The time is read as hour:minute, e.g. 08:30 gives hour 8 and minute 30.
				int hour = Integer.parseInt(data.getTime().split(":")[0]);
				int minutes = Integer.parseInt(data.getTime().split(":")[1]);
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, hour);
				today.set(Calendar.MINUTE, minutes);
				today.set(Calendar.SECOND, 0);
				// The first run is today at that time, then every 24 hours; Timer runs a start
				// time that is already past at once. The daemon timer does not keep the JVM alive.
				java.util.Timer timer = new java.util.Timer(true);
				timer.schedule(new ShedulerRunnable(SchedulerEvent.TIME, data), today.getTime(), TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
			}
		}
	}

	public Map<Integer, DbShedulerData> getShedules() {
		return scheduleData;
	}

	/**
	 * Any exception during the scan returns the schedules collected up to that point.
	 */
	public ArrayList<DbShedulerData> getShedule(Integer deviceId) {
		ArrayList<DbShedulerData> data = new ArrayList<DbShedulerData>();
		try {
			for (Map.Entry<Integer, DbShedulerData> entry : scheduleData.entrySet()) {
				if (entry.getValue().getDeviceId() != deviceId) {
					continue;
				}
				data.add(entry.getValue());
			}
		} catch (Exception e) {

		}
		return data;
	}

	public void close() {
		// Closes the storage shared by reloadData and installSchedule.
		dbSource.close();
	}
}
