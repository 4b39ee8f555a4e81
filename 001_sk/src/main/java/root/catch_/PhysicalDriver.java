package root.catch_;

import root.void_.do_;

/**
 * Byte-level transport below FrameProtocol; query's Answer adds Unknown to a yes or no result.
 */
public interface PhysicalDriver {

	void init() throws do_;

	void connect() throws do_;

	void write(byte[] buf) throws do_;

	byte[] read() throws do_;

	void purge();

	int getStatus();

	void release();

	void disconnect() throws do_;

	void start() throws do_;

	PhysicalDriver.Answer query(boolean create);

	public static enum Answer {

		Yes, No, Unknown
	};
}
