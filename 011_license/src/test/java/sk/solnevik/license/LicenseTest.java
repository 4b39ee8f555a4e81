package sk.solnevik.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest {

	/**
	 * Keys that are too short, not hexadecimal, or whose check sum can never match (a CRC is four
	 * hex digits) are refused as "Bad key".
	 */
	@Test
	public void malformedKeysAreRefused() {
		for (String key : new String[] { "", "12", "XYZ0123456789", "0123456789ABZZZZ" }) {
			try {
				License.decode(key);
				fail("accepted " + key);
			} catch (Exception e) {
				assertEquals("Bad key", e.getMessage());
			}
		}
	}
}
