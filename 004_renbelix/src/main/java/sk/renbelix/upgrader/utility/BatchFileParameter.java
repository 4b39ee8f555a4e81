package sk.renbelix.upgrader.utility;

/**
 * One parameter of a java launch line that BatchFile adds, replaces or removes.
 */
public class BatchFileParameter {

	/**
	 * SINGLE: a token on its own ("%*"); PAIRED: a name token followed by a value token
	 * ("-cp" "lib/a.jar"); PAIRED_COLON: name and value in one token ("-log:A").
	 */
	public enum ParameterType {
		SINGLE,
		PAIRED,
		PAIRED_COLON
	}

	/**
	 * ADD: set the value, adding the parameter when it is absent; ADD_NOEXIST: add the parameter
	 * only when it is absent; REMOVE: remove the parameter (and its value).
	 */
	public enum ParameterAction {
		ADD,
		ADD_NOEXIST,
		REMOVE
	}

	private String name;
	private ParameterType type;
	private ParameterAction action;
	private String value;
	private boolean ignoreCase;

	/**
	 * Plain holder: values are stored as given, without checks, and cannot change afterwards.
	 */
	public BatchFileParameter(String name, ParameterType type, ParameterAction action, String value, boolean ignoreCase) {
		this.name = name;
		this.type = type;
		this.action = action;
		this.value = value;
		this.ignoreCase = ignoreCase;
	}

	public String getName() {
		return name;
	}

	public ParameterType getType() {
		return type;
	}

	public ParameterAction getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}
}
