package sk.renbelix.eKasaSK.lib.communication.jssc;

import static org.junit.Assert.assertEquals;

import jssc.SerialPort;
import jssc.SerialPortTimeoutException;

import org.junit.Test;

import sk.renbelix.eKasaSK.lib.FMStateListener;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.holder.FMSignalEvent;
import sk.renbelix.eKasaSK.lib.holder.FMStateEvent;

public class SerialDriverTest {

	/** A device holding CTS low while read waits is signalled once, not on every wait pass. */
	@Test
	public void ctsHeldLowIsSignalledOnce() throws Exception {
		SerialPort port = new SerialPort("test") {
			private int polls;

			@Override
			public boolean setDTR(boolean enabled) {
				return true;
			}

			@Override
			public int getInputBufferBytesCount() {
				return ++polls > 5 ? 1 : 0;
			}

			@Override
			public boolean isCTS() {
				return false;
			}

			@Override
			public byte[] readBytes(int byteCount) {
				return new byte[] { 42 };
			}
		};
		final int[] signals = new int[1];
		LowLevelFMInterface fm = new LowLevelFMInterface();
		fm.addFMStateListener(new FMStateListener() {
			@Override
			public void fmSignal(FMSignalEvent event) {
				signals[0]++;
			}

			@Override
			public void fmState(FMStateEvent event) {
			}
		});

		assertEquals(42, new SerialDriver(port).read(fm));
		assertEquals(1, signals[0]);
	}

	/**
	 * A handshake reply other than 17 or 19 is returned as the byte read, not lost to the next probe,
	 * and 0xFF is a byte like any other, not the -1 of no reply (error 64).
	 */
	@Test
	public void handshakeReplyIsReturned() throws Exception {
		final byte reply = (byte) 0xFF;
		SerialPort port = new SerialPort("test") {
			private boolean replied;

			@Override
			public boolean setDTR(boolean enabled) {
				return true;
			}

			@Override
			public int getInputBufferBytesCount() {
				return 0;
			}

			@Override
			public boolean writeInt(int singleInt) {
				return true;
			}

			@Override
			public byte[] readBytes(int byteCount, int timeout) throws SerialPortTimeoutException {
				if (replied)
					throw new SerialPortTimeoutException("test", "readBytes", timeout);
				replied = true;
				return new byte[] { reply };
			}
		};
		SerialDriverSwHandshake driver = new SerialDriverSwHandshake(port);
		driver.recvTimeout = 0;
		assertEquals(reply, driver.read(new LowLevelFMInterface()));
	}
}
