/*
 * Contract for turning bytes into text, turning text back into bytes, and checking encoded text.
 */
package app.codec;

public interface Codec {
	
	public String encode(byte[] bytes);
	
	public byte[] decode(String encoded);
	
	public Boolean validate(String encoded);

}
