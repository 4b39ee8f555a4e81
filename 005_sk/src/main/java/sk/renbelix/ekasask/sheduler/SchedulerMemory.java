/*
 * Keeps scheduler records from ShedulerDataStorage in an in-memory map and turns the active ones
 * into background threads and timer tasks. Records reach the database through installSchedule: as
 * defaults built for each .ini file, from the Scheduler.shd file, or from callers. Every install
 * reloads the map so that it mirrors the table. activateAllSchedules reads only that map, so it
 * must run after the installs it should pick up. The constructor opens the database and loads
 * once; open reopens and reloads only when the connection is not OK, and close releases it.
 */
package sk.renbelix.ekasask.sheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.common.Formatter;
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
     * Keyed by scheduler id. getShedules returns this same map, so callers see each reload.
     */
    private final Map<Integer, DbShedulerData> scheduleData = new HashMap<>();
    private ShedulerDataStorage dbSource = null;
    /**
     * A daemon timer, so pending tasks do not keep the JVM alive. It is replaced on each
     * activation because a cancelled Timer cannot accept new tasks.
     */
    private Timer timer = new Timer(true);

    public SchedulerMemory(){
        dbSource = new ShedulerDataStorage();
        dbSource.open();
        try {
            reloadData();
        } catch (SQLException e) {
            logger.fatal("Database error", e);
        }
    }

    public void open(){
        if(!dbSource.isDbOK()) {
            dbSource.open();
            try {
                reloadData();
            } catch (SQLException e) {
                logger.fatal("Database error", e);
            }
        }
    }

    /**
     * When the database is not OK the map is left as it is instead of being cleared, so the
     * previous records remain.
     */
    public void reloadData() throws SQLException {
        if(dbSource.isDbOK()){
            scheduleData.clear();
            for(DbShedulerData shedule :  dbSource.loadShedules(null)){
                scheduleData.put(shedule.getSchedulerId(), shedule);
            }
        }
    }

    /**
     * Builds one default technical-data schedule for each .ini file in the working directory, with
     * the standard event and a delay of 30. That is the combination activateAllSchedules starts
     * immediately and repeats every 30 days.
     */
    public void installDefaultSchedule() throws SQLException{
        List<Integer> ppekkIds = new ArrayList<>();
        for(File iniFile : Function.getFilesList(System.getProperty("user.dir"), null, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".ini");
            }
        })){
            if(iniFile.getName().equals("ppekk.ini")){
                ppekkIds.add(1);
            }else {
                // For other .ini names the device id is the text from index 6 up to the first dot,
                // so "ppekk_12.ini" gives 12. A non-numeric part throws NumberFormatException.
                ppekkIds.add(Integer.parseInt(iniFile.getName().substring(6, iniFile.getName().indexOf("."))));
            }
        }
        for(Integer id : ppekkIds){
            DbShedulerData data = new DbShedulerData();
            data.setDeviceId(id);
            data.setType(DbShedulerData.Type.technicalData);
            data.setEvent(DbShedulerData.Event.standard);
            data.setDelay(30);
            installSchedule(data);
        }
    }

    /**
     * Writes every field of the schedule, storing booleans as 1 or 0 and enums as their ids, then
     * reloads the map.
     */
    public void installSchedule(DbShedulerData shedule) throws SQLException {
        try {
            ContentValues content = new ContentValues();
            content.put(Rows.shedulerEmail.row(), shedule.getEmail());
            content.put(Rows.shedulerBackupEmail.row(), shedule.getBackupEmail());
            content.put(Rows.shedulerDU.row(), shedule.isDu() ? 1 : 0);
            content.put(Rows.shedulerPPEKK.row(), shedule.isPpekk() ? 1 : 0);
            content.put(Rows.shedulerTime.row(), shedule.getTime());
            content.put(Rows.shedulerRepeat.row(), shedule.getRepeat());
            content.put(Rows.shedulerDelay.row(), shedule.getDelay());
            content.put(Rows.shedulerSMTP.row(), shedule.getSmtp());
            content.put(Rows.shedulerDevice.row(), shedule.getDeviceId());
            content.put(Rows.shedulerEvent.row(), shedule.getEvent().getId());
            content.put(Rows.shedulerActive.row(), shedule.isActive() ? 1 : 0);
            content.put(Rows.shedulerType.row(), shedule.getType().getId());
            content.put(Rows.shedulerData.row(), shedule.getData());

            dbSource.saveData(Tables.fmShedule.table(),
                    content,
                    Rows.shedulerDevice.row() + " = " + shedule.getDeviceId() + " AND " +
                            Rows.shedulerEvent.row() + " = " + shedule.getEvent().getId() + " AND " +
                            Rows.shedulerType.row() + " = " + shedule.getType().getId());
            reloadData();
        }catch (Exception e){
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * method to load all Scheduler settings from Scheduler File
     */
    public boolean loadSheduleFromFile(){
        try{
            DbShedulerData schedule = new DbShedulerData();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Files.newInputStream(Paths.get("Scheduler.shd")), StandardCharsets.UTF_8));
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    String[] dataIdent = line.split("=");
                    // Lines that do not split into exactly two parts are skipped, such as lines
                    // with no '=' or with an '=' inside the value.
                    if(dataIdent.length == 2) {
                        switch (ConfigurationIdent.fromName(dataIdent[0])) {
                            case deviceId:
                                schedule.setDeviceId(Integer.parseInt(dataIdent[1]));
                            break;
                            case email:
                                schedule.setEmail(dataIdent[1]);
                            break;
                            case backupEmail:
                                schedule.setBackupEmail(dataIdent[1]);
                            break;
                            case du:
                                // A flag is true only for the exact value "1".
                                schedule.setDu(dataIdent[1].equals("1"));
                            break;
                            case ppekk:
                                schedule.setPPEKK(dataIdent[1].equals("1"));
                            break;
                            case time:
                                schedule.setTime(dataIdent[1]);
                            break;
                            case repeat:
                                schedule.setRepeat(Integer.parseInt(dataIdent[1]));
                            break;
                            case delay:
                                schedule.setDelay(Integer.parseInt(dataIdent[1]));
                            break;
                            case smtp:
                                schedule.setSmtp(dataIdent[1]);
                            break;
                            default: break;
                        }
                    }
                }
                installSchedule(schedule);
            } finally {
                // Closing in finally releases the file even when parsing or installing throws.
                reader.close();
            }
            return true;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Removes rows whose shedulerDeviceID column equals the given id. The map keeps those records
     * until reloadData runs.
     */
    public void deleteSchedule(int schedulerId) throws SQLException {
        dbSource.deleteData(Tables.fmShedule.table(),Rows.shedulerDeviceID.row() + " = " + schedulerId);
    }

    public boolean deleteSchedulerFile(){
        return new File("Scheduler.shd").delete();
    }

    /**
     * Maps VAT level ids 1 to 3 onto VAT_TYPE; any other id gives null.
     */
    private VAT_TYPE getVatType(int levelId){
        switch (levelId){
            case 1: return VAT_TYPE.BASED; //Zakladna
            case 2: return VAT_TYPE.REDUCED; //Znizena
            case 3: return VAT_TYPE.FREE; //Vlna sadzba
            default: return null;
        }
    }

    /**
     * Cancels every task on the shared timer, then schedules each active record in the map. The
     * technicalData checks are independent, so one record can start several triggers.
     */
    public void activateAllSchedules(){
        timer.cancel();
        timer = new Timer(true);
        Map.Entry<Integer, DbShedulerData> scheduler;

        for(Iterator<Map.Entry<Integer, DbShedulerData>> i = this.scheduleData.entrySet().iterator(); i.hasNext();) {
            scheduler = i.next();
            DbShedulerData data = scheduler.getValue();

            if(data.isActive()) {
                switch (data.getType()) {
                    case technicalData:
                        if (data.getEvent() == DbShedulerData.Event.onceOnly) { // Naplanny interval - vykon raz
                            // The PPEKK_ONCE and PPEKK triggers run on new threads of their own,
                            // not on the timer.
                            new Thread(new ShedulerRunnable(SchedulerEvent.PPEKK_ONCE, data)).start();
                        }
                        if (data.isPpekk()) { //Pri preoblepeni na novy den
                            new Thread(new ShedulerRunnable(SchedulerEvent.PPEKK, data)).start();
                        }
                        if (!data.getTime().isEmpty()) { //Vykon podla casu zadaneho uzivatelom
                            // The time is "HH:mm". For example, "07:30" sets today at 07:30:00 and
                            // repeats every 86,400,000 ms. If that moment has already passed,
                            // Timer runs the first execution at once.
                            int hour = Integer.parseInt(data.getTime().split(":")[0]);
                            int minutes = Integer.parseInt(data.getTime().split(":")[1]);

                            Calendar today = Calendar.getInstance();
                            today.set(Calendar.HOUR_OF_DAY, hour);
                            today.set(Calendar.MINUTE, minutes);
                            today.set(Calendar.SECOND, 0);

                            timer.schedule(new ShedulerRunnable(SchedulerEvent.TIME, data), today.getTime(), TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                        }
                        // Only a delay of exactly 30 qualifies. The task starts now and repeats
                        // every 30 days, which is 2,592,000,000 ms.
                        if (data.getEvent() == DbShedulerData.Event.standard && data.getDelay() == 30) { //Interval podla nastaveneho oneskorenia v dnoch, spusteny hned

                            Calendar today = Calendar.getInstance();
                            Timer timer = new Timer(true);
                            timer.schedule(new ShedulerRunnable(SchedulerEvent.PPEKK, data), today.getTime(), TimeUnit.MILLISECONDS.convert(data.getDelay(), TimeUnit.DAYS));
                        }
                    break;
                    case vatChange:
                        if (!data.getTime().isEmpty()) { //Vykon podla casu zadaneho uzivatelom pre zmenu dph
                            // Stored in a static field of Function before the timer fires, so the
                            // task reads it when it runs. A later vatChange record overwrites it.
                            Function.futureDateForVat = getFutureDate(data);
                            // The time holds yyyyMMddHHmm, and "01" is appended as the seconds so
                            // it fits the 14-character pattern. This task runs once.
                            timer.schedule(new ShedulerRunnable(SchedulerEvent.DATE_ONCE, data), Formatter.get().parseDate("yyyyMMddHHmmss", data.getTime() + "01"));
                        }
                    break;
                    default: break;
                }
            }
        }
    }

    /**
     * Builds "yyyyMMdd;" from the first eight characters of the time. Each CRLF-separated data row
     * then adds its field 1 and the VAT type of its field 2, or "X;X;" when field 2 is "0". For
     * the rows "a;20;1" and "b;10;0" the tail is "20;BASED;X;X;".
     */
    private String getFutureDate(DbShedulerData data){
        String[] values = data.getData().split("\r\n"); //separate rows by CRLF
        StringBuilder futureDate = new StringBuilder();
        futureDate.append(data.getTime(), 0, 8).append(";");
        for(String row : values){ //rows for each dph level
            if(row.split(";")[2].equals("0")){
                futureDate.append("X;X;");
            }else {
                futureDate.append(row.split(";")[1]).append(";").append(getVatType(Integer.parseInt(row.split(";")[2]))).append(";");
            }
        }
        return futureDate.toString();
    }

    public Map<Integer, DbShedulerData> getShedules(){
        return this.scheduleData;
    }

    /**
     * Collects the records whose device id equals the argument. An exception during the loop
     * returns whatever was collected so far.
     */
    public ArrayList<DbShedulerData> getShedule(Integer deviceId){
        ArrayList<DbShedulerData> data = new ArrayList<>();
        try {
            for (Map.Entry<Integer, DbShedulerData> entry : this.scheduleData.entrySet()) {
                if(Objects.equals(entry.getValue().getDeviceId(), deviceId)) {
                    data.add(entry.getValue());
                }
            }
            return data;
        }catch (Exception e){
            return data;
        }
    }

    public void close(){
        dbSource.close();
    }
}
