/*
 * Implements Base64 with the A-Z, a-z, 0-9, '+', '/' alphabet and '=' padding. encode walks the
 * input in three-byte groups and pads the final partial group. decode strips whitespace in place
 * and requires a multiple of four characters. It decodes every group but the last strictly, then
 * handles the last group according to how many padding characters it has. Both directions use the
 * lookup tables filled in the static block, and any malformed input makes decode return null.
 */
package app.codec;

public final class Base64Codec implements Codec {

	protected static boolean isWhitespace(char ch) {
		return ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r'));
	}

	protected static boolean isPadding(char ch) {
		return (ch == '=');
	}

	protected static boolean isAlphabetChar(char ch) {
		// The ch < 128 test runs first, so the table is never indexed past its 128 entries.
		return ((ch < 128) && (DECODE_TABLE[ch] != -1));
	}

	protected static boolean isValidChar(char ch) {
		return (isWhitespace(ch) || isPadding(ch) || isAlphabetChar(ch));
	}

	public Boolean validate(String enchr) {
		if (enchr == null) {
			return Boolean.FALSE;
		}

		for (int i = 0; i < enchr.length(); i++) {
			if (!isValidChar(enchr.charAt(i))) {
				return Boolean.FALSE;
			}
		}
		// The multiple-of-four test counts the raw length, whitespace included.
		if (enchr.length() % 4 != 0) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public String encode(byte[] byt) {
		if (byt == null) {
			return null;
		} else {
			int bnum = (8 * byt.length);
			if (bnum == 0) {
				return "";
			}
			int rem = bnum % 24;
			int full_chars = bnum / 24;
			// Four characters are written per started group. For example, 4 bytes are 32 bits: one
			// full group plus a remainder of 8, so 8 characters ending in "==".
			int chars_needed = (rem == 0 ? full_chars : full_chars + 1);
			char[] enchr = null;

			enchr = new char[chars_needed * 4];

			int ac = 0;
			int bc = 0;

			for (int i = 0; i < full_chars; i++) {
				byte b1 = byt[bc++];
				byte b2 = byt[bc++];
				byte b3 = byt[bc++];

				byte pb3 = (byte) (b3 & 0x3f);
				byte pb2 = (byte) (b2 & 0x0f);
				byte pb1 = (byte) (b1 & 0x03);

				// Right-shifting a negative byte copies its sign bit, and the XOR clears those
				// copies: 0x80 >> 2 is -32, and after XOR 0xc0 and the byte cast it becomes 32,
				// the correct top six bits.
				byte mb1 = (b1 & 0x80) != 0 ? (byte) ((b1 >> 2) ^ 0xc0)
						: (byte) (b1 >> 2);
				byte mb2 = (b2 & 0x80) != 0 ? (byte) ((b2 >> 4) ^ 0xf0)
						: (byte) (b2 >> 4);
				byte mb3 = (b3 & 0x80) != 0 ? (byte) ((b3 >> 6) ^ 0xfc)
						: (byte) (b3 >> 6);

				enchr[ac++] = ENCODE_TABLE[mb1];
				// Each middle index joins the low bits of one byte with the high bits of the next,
				// so it always stays within 0 to 63.
				enchr[ac++] = ENCODE_TABLE[mb2 | (pb1 << 4)];
				enchr[ac++] = ENCODE_TABLE[pb2 << 2 | mb3];
				enchr[ac++] = ENCODE_TABLE[pb3];
			}

			// A remainder of 8 means one leftover byte (two characters and two pads); 16 means two
			// leftover bytes (three characters and one pad).
			if (rem == 8) {
				byte b1 = byt[bc];
				byte pb1 = (byte) (b1 & 0x03);
				byte mb1 = (b1 & 0x80) != 0 ? (byte) ((b1 >> 2) ^ 0xc0)
						: (byte) (b1 >> 2);
				enchr[ac++] = ENCODE_TABLE[mb1];
				enchr[ac++] = ENCODE_TABLE[pb1 << 4];
				enchr[ac++] = PAD;
				enchr[ac++] = PAD;
			} else if (rem == 16) {
				byte b1 = byt[bc];
				byte b2 = byt[bc + 1];
				byte pb2 = (byte) (b2 & 0x0F);
				byte pb1 = (byte) (b1 & 0x03);

				byte mb1 = (b1 & 0x80) != 0 ? (byte) ((b1 >> 2) ^ 0xc0)
						: (byte) (b1 >> 2);
				byte mb2 = (b2 & 0x80) != 0 ? (byte) ((b2 >> 4) ^ 0xf0)
						: (byte) (b2 >> 4);

				enchr[ac++] = ENCODE_TABLE[mb1];
				enchr[ac++] = ENCODE_TABLE[mb2 | (pb1 << 4)];
				enchr[ac++] = ENCODE_TABLE[pb2 << 2];
				enchr[ac++] = PAD;
			}
			return new String(enchr);
		}
	}

	public byte[] decode(String enchr) {
		if (enchr == null) {
			return null;

		} else {
			char[] chrs = enchr.toCharArray();
			int clen = stripWhitespace(chrs);

			if (clen % 4 != 0) {
				return null;
			}

			// bnum counts four-character groups, not bytes. The buffer is sized for three bytes
			// per group and trimmed when the last group is padded.
			int bnum = clen / 4;

			if (bnum == 0) {
				return new byte[0];
			}

			byte[] byt = null;
			char c1 = 0;
			char c2 = 0;

			byte b1 = 0;
			byte b2 = 0;

			int bc = 0;
			int ac = 0;

			byt = new byte[bnum * 3];

			// Every group except the last must be four alphabet characters; padding or
			// whitespace-free junk here returns null.
			for (int i = 0; i < bnum - 1; i++) {
				char c3;
				char c4;
				if (!isAlphabetChar(c1 = chrs[ac++]) || !isAlphabetChar(c2 = chrs[ac++])
						|| !isAlphabetChar(c3 = chrs[ac++])
						|| !isAlphabetChar(c4 = chrs[ac++])) {
					return null;
				}
				b1 = DECODE_TABLE[c1];
				b2 = DECODE_TABLE[c2];
				byte b3 = DECODE_TABLE[c3];
				byte b4 = DECODE_TABLE[c4];
				// Worked example "TWFu" has values 19, 22, 5, 46: 19<<2 | 22>>4 = 77, (22&15)<<4 |
				// 5>>2 = 97, and 5<<6 | 46 = 366, which the cast keeps as 110, giving "Man".
				byt[bc++] = (byte) ((b1 << 2) | ((byte) (b2 >> 4)));
				byt[bc++] = (byte) (((b2 & 0x0F) << 4) | ((byte) (b3 >> 2) & 0x0F));
				byt[bc++] = (byte) ((b3 << 6) | b4);
			}
			if (!isAlphabetChar(c1 = chrs[ac++]) || !isAlphabetChar(c2 = chrs[ac++])) {
				return null;
			}
			b1 = DECODE_TABLE[c1];
			b2 = DECODE_TABLE[c2];

			byte b3 = 0;
			byte b4 = 0;

			char c3 = chrs[ac++];
			char c4 = chrs[ac++];

			// A last group with no padding yields three more bytes, and the full buffer is
			// returned.
			if (isAlphabetChar(c3) && isAlphabetChar(c4)) {
				b3 = DECODE_TABLE[c3];
				b4 = DECODE_TABLE[c4];
				byt[bc++] = (byte) ((b1 << 2) | ((byte) (b2 >> 4)));
				byt[bc++] = (byte) (((b2 & 0x0F) << 4) | ((byte) (b3 >> 2) & 0x0F));
				byt[bc++] = (byte) ((b3 << 6) | b4);

				return byt;

			} else if (isPadding(c3) && isPadding(c4)) {
				// With two pads only one byte remains, so the low four bits of the second value
				// must be zero. For example, "TQ==" gives 19<<2 | 16>>4 = 77.
				if ((b2 & 0x0F) != 0) {
					return null;
				} else {
					byte[] tb = new byte[bc + 1];
					System.arraycopy(byt, 0, tb, 0, bc);
					tb[bc] = (byte) ((b1 << 2) | ((byte) (b2 >> 4)));

					return tb;
				}

			} else if (!isAlphabetChar(c3) || !isPadding(c4)) {
				return null;
			} else {
				// Otherwise one trailing pad is expected: two bytes are kept, and the low two bits
				// of the third value must be zero. A '=' in the third slot is rejected above.
				b3 = DECODE_TABLE[c3];

				if ((b3 & 0x03) != 0) {
					return null;
				} else {
					byte[] tb = new byte[bc + 2];
					System.arraycopy(byt, 0, tb, 0, bc);
					tb[bc++] = (byte) ((b1 << 2) | ((byte) (b2 >> 4)));
					tb[bc] = (byte) (((b2 & 0x0F) << 4) | ((byte) (b3 >> 2) & 0x0F));

					return tb;
				}
			}
		}
	}

	/**
	 * Same in-place compaction as in HexCodec: returns how many characters were kept, and stale
	 * ones remain after that count.
	 */
	protected static int stripWhitespace(char[] chrs) {
		if (chrs == null) {
			return 0;
		} else {
			int bc = 0;
			int ac = 0;
			int clen = chrs.length;

			for (bc = 0; bc < clen; bc++) {
				if (!isWhitespace(chrs[bc])) {
					chrs[ac++] = chrs[bc];
				}
			}

			return ac;
		}
	}

	/**
	 * Declared before the static block, so both arrays exist when it fills them. A -1 in
	 * DECODE_TABLE marks a character outside the alphabet.
	 */
	private static final byte[] DECODE_TABLE = new byte[128];
	private static final char[] ENCODE_TABLE = new char[64];

	static {
		for (int i = 0; i < 128; i++) {
			DECODE_TABLE[i] = -1;
		}

		for (int i = 'Z'; i >= 'A'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'A');
		}
		for (int i = 'z'; i >= 'a'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '9'; i >= '0'; i--) {
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		// ENCODE_TABLE is the inverse of DECODE_TABLE: A-Z map to 0-25, a-z to 26-51, 0-9 to
		// 52-61, '+' to 62 and '/' to 63.
		for (int i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (char) ('A' + i);
		}
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			ENCODE_TABLE[i] = (char) ('a' + j);
		}
		for (int i = 52, j = 0; i <= 61; i++, j++) {
			ENCODE_TABLE[i] = (char) ('0' + j);
		}
		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	private static final char PAD = '=';
}
