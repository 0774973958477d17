/*
 * Converts between bytes and standard base64 text: A-Z, a-z, 0-9, '+' and '/', with '=' padding.
 * It works through two lookup tables that the static block fills once when the class loads. encode
 * packs each 3 input bytes into 4 table characters and pads a final 1 or 2 byte tail. decode first
 * compacts whitespace out of a copy of the text, then reverses the mapping group by group. Both
 * directions map null to null, and decode returns null for malformed text instead of throwing.
 */
package codec.base64;

/**
 * Base64Codec provides base64 conversion and validation.
 * 
 */
public final class Base64Codec implements TextCodec {

    /**
     * Only space, CR, LF and tab count as whitespace; decode drops them anywhere in the text
     * before it checks the length.
     */
    protected static boolean isWhitespace(final char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    protected static boolean isPadding(final char c) {
        return (c == '=');
    }

    /**
     * The c < 128 test must come first because DECODE_TABLE has 128 entries, so a higher char
     * would index past its end; '=' maps to -1, so padding is not an alphabet character.
     */
    protected static boolean isAlphabetChar(final char c) {
        return (c < 128) && (DECODE_TABLE[c] != -1);
    }

    /**
     * Accepts any character that may appear in base64 text at all, with no regard to its position.
     */
    protected static boolean isValidChar(final char c) {
        return isWhitespace(c) || isPadding(c) || isAlphabetChar(c);
    }

    /**
     * 将二进制输入编码为Base64字符串输出。
     * 
     * @param input 二进制输入
     * @return Base64字符串输出
     */
    public String encode(final byte[] input) {

        if (null == input) {
            return null;
        }

        // Length is counted in bits, so inputRem is 0, 8 or 16, the bits left after the full
        // 3-byte groups; an empty array yields the empty string.
        final int inputLen = input.length * 8;
        if (0 == inputLen) {
            return "";
        }

        final int inputRem = inputLen % 24;
        final int groups = inputLen / 24; // 完整的三字节组数
        // One extra 4-char block holds a 1 or 2 byte tail, e.g. 4 bytes give groups 1, inputRem 8,
        // n 2 and 8 output chars.
        final int n = (inputRem == 0) ? groups : (groups + 1);
        char encodeArray[] = null;
        encodeArray = new char[n * 4];
        byte value1, value2, value3, low4, low2, high6, high4, high2;
        int i = 0, j = 0;
        for (i = 0; i < groups; i++) {
            value1 = input[j++];
            value2 = input[j++]; // next byte
            value3 = input[j++]; // next byte
            low4 = (byte) (value2 & 0x0F); // 第二字节的低4位
            low2 = (byte) (value1 & 0x03); // 第一字节的低2位
            // A negative byte sign-extends when shifted, and the XOR clears the copied sign bits
            // that land in the kept low bits: 0xFF >> 2 is -1, and -1 ^ 0xc0 cast to byte is 0x3F
            // = 63. high4 and high2 use the same trick with 0xf0 and 0xfc.
            high6 = (byte) ((value1 & ~0x7F) != 0 ? ((value1 >> 2) ^ 0xc0)
                           : (value1 >> 2));
            high4 = (byte) ((value2 & ~0x7f) != 0 ? ((value2 >> 4) ^ 0xf0)
                           : (value2 >> 4));
            high2 = (byte) ((value3 & ~0x7f) != 0 ? ((value3 >> 6) ^ 0xfc)
                           : (value3 >> 6));
            // Worked example: "Man" is 77, 97, 110. high6 19 gives 'T', 6 | 1 << 4 = 22 gives 'W',
            // 1 << 2 | 1 = 5 gives 'F', and 110 & 0x3f = 46 gives 'u', so the result is "TWFu".
            encodeArray[i * 4 + 0] = ENCODE_TABLE[high6];
            encodeArray[i * 4 + 1] = ENCODE_TABLE[high4 | low2 << 4];
            encodeArray[i * 4 + 2] = ENCODE_TABLE[low4 << 2 | high2];
            encodeArray[i * 4 + 3] = ENCODE_TABLE[value3 & 0x3f];
        }
        // One leftover byte: its 8 bits fill the first char and the top of the second, whose low 4
        // bits are zero, and two '=' complete the block.
        if (inputRem == 8) {
            value1 = input[j];
            low2 = (byte) (value1 & 0x03); // 第一字节的低2位
            high6 = (byte) ((value1 & ~0x7F) != 0 ? ((value1 >> 2) ^ 0xc0)
                           : (value1 >> 2));
            encodeArray[i * 4 + 0] = ENCODE_TABLE[high6];
            encodeArray[i * 4 + 1] = ENCODE_TABLE[low2 << 4];
            encodeArray[i * 4 + 2] = '=';
            encodeArray[i * 4 + 3] = '=';
        } else if (inputRem == 16) {
            // Two leftover bytes: 16 bits fill three chars, the third with its low 2 bits zero,
            // and one '=' completes the block.
            value1 = input[j];
            value2 = input[j + 1]; // next byte
            low4 = (byte) (value2 & 0x0F); // 第二字节的低4位
            low2 = (byte) (value1 & 0x03); // 第一字节的低2位
            high6 = (byte) ((value1 & ~0x7F) != 0 ? ((value1 >> 2) ^ 0xc0)
                           : (value1 >> 2));
            high4 = (byte) ((value2 & ~0x7f) != 0 ? ((value2 >> 4) ^ 0xf0)
                           : (value2 >> 4));
            encodeArray[i * 4 + 0] = ENCODE_TABLE[high6];
            encodeArray[i * 4 + 1] = ENCODE_TABLE[high4 | low2 << 4];
            encodeArray[i * 4 + 2] = ENCODE_TABLE[low4 << 2];
            encodeArray[i * 4 + 3] = '=';
        }

        return new String(encodeArray);
    }

    /**
     * 将Base64字符串输入解码为二进制输出。
     * 
     * @param input Base64字符串输入
     * @return 二进制输出
     */
    public byte[] decode(final String input) {
        if (null == input) {
            return null;
        }
        // toCharArray gives a fresh array, so removeWhitespace can compact it in place without
        // touching input; afterwards only the first inputLen chars are meaningful.
        final char[] inputArray = input.toCharArray();
        final int inputLen = removeWhitespace(inputArray);
        // After whitespace is dropped the length must be a multiple of 4, so "TQ=" returns null;
        // text that is all whitespace gives an empty array.
        if (inputLen % 4 != 0) {
            return null;
        }
        final int n = inputLen / 4;
        if (n == 0) {
            return new byte[0];
        }
        byte[] decodeBytes = null;
        int b1, b2, b3, b4;
        boolean t1, t2, t3, t4;
        int i = 0, j = 0, k = 0;
        // Sized for n full groups; when the last group carries padding, the bytes are copied into
        // a shorter array below.
        decodeBytes = new byte[3 * n];
        // Each group except the last must be four alphabet characters, so an '=' before the final
        // group makes decode return null.
        for (i = 0; i < n - 1; i++, k++) {
            // compute indexes
            t1 = isAlphabetChar(inputArray[j]);
            t2 = isAlphabetChar(inputArray[j + 1]);
            t3 = isAlphabetChar(inputArray[j + 2]);
            t4 = isAlphabetChar(inputArray[j + 3]);
            if (!t1 || !t2 || !t3 || !t4) {
                return null;
            }
            b1 = DECODE_TABLE[inputArray[j++]];
            b2 = DECODE_TABLE[inputArray[j++]];
            b3 = DECODE_TABLE[inputArray[j++]];
            b4 = DECODE_TABLE[inputArray[j++]];

            // convert to bytes
            decodeBytes[k * 3 + 0] = (byte) (b1 << 2 | b2 >> 4);
            decodeBytes[k * 3 + 1] = (byte) ( ( (b2 & 0x0F) << 4) | ( (b3 >> 2) & 0x0F));
            // The byte cast keeps only the low 2 bits of b3, placed above the 6 bits of b4.
            decodeBytes[k * 3 + 2] = (byte) (b3 << 6 | b4);
        }
        // The last group is checked by hand: its first two chars must be alphabet characters, and
        // its last two decide whether it yields 3, 1 or 2 bytes.
        t1 = isAlphabetChar(inputArray[j++]);
        t2 = isAlphabetChar(inputArray[j++]);
        if (!t1 || !t2) {
            return null;
        }
        b1 = DECODE_TABLE[inputArray[j - 2]];
        b2 = DECODE_TABLE[inputArray[j - 1]];
        t3 = isAlphabetChar(inputArray[j++]);
        t4 = isAlphabetChar(inputArray[j++]);

        // With no padding, the full 3*n array is returned as is.
        if (t3 && t4) {
            b3 = DECODE_TABLE[inputArray[j - 2]];
            b4 = DECODE_TABLE[inputArray[j - 1]];
            // convert to bytes
            decodeBytes[k * 3 + 0] = (byte) (b1 << 2 | b2 >> 4);
            decodeBytes[k * 3 + 1] = (byte) ( ( (b2 & 0x0F) << 4) | ( (b3 >> 2) & 0x0F));
            decodeBytes[k * 3 + 2] = (byte) (b3 << 6 | b4);
            return decodeBytes;
        }
        // Two '=' leave one byte, and the low 4 bits of b2 carry no data and must be zero: "TQ=="
        // (19, 16) decodes to 19 << 2 | 16 >> 4 = 77, while "TR==" returns null.
        if (isPadding(inputArray[j - 2]) && isPadding(inputArray[j - 1])) {
            // 两个填充字符：检测数据的有效性
            if ( ( (b2 & 0x0F) != 0)) {
                return null;
            }
            // convert to bytes
            final byte[] decodeBytes2 = new byte[3 * k + 1];
            System.arraycopy(decodeBytes, 0, decodeBytes2, 0, 3 * k);
            decodeBytes2[k * 3 + 0] = (byte) (b1 << 2 | b2 >> 4);
            return decodeBytes2;
        }
        // Any other ending is rejected unless it is an alphabet char followed by '='; for example
        // "TQ=A" returns null here.
        if (!t3 || !isPadding(inputArray[j - 1])) {
            return null;
        }
        // 其余情况按一个填充字符处理：检测数据的有效性
        b3 = DECODE_TABLE[inputArray[j - 2]];
        // One '=' leaves two bytes, and the low 2 bits of b3 must be zero: "TWE=" (19, 22, 4)
        // decodes to 77 and (6 << 4) | 1 = 97.
        if ((b3 & 0x03) != 0) {
            return null;
        }
        // convert to bytes
        final byte[] decodeBytes2 = new byte[3 * k + 2];
        System.arraycopy(decodeBytes, 0, decodeBytes2, 0, 3 * k);
        decodeBytes2[k * 3 + 0] = (byte) (b1 << 2 | b2 >> 4);
        decodeBytes2[k * 3 + 1] = (byte) ( ( (b2 & 0x0F) << 4) | ( (b3 >> 2) & 0x0F));
        return decodeBytes2;
    }

    /**
     * Moves each non-whitespace char left over the removed ones, keeping their order, and returns
     * how many were kept; chars past that count keep their old values. A null array counts as 0.
     */
    protected static int removeWhitespace(final char[] chars) {
        if (chars == null) {
            return 0;
        }
        int newSize = 0;
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            if ( !isWhitespace(chars[i])) {
                chars[newSize++] = chars[i];
            }
        }
        return newSize;
    }

