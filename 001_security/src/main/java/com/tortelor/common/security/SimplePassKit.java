package com.tortelor.common.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.xerces.impl.dv.util.Base64;

/**
 * <p>Title: SimplePassKit</p>
 *
 * <p>Description: A Simple Pass Kit used to encrypt/decrypt String.It is used to
 * encrypt/decrypt database password. The encrypted form carries a hash of the
 * cipher bytes, which is verified before decrypting.</p>
 *
 */
public class SimplePassKit {

    private static String digest = "SHA1";
    private static int digestlen = 20;
    private static final String charsetName = "UTF-8";

    /**
     * encrypt a pass.
     *
     * @param password A password.
     * @param key A private key.
     * @return The encrypted password.
     */
    public static String encrypt(String password, String key) throws
            GeneralSecurityException {

        byte[] newpass;
        if (key == null) {
            newpass = new CipherKit().encrypt(getBytes(password));
        } else {
            newpass = new CipherKit().encrypt(getBytes(password), key);
        }
        MessageDigest md = MessageDigest.getInstance(digest);
        byte[] verify = md.digest(newpass);
        byte[] ret = new byte[verify.length + newpass.length];
        System.arraycopy(verify, 0, ret, 0, verify.length);
        System.arraycopy(newpass, 0, ret, verify.length, newpass.length);
        return Base64.encode(ret);
    }

    /**
     * decrypt an encrypted pass.
     *
     * @param password An encrypted password.
     * @param key A private key.
     * @return The plaintext password.
     */

    public static String decrypt(String password, String key) throws
            GeneralSecurityException {
        byte[] pass = Base64.decode(password);
        if (pass == null) {
            throw new GeneralSecurityException("null.pass");
        }
        if (pass.length < digestlen) {
            throw new GeneralSecurityException("hash.error");
        }
        MessageDigest md = MessageDigest.getInstance(digest);
        byte[] verify = new byte[digestlen];
        System.arraycopy(pass, 0, verify, 0, digestlen);
        byte[] row = new byte[pass.length - digestlen];
        System.arraycopy(pass, digestlen, row, 0, pass.length - digestlen);
        byte[] hash = md.digest(row);
        if (!Arrays.equals(verify, hash)) {
            throw new GeneralSecurityException("hash.error");
        }
        if (key == null) {
            password = toString(new CipherKit().decrypt(row));
        } else {
            password = toString(new CipherKit().decrypt(row, key));
        }
        return password;
    }

    /**
     * get bytes from string.
     *
     * @param str the string
     * @return the bytes
     */
    private final static byte[] getBytes(String str) {
        byte[] retBytes = null;
        try {
            retBytes = str.getBytes(charsetName);
        } catch (UnsupportedEncodingException ex) {
            retBytes = str.getBytes();
        }
        return retBytes;
    }

    /**
     * get string from bytes.
     *
     * @param bytes the bytes
     * @return String the string
     */
    private final static String toString(byte[] bytes) {
        String retString = null;
        try {
            retString = new String(bytes, charsetName);
        } catch (UnsupportedEncodingException ex) {
            retString = new String(bytes);
        }
        return retString;
    }

}
