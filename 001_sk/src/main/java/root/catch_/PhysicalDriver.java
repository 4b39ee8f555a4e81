/*
 * Transport that FrameProtocol runs on: setup, connect, start, writing and reading byte blocks,
 * purge, status, release and disconnect.
 */
package root.catch_;

import root.void_.PortException;

public interface PhysicalDriver {

	void init() throws PortException;

	void connect() throws PortException;

	void write(byte[] buf) throws PortException;

	byte[] read() throws PortException;

	void purge();

	int getStatus();

	void release();

	void disconnect() throws PortException;

	void start() throws PortException;

	PhysicalDriver.Answer query(boolean create);

	/**
	 * Three-valued result of query, with Unknown alongside Yes and No.
	 */
	public static enum Answer {

		Yes, No, Unknown
	};
}
