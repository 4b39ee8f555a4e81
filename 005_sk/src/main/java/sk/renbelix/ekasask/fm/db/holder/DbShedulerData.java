/*
 * A mutable settings record with non-null defaults for every string, flag and enum, filled through
 * setters or the chained getOnceOnlyShedule call. Its two enums turn stored integer ids back into
 * constants, falling back to the first constant for unknown ids. toJson and toString both
 * serialize the whole object with Gson.
 */
package sk.renbelix.ekasask.fm.db.holder;

import com.google.gson.Gson;

public class DbShedulerData {

	/**
	 * Ids for Event.standard and Event.onceOnly, also usable where only the integer is stored.
	 */
	public static final int STANDARD = 0;
	public static final int ONCE_ONLY = 1;

	/**
	 * What a schedule does; the id is stored in the SHEDULER_TYPE_PROCESS column.
	 */
	public enum Type {
		technicalData(0), vatChange(1);

		private final int id;

		Type(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Linear scan over the constants; an unknown id such as 5 yields technicalData rather than
		 * null or an exception.
		 */
		public static Type getType(int id) {
			for (Type type : values()) {
				if (type.id == id) {
					return type;
				}
			}
			return technicalData;
		}
	}

	/**
	 * When a schedule runs (repeated or once only); the id is stored in the SHEDULER_TYPE column.
	 */
	public enum Event {
		standard(STANDARD), onceOnly(ONCE_ONLY);

		private final int id;

		Event(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * As with Type.getType, any id other than 0 or 1 maps to standard.
		 */
		public static Event getEvent(int id) {
			for (Event event : values()) {
				if (event.id == id) {
					return event;
				}
			}
			return standard;
		}
	}
	
	private String email = "";
	private String backupEmail = "";
	private String time = "";
	private String smtp = "";

	private boolean du = false;
	private boolean ppekk = false;
	private boolean active = true;

	private int repeat = 0;
	private int delay = 0;
	private Type type = Type.technicalData;
	private Event event = Event.standard;
	private String data = "";

	/**
	 * Both ids stay null until set; the getters report that as -1.
	 */
	private Integer deviceId = null;
	private Integer shedulerId = null;

	public DbShedulerData(){}

	/**
	 * Mutates and returns this instance rather than building a new one, so the call can be chained
	 * after the constructor; other fields keep their current values.
	 */
	public DbShedulerData getOnceOnlyShedule(int deviceId, boolean active){
		this.deviceId = deviceId;
		this.event = Event.onceOnly;
		this.active = active;
		return this;
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	/**
	 * Returns -1 when no id is set, so callers never see null here even though the return type is
	 * Integer.
	 */
	public Integer getSchedulerId() {
		if (this.shedulerId == null){
			return -1;
		}
		return shedulerId;
	}

	public void setSchedulerId(Integer shedulerId) {
		this.shedulerId = shedulerId;
	}

	public Integer getDeviceId() {
		if (deviceId == null){
			return -1;
		}
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public String getEmail() {
		return email;
	}

	public String getBackupEmail() {
		return backupEmail;
	}

	public String getTime() {
		return time;
	}

	public boolean isDu() {
		return du;
	}

	public boolean isPpekk() {
		return ppekk;
	}

	public boolean isActive() {
		return active;
	}

	public Type getType() {
		return type;
	}

	public int getRepeat() {
		return repeat;
	}

	public int getDelay() {
		return delay;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setBackupEmail(String backupEmail) {
		this.backupEmail = backupEmail;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setDu(boolean du) {
		this.du = du;
	}

	public void setPPEKK(boolean ppekk) {
		this.ppekk = ppekk;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Convert class to a Json string
	 * @return Json string object
	 */
	public String toJson(){
		// Gson writes enums by constant name, for example "onceOnly", not by their integer id, and
		// by default leaves out fields that are null, such as an unset deviceId.
		return new Gson().toJson(this);
	}

	/**
	 * The schedule as the variable 213 gives it: its JSON, the form SetSchedulerData takes.
	 */
	@Override
	public String toString() {
		return toJson();
	}

}
