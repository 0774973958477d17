/*
 * Base64-decodes a text file into a temporary file, then writes the contents of the first ZIP
 * entry in that data to the output file. main checks the arguments and paths, then runs
 * StreamBase64.decode into the temp file. Only after that does it open the temp file for unzip,
 * since decode closes and so flushes its output. Format errors and bad paths print a message and
 * exit with -1, while other I/O errors leave main.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 入力ファイルに指定されたファイルのBase64デコード/unzip処理をし、出力ファイルに指定された場所に書き込みます。
 * <p>
 * Base64データ中のホワイトスペースは、単純に飛ばします。
 * 
 * @see java.util.zip.ZipInputStream
 */
public class UnZipB64
{
    /**
     * 入力ストリームのunzip処理をし、最初のエントリの内容を出力ストリームに書き込みます。
     * 
     * @param in
     *            読み取り対象のストリーム
     * @param out
     *            書き込み対象のストリーム
     * @return 常にnull
     */
    private static String unzip( InputStream in, OutputStream out )
	    throws IOException
    {
	ZipEntry entry;
	ZipInputStream zin = new ZipInputStream( new BufferedInputStream( in ) );
	try
	{
	    // Only the first entry is copied; with no entry nothing is written, but the finally block
	    // still closes both streams, leaving the output file empty.
	    if( (entry = zin.getNextEntry()) == null )
		return null; // ZIPファイルにエントリが無い場合
	    // Reassigning out makes the finally block close this wrapper, which flushes its buffered
	    // bytes before closing the stream beneath it.
	    out = new BufferedOutputStream( out );
	    byte[] buff = new byte[256];
	    int c;
	    while( (c = zin.read( buff )) != -1 )
		out.write( buff, 0, c );
	    return null;
	}
	finally
	{
	    if( out != null )
		out.close();
	    if( zin != null )
		zin.close();
	}
    }

    // エラーメッセージを表示後、終了
    private static void error( String msg )
    {
	System.out.println( msg );
	System.exit( -1 );
    }

    // エラーメッセージを表示後、例外を再スローします。
    private static void error( String msg, IOException e ) throws IOException
    {
	// Rethrowing instead of exiting lets main end with the original exception.
	System.out.println( msg );
	throw e;
    }

    // warnメッセージを表示します
    private static void warn( String msg )
    {
	System.out.println( msg );
    }

    /**
     * mainです。コマンド引数は次のとおりです. <blockquote>UnZipB64 入力ファイル名 出力ファイル名</blockquote>
     * 
     * @param args
     *            アプリケーションに渡される引数が変数 args に格納されます。
     */
    public static void main( String[] args ) throws IOException
    {
	// 引数のチェック
	if( args.length < 2 )
	{
	    System.out.println( "UnZipB64 inputfile outputfile" );
	    System.exit( -1 );
	}
	// 入力ファイルのチェック
	File fin = new File( args[0] );
	if( !fin.isFile() )
	    error( args[0] + " is not a file." );
	if( !fin.exists() )
	    error( args[0] + " not found." );
	if( !fin.canRead() )
	    error( args[0] + " is not readable." );

	// 出力ファイルのチェック
	File fout = new File( args[1] );
	if( fout.isDirectory() )
	    error( args[1] + " is not a file." );
	if( fout.exists() )
	    warn( "Warn: Overwrite exist file " + args[1] );

	// デコード結果はtempファイルに書き出してからunzipする
	File tmp = null;
	try
	{
	    tmp = File.createTempFile( "uz64", null );
	    // The temp file is removed only when the JVM exits normally, not when this method returns.
	    tmp.deleteOnExit();
	}
	catch( IOException e )
	{
	    // This call rethrows, so tmp is never null past this block.
	    error( "Create temp file error.", e );
	}
	Reader sin = new BufferedReader( new FileReader( fin ) );
	OutputStream tout = new BufferedOutputStream( new FileOutputStream( tmp ) );
	try
	{
	    // Whitespace is skipped, but any other non-Base64 character or an incomplete final group
	    // raises CharConversionException.
	    StreamBase64.decode( sin, tout );
	}
	catch( CharConversionException e )
	{
	    // Only format errors are caught here; any other IOException from decode leaves main
	    // directly.
	    error( args[0] + "format error: " + e.getMessage() );
	}
	InputStream tin = new BufferedInputStream( new FileInputStream( tmp ) );
	OutputStream sout = null;
	try
	{
	    sout = new BufferedOutputStream( new FileOutputStream( fout ) );
	}
	catch( FileNotFoundException e )
	{
	    // error exits the process here, so sout is set by the time unzip runs.
	    error( "File name " + args[1] + " error." );
	}
	try
	{
	    // unzip closes both tin and sout itself, including when it throws.
	    unzip( tin, sout );
	}
	catch( IOException e )
	{
	    error( "Unzip " + args[0] + " error.", e );
	}
    }
}
