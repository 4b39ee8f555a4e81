/*
 * Holds runtime settings: an InitConfiguration, a superserver port, a path, a log level and REST
 * credentials. clone copies every field into a new Config.
 */
package sk.renbelix.ekasask.fm.config;

import java.util.logging.Level;

import sk.renbelix.ekasask.fm.data.InitConfiguration;

public class Config implements Cloneable {
	private InitConfiguration configuration;
	private int superserverPort;
	private String path = "";
	private Level logLevel = null;
	private String restUser = "admin";
	private String restPassword = "1111";

	public InitConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * When the given configuration has a serverPort, it overwrites the superserver port. A null
	 * conf or a null serverPort keeps the previous port, and a later setSuperserver call replaces
	 * it again.
	 */
	public void setConfiguration(InitConfiguration conf) {
		configuration = conf;
		if (conf != null && conf.serverPort != null) {
			superserverPort = conf.serverPort;
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLogging(Level logging) {
		this.logLevel = logging;
	}

	public Level getLogging() {
		return logLevel;
	}

	public void setSuperserver(int port) {
		superserverPort = port;
	}

	public int getSuperserverPort() {
		return superserverPort;
	}

	public String getRestUser() {
		return restUser;
	}

	public void setRestUser(String restUser) {
		this.restUser = restUser;
	}

	public String getRestPassword() {
		return restPassword;
	}

	public void setRestPassword(String restPassword) {
		this.restPassword = restPassword;
	}

	/**
	 * Builds a new Config directly rather than through super.clone, so no
	 * CloneNotSupportedException can arise. The clone shares the same InitConfiguration object as
	 * the original, so changing its fields affects both.
	 */
	@Override
	public Config clone() {
		Config clone = new Config();
		clone.configuration = this.configuration;
		clone.superserverPort = this.superserverPort;
		clone.path = this.path;
		clone.logLevel = this.logLevel;
		clone.restUser = this.restUser;
		clone.restPassword = this.restPassword;

		return clone;
	}
}
