/*
 * Hashes strings and streams with SHA-1 and turns the digests into text through the shared
 * Base64Codec encoder. Strings are encoded as GBK before hashing, and read decodes a whole stream
 * as GBK text.
 */
package app.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import codec.base64.Base64Codec;
import codec.base64.TextCodec;

public class StreamToString {

   private TextCodec encoder = new Base64Codec();

   private static final String charset = "GBK";

   /**
    * The same string always yields the same text, since its GBK bytes are digested and then
    * encoded.
    */
   public String hashString(String value) {
      byte[] data = getGbkBytes(value);
      data = sha1(data);
      return encoder.encode(data);
   }

   public StreamToString() {
   }

   public String hashStream(InputStream is) throws IOException {
      try {
         MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
         byte b[] = new byte[1024];
         int l = 0;
         // The loop ends when read returns 0 or -1; the stream is not closed here.
         while ((l = is.read(b)) > 0) {
            sha1.update(b, 0, l);
         }
         byte[] data = sha1.digest();
         return encoder.encode(data);

      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      }
   }

   public String read(InputStream is) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte b[] = new byte[1024];
      int l = 0;
      while ((l = is.read(b)) > 0) {
         out.write(b, 0, l);
      }
      // Throws UnsupportedEncodingException if the runtime lacks GBK.
      return out.toString(charset);
   }

   public String toHex(byte[] bytes) {
      String result = encoder.encode(bytes);
      return result;
   }

   public byte[] sha1(byte[] data) {
      try {
         return MessageDigest.getInstance("SHA-1").digest(data);
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      }
   }

   private final byte[] getGbkBytes(String data) {
      byte[] bytes;
      try {
         bytes = data.getBytes(charset);
      } catch (UnsupportedEncodingException uee) {
         // Falls back to the platform default charset when GBK is unavailable, so the hash can
         // differ between runtimes.
         bytes = data.getBytes();
      }
      return bytes;
   }

}