    /**
     * Indexed by char values below 128; the -1 entries mark characters outside the alphabet, and
     * isAlphabetChar relies on them.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    /**
     * Maps a 6-bit value to its alphabet character; every index that encode computes lies in
     * 0..63.
     */
    private static final char[] ENCODE_TABLE = new char[64];

    static {
        // in decodeTable, initializing all chars to -1
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            // All 128 entries start at -1, so any character not set below stays invalid.
            DECODE_TABLE[i] = -1;
        }
        // then set corresponding alphabets to its 'index inside the alphabet'
        for (int i = 'Z', j = 25; i >= 'A'; i--, j--)
            DECODE_TABLE[i] = (byte) j;
        for (int i = 'z', j = 51; i >= 'a'; i--, j--)
            DECODE_TABLE[i] = (byte) j;
        for (int i = '9', j = 61; i >= '0'; i--, j--)
            DECODE_TABLE[i] = (byte) j;
        // Together these give A-Z 0-25, a-z 26-51, 0-9 52-61, '+' 62 and '/' 63, the inverse of
        // the ENCODE_TABLE built below.
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (int i = 0; i <= 25; i++)
            ENCODE_TABLE[i] = (char) ('A' + i);

        for (int i = 0, j = 26; j <= 51; i++, j++)
            ENCODE_TABLE[j] = (char) ('a' + i);

        for (int i = 0, j = 52; j <= 61; i++, j++)
            ENCODE_TABLE[j] = (char) ('0' + i);
        ENCODE_TABLE[62] = (char) '+';
        ENCODE_TABLE[63] = (char) '/';
    }
}
