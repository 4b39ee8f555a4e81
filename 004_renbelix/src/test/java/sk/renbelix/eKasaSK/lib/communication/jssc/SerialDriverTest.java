package sk.renbelix.eKasaSK.lib.communication.jssc;

import static org.junit.Assert.assertEquals;

import jssc.SerialPort;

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
}
