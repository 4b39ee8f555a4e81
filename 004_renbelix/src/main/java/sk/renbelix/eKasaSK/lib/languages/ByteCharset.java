package sk.renbelix.eKasaSK.lib.languages;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-byte charset defined by a table of 256 chars: byte value i decodes to lookupTable[i].
 * Subclasses set lookupTable in their constructor. A char missing from the table cannot be
 * encoded (the encoder's unmappable-character action applies, by default '?').
 */
public abstract class ByteCharset extends Charset {

	protected char[] lookupTable;

	private Map<Character, Byte> encodeMap;

	protected ByteCharset(String canonicalName, String[] aliases) {
		super(canonicalName, aliases);
	}

	@Override
	public boolean contains(Charset cs) {
		// Only this very instance counts as contained, even if another charset has the same table.
		return cs == this;
	}

	@Override
	public CharsetDecoder newDecoder() {
		// Each byte decodes to exactly one char, and each char encodes to one byte.
		return new CharsetDecoder(this, 1.0f, 1.0f) {
			@Override
			protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
				while (in.hasRemaining()) {
					if (!out.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					// & 0xFF turns the signed bytes -128..-1 into table indices 128..255.
					out.put(lookupTable[in.get() & 0xFF]);
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}

	@Override
	public CharsetEncoder newEncoder() {
		final Map<Character, Byte> map = getEncodeMap();
		return new CharsetEncoder(this, 1.0f, 1.0f) {
			@Override
			protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
				while (in.hasRemaining()) {
					// Peeks without consuming, so an unmappable char is still at the input
					// position when it is reported.
					char c = in.get(in.position());
					Byte b = map.get(c);
					if (b == null) {
						// This is checked before output space, so an unmappable char is reported
						// even when the output buffer is full.
						return CoderResult.unmappableForLength(1);
					}
					if (!out.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					out.put(b);
					in.position(in.position() + 1);
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}

	/**
	 * Built once, on first use. It is synchronized so that concurrent newEncoder calls share one
	 * complete map.
	 */
	private synchronized Map<Character, Byte> getEncodeMap() {
		if (encodeMap == null) {
			Map<Character, Byte> map = new HashMap<>();
			// Walking down from the last index means a char that appears at several indices
			// encodes to the lowest one.
			for (int i = lookupTable.length - 1; i >= 0; i--) {
				map.put(lookupTable[i], (byte) i);
			}
			encodeMap = map;
		}
		return encodeMap;
	}
}
