/*
 * Streams Base64 between text and bytes, using the inherited Base64 routines one group at a time.
 * decode skips whitespace and decodes each four characters. encode turns each three bytes into
 * Base64 and ends with a shorter group. Both close their streams only after a normal finish.
 */
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Base64 Decode/Encode用のStreamクラス
 * 
 * @see java.io.FileReader
 * @see java.io.InputStreamReader
 * @see java.io.PrintStream
 */
public class StreamBase64 extends Base64
{
    /**
     * Base64でエンコードされたstringを読み取り、デコード後のデータ列をoutに書き出す
     * 
     * 読み終えると、readerとoutをクローズします
     * 
     * @param reader
     *            Base64でエンコードされたデータ列
     * @param out
     *            デコード後のデータ列
     * @throws IOException
     *             入出力エラーが発生した場合
     */
    public static void decode( Reader reader, OutputStream out )
	    throws IOException
    {
	int c, pos = 0;
	char[] dec = new char[4];

	while( (c = reader.read()) != -1 )
	{
	    if( isWhiteSpace( (char)c ) )
		continue;
	    else if( isData( (char)c ) || isPad( (char)c ) )
	    {
		dec[pos++] = (char)c;
		// Each full group of four characters is decoded at once, and a null result is treated as a
		// format error.
		if( pos == 4 )
		{
		    pos = 0;
		    byte[] buff = Base64.decode( dec, 4 );
		    if( buff == null )
			throw new CharConversionException();
		    out.write( buff );
		}
	    }
	    else
		throw new CharConversionException( "'" + (char)c + "' : "
			+ Integer.toHexString( c ) );
	}
	// Leftover characters mean the data count is not a multiple of four: six characters decode one
	// group and leave pos at 2, which is rejected.
	if( pos != 0 )
	    throw new CharConversionException();
	reader.close();
	out.close();
    }

    /**
     * inputstreamのデータをBase64でエンコードし、writerに書き出す
     * 
     * 入力を読み終えると、inputstreamをクローズし、writerをフラッシュ後にクローズします。
     * 
     * @param in
     *            エンコードするデータ列
     * @param writer
     *            Base64でエンコードされたデータの書き込み先
     * @throws IOException
     *             入出力エラーが発生した場合
     */
    public static void encode( InputStream in, Writer writer )
	    throws IOException
    {
	int c, pos = 0;
	byte[] dec = new byte[3];

	while( (c = in.read()) != -1 )
	{
	    dec[pos++] = (byte)c;
	    if( pos == 3 )
	    {
		pos = 0;
		// The second argument is a bit count, so 24 covers a full group of three bytes.
		char[] buff = Base64.encode( dec, 24 );
		writer.write( buff );
	    }
	}
	// For the tail, pos bytes remain: four input bytes give one full group, then pos 1, encoded as
	// 8 bits.
	if( pos != 0 )
	{
	    char[] buff = Base64.encode( dec, pos * 8 );
	    writer.write( buff );
	}
	in.close();
	writer.close();
    }
}
