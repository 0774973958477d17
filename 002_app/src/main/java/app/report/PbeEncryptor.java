/*
 * Encrypts and decrypts bytes or Base64 text through the JCE, with the key derived from a
 * password, a salt and an iteration count. Overloads that omit arguments take them from instance
 * fields, which the setters change. Every overload leads into one of the two five-argument
 * methods, which build the key and cipher on each call. The String overloads convert text with the
 * configured encoding and Base64, so decrypt(String) reverses encrypt(String) only when both run
 * with the same settings.
 */
package app.report;

import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.xerces.impl.dv.util.Base64;

public class PbeEncryptor {

    /**
     * Used by the overloads that take no password argument; changed through setPassword.
     */
    private String _password = "";

    /**
     * Passed to both SecretKeyFactory and Cipher, so it must name an algorithm that both accept.
     */
    private String _algorithm = "PBEWithMD5AndDES";

    /**
     * Salt for key derivation; decryption must use the same bytes as encryption.
     */
    private byte[] _salt = {(byte) 0xc7, (byte) 0x73, (byte) 0x21, (byte) 0x8c,
            (byte) 0x7e, (byte) 0xc8, (byte) 0xee, (byte) 0x99};

    /**
     * Iteration count for PBEParameterSpec; it must match between encrypt and decrypt.
     */
    private int _iterations = 1000;

    /**
     * Charset name for text conversion. If the name is unsupported, stringToBytes and
     * bytesToString fall back to the platform default.
     */
    private String _encoding = "";

    public String encrypt(String plaintext) {
        return this.encrypt(plaintext, this._password);
    }

    public String encrypt(String plaintext, String password) {
        // The ciphertext is returned Base64-encoded so that it can be stored as text.
        return Base64.encode(encrypt(stringToBytes(plaintext), password,
                _algorithm, _salt, _iterations));
    }

    public byte[] encrypt(byte[] bytes) {
        return encrypt(bytes, this._password, this._algorithm, this._salt,
                this._iterations);
    }

    public byte[] encrypt(byte[] bytes, String password) {
        return encrypt(bytes, password, this._algorithm, this._salt,
                this._iterations);
    }

    public byte[] encrypt(byte[] bytes, String password, String algorithm,
            byte[] salt, int iterations) {
        try {
            // Null arguments are reported as a checked exception, which the catch rethrows
            // unchanged. The iteration count is not checked here.
            if (bytes == null || password == null || algorithm == null
                    || salt == null) {
                throw new InvalidParameterSpecException();
            }
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
            // A new key factory and cipher are built on every call, so calls share no cipher
            // state.
            SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(
                    pbeKeySpec);
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterations);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
            return cipher.doFinal(bytes);
        } catch (Throwable t) {
            // Any failure, checked or unchecked, propagates without wrapping, so callers see the
            // original exception type.
            throw sneakyThrow(t);
        }
    }

    public String decrypt(String encoded) {
        return this.decrypt(encoded, this._password);
    }

    public String decrypt(String encoded, String password) {
        // Reverses encrypt(String, String): Base64-decode, decrypt, then turn the bytes back into
        // text with the same encoding.
        return bytesToString(decrypt(Base64.decode(encoded), password,
                this._algorithm, this._salt, this._iterations));
    }

    public byte[] decrypt(byte[] encrypted) {
        return decrypt(encrypted, this._password, this._algorithm, this._salt,
                this._iterations);
    }

    public byte[] decrypt(byte[] encrypted, String password) {
        return decrypt(encrypted, password, this._algorithm, this._salt,
                this._iterations);
    }

    public byte[] decrypt(byte[] encrypted, String password, String algorithm,
            byte[] salt, int iterations) {
        try {
            if (encrypted == null || password == null || algorithm == null
                    || salt == null) {
                throw new InvalidParameterSpecException();
            }
            // The key and parameters must mirror those used by encrypt for the original plaintext
            // to come back.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
            SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(
                    pbeKeySpec);
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterations);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
            return cipher.doFinal(encrypted);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected final byte[] stringToBytes(String value) {
        try {
            // Falls back to the platform default charset when the configured encoding name is not
            // supported.
            return value.getBytes(this._encoding);
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    protected final String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, this._encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    // ---------------------------------------------------------------------
    // Configuration properties
    // ---------------------------------------------------------------------

    public void setPassword(String password) {
        this._password = password;
    }

    public void setAlgorithm(String algorithm) {
        this._algorithm = algorithm;
    }

    public void setSalt(String salt) {
        // The salt string is converted with the encoding in effect at the time of this call, so
        // call setEncoding first if a particular charset is wanted.
        this._salt = stringToBytes(salt);
    }

    public void setIterations(int iterations) {
        this._iterations = iterations;
    }

    /** 本类编码方式 */
    public void setEncoding(String encoding) {
        this._encoding = encoding;
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception leaves a method that does not
        // declare it. The return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
