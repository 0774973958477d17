/*
 * Loads the BRAMENIA native library when the class loads and declares its decrypt entry point.
 */
package BRAMENIA;

public class ForBOCInterface {
	static{System.loadLibrary("BRAMENIA");
	}

	//数字信封解密
	public native int EnvelopDecrypt(byte[] encryptedData, byte[] encryptedSescretKey, byte[] publicKey, int[] len, byte[] buf);

}
