package sk.renbelix.ekasask.client.application;

/**
 * Nastavenia klienta (subor ppekk_client.config): adresa a port servera, zoznam zariadeni (ID PP
 * EKK) a aktivne zariadenie.
 */
public class Configuration {

	private String serverAddress;
	private int serverPort;
	private int[] devices = new int[0];
	private int activeDevice;

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int[] getDevices() {
		return devices;
	}

	public void setDevices(int[] devices) {
		this.devices = devices;
	}

	public int getActiveDevice() {
		return activeDevice;
	}

	public void setActiveDevice(int activeDevice) {
		this.activeDevice = activeDevice;
	}
}
