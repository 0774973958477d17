/*
 * Converts between byte arrays and hexadecimal text. encode writes two lowercase digits per byte,
 * with an optional separator between bytes. decode first removes every occurrence of a marker
 * string, then uses stripWhitespace to squeeze spaces, tabs and line breaks out of the character
 * array in place. It then turns each remaining pair of characters into one byte through hexValue.
 * validate only checks the characters and the length. Malformed input makes decode return null
 * instead of throwing.
 */
package app.codec;

public final class HexCodec implements Codec {

	/**
	 * True for whitespace or a hex digit in either case; validate rejects every other character.
	 */
	protected static boolean isSkippable(char c) {
		return (isWhitespace(c) || isHexDigit(c));
	}

	public Boolean validate(String encoded) {
		if (encoded == null) {
			return Boolean.FALSE;
		}

		for (int i = 0; i < encoded.length(); i++) {
			if (!isSkippable(encoded.charAt(i))) {
				return Boolean.FALSE;
			}
		}
		// Length parity is taken on the raw string, before any whitespace is removed.
		if (encoded.length() % 2 != 0) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Encodes an array of bytes into a single string (no whitespace or line
	 * breaks). Alphabetic characters in the encoded string will always be
	 * lowercase.
	 * 
	 * @param bytes
	 * @return
	 */
	public String encode(byte[] bytes) {
		return encode(bytes, null);
	}

	/**
	 * Encodes an array of bytes into a string, inserting the given separator
	 * between consecutive bytes when it is not null. Alphabetic characters
	 * in the encoded string will always be lowercase.
	 * 
	 * @param bytes
	 * @param whitespace
	 * @return
	 */
	public String encode(byte[] bytes, String whitespace) {
		if (bytes == null) {
			return null;
		} else {
			int bufferCapacity = 2 * bytes.length;

			if (bufferCapacity == 0) {
				return "";
			} else {
				StringBuffer encoded = new StringBuffer(bufferCapacity);

				for (int i = 0; i < bytes.length; i++) {
					// The unsigned shift plus mask picks the high nibble even for negative bytes:
					// for 0xff the int is -1, >>> 4 gives 0x0fffffff, and & 0x0f gives 15, so 'f'.
					encoded.append(HEX_DIGITS[(bytes[i] >>> 4) & 0x0f]);
					encoded.append(HEX_DIGITS[bytes[i] & 0x0f]);
					// The separator goes only between bytes: {1, 2} with " " gives "01 02", with
					// no trailing separator.
					if ((whitespace != null) && (i < bytes.length - 1)) {
						encoded.append(whitespace);
					}
				}

				return encoded.toString();
			}
		}
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Decodes a string containing hexadecimal digits into an array of bytes.
	 * This method ignores all occurrances of the ignored end marker.
	 * 
	 * @param hex
	 * @return
	 */
	public byte[] decode(String hex) {
		return decode(hex, "\ufffd\ufffd");
	}

	/**
	 * Decodes a string containing hexadecimal digits into an array of bytes.
	 * This method ignores all occurrances of the ignored end marker.
	 * 
	 * @param hex
	 * @param IGNORED_END_MARKER
	 * @return
	 */
	public byte[] decode(String hex, String IGNORED_END_MARKER) {
		if (hex == null) {
			return null;
		} else {
			int index = -1;

			while ((index = hex.lastIndexOf(IGNORED_END_MARKER)) != -1) {
				hex = hex.substring(0, index)
						+ hex.substring(index + IGNORED_END_MARKER.length());
			}

			hex.replaceAll(IGNORED_END_MARKER, "");

			char[] buffer = hex.toCharArray();
			// After compaction only the first bufferLen characters are meaningful, so the loop
			// below reads by inPos and stops after decoded.length pairs.
			int bufferLen = stripWhitespace(buffer);

			// An odd number of non-whitespace characters returns null; no characters at all
			// returns an empty array.
			if (bufferLen % 2 != 0) {
				return null;
			} else if (bufferLen / 2 == 0) {
				return new byte[0];
			} else {
				byte[] decoded = new byte[bufferLen / 2];
				int inPos = 0;
				int outPos = 0;

				while (outPos < decoded.length) {
					int b = 0;
					int bits = 0;

					b = hexValue(buffer[inPos++]);

					// A non-hex character anywhere makes the whole call return null, and any bytes
					// already produced are dropped.
					if (b == -1) {
						return null;
					}

					// The high nibble comes first: "0a" gives (0 << 4) + 10 = 10, and "ff" gives
					// 240 + 15 = 255, which the byte cast stores as -1.
					bits = b << 4;
					b = hexValue(buffer[inPos++]);

					if (b == -1) {
						return null;
					}

					bits += b;
					decoded[outPos++] = (byte) bits;
				}

				return decoded;
			}
		}
	}

	/**
	 * Returns 0 to 15 for a hex digit in either case, and -1 otherwise, which is the sentinel
	 * decode checks for.
	 */
	protected static int hexValue(char c) {
		int value = -1;

		if (c >= '0' && c <= '9') {
			value = c - '0';
		} else if (c >= 'a' && c <= 'f') {
			value = 10 + (c - 'a');
		} else if (c >= 'A' && c <= 'F') {
			value = 10 + (c - 'A');
		}

		return value;
	}

	protected static boolean isWhitespace(char c) {
		switch (c) {
		case ' ':
		case '\t':
		case '\n':
		case '\r':
			return true;
		default:
			return false;
		}
	}

	protected static boolean isHexDigit(char c) {
		if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'f'))
				|| ((c >= 'A') && (c <= 'F'))) {
			return true;
		}
		return false;
	}

	/**
	 * Moves each non-whitespace character left over the gaps and returns how many were kept. Slots
	 * past that count keep stale contents, and a null array counts as zero.
	 */
	protected static int stripWhitespace(char[] buffer) {
		if (buffer == null) {
			return 0;
		} else {
			int readPos = 0;
			int writePos = 0;

			for (readPos = 0; readPos < buffer.length; readPos++) {
				if (!isWhitespace(buffer[readPos])) {
					buffer[writePos++] = buffer[readPos];
				}
			}

			return writePos;
		}
	}
}
