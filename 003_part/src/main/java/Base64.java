/**
 * Base64の文字判定と、4文字単位のデコード/3バイト単位のエンコードを行うクラス
 * 
 * @see StreamBase64
 */
public class Base64
{
    /**
     * The index in this array is the 6-bit value, so this is the inverse of value().
     */
    private static final char[] ALPHABET =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
		.toCharArray();

    private static final char PAD = '=';

    /**
     * ホワイトスペース(空白、タブ、改行)かどうか
     */
    protected static boolean isWhiteSpace( char c )
    {
	return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * Base64のデータ文字かどうか
     */
    protected static boolean isData( char c )
    {
	return value( c ) >= 0;
    }

    /**
     * パディング文字かどうか
     */
    protected static boolean isPad( char c )
    {
	return c == PAD;
    }

    /**
     * Maps a character to 0..63 by alphabet range, for example 'a' to 26 and '0' to 52; any other
     * character, '=' included, gives -1.
     */
    private static int value( char c )
    {
	if( c >= 'A' && c <= 'Z' )
	    return c - 'A';
	if( c >= 'a' && c <= 'z' )
	    return c - 'a' + 26;
	if( c >= '0' && c <= '9' )
	    return c - '0' + 52;
	if( c == '+' )
	    return 62;
	if( c == '/' )
	    return 63;
	return -1;
    }

    /**
     * 4文字のBase64をデコードする
     * 
     * @param quad
     *            デコードする文字
     * @param len
     *            quadの文字数(4)
     * @return デコード後のデータ列、不正な並びの場合はnull
     */
    protected static byte[] decode( char[] quad, int len )
    {
	if( len != 4 )
	    return null;
	// Only trailing pads count: '=' in place 3 gives 1, and '=' in places 2 and 3 gives 2. A '='
	// anywhere earlier reaches value() and makes the result null.
	int pads = isPad( quad[3] ) ? (isPad( quad[2] ) ? 2 : 1) : 0;
	int bits = 0;
	for( int i = 0; i < 4 - pads; i++ )
	{
	    int v = value( quad[i] );
	    if( v < 0 )
		return null;
	    // Each character adds 6 bits from the top of a 24-bit group; places covered by padding
	    // stay zero.
	    bits |= v << (18 - 6 * i);
	}
	byte[] out = new byte[3 - pads];
	for( int i = 0; i < out.length; i++ )
	    out[i] = (byte)(bits >> (16 - 8 * i));
	return out;
    }

    /**
     * 先頭からbitsビット(24, 16, 8)のデータを、パディング付きの4文字にエンコードする
     * 
     * @param data
     *            エンコードするデータ列
     * @param bits
     *            エンコードするビット数
     * @return エンコード後の4文字
     */
    protected static char[] encode( byte[] data, int bits )
    {
	int n = bits / 8;
	int v = 0;
	for( int i = 0; i < n; i++ )
	    v |= (data[i] & 0xff) << (16 - 8 * i);
	char[] out = new char[4];
	for( int i = 0; i < 4; i++ )
	    out[i] = i <= n ? ALPHABET[(v >> (18 - 6 * i)) & 0x3f] : PAD;
	return out;
    }
}
