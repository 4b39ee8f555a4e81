package sk.renbelix.ekasask.command.internal.response;

/**
 * Holds the configuration as raw text; nothing here parses or checks it.
 */
public class GetConfigurationInfoResponse {

	//Configuration
	private String configuration;

	/**
	 * Constructor
	 * @param configuration
	 */
	private GetConfigurationInfoResponse(String configuration){
		this.configuration = configuration;
	}
	
	/**
	 * Create a new instance with data.
	 * @param configuration
	 * @return
	 */
	public static GetConfigurationInfoResponse getInstance(String configuration){
		return new GetConfigurationInfoResponse(configuration);
	}

	/**
	 * @return the configuration
	 */
	public String getConfiguration() {
		return configuration;
	}
}
