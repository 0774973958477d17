package com.tortelor.common.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.xerces.impl.dv.util.Base64;

/**
 * <p>Title: CipherKit</p>
 *
 * <p>Description: A Cipher Kit used to encrypt/decrypt bytes or Strings.</p>
 *
 */
public class CipherKit {

    //默认使用的密码.
    private String defaultPassword = "";
    //默认使用的PBE加密算法.
    private String defaultAlgorithm = "PBEWithMD5AndDES";
    //默认使用的salt.
    private byte[] defaultSalt = {(byte) 0xc7, (byte) 0x73, (byte) 0x21, (byte) 0x8c,
                                  (byte) 0x7e, (byte) 0xc8, (byte) 0xee, (byte) 0x99};
    //默认使用的迭代次数.
    private int defaultCount = 1000;
    //默认将byte数据转变成String时使用的encode,如果为"",则使用平台默认encode.
    private String charsetName = "";

    /**
     * encrypt clear text.This encryption algorithm is based on password.
     *
     * @param clearText the clear text.
     * @return a Base64 encrypted string.
     */
    public String encrypt(String clearText) throws GeneralSecurityException {
        return encrypt(clearText, defaultPassword);
    }

    /**
     * encrypt clear text.This encryption algorithm is based on password.
     *
     * @param clearText the clear text.
     * @param password the password.
     * @return a Base64 encrypted string.
     */
    public String encrypt(String clearText, String password) throws
            GeneralSecurityException {
        return Base64.encode(encrypt(getBytes(clearText), password, defaultAlgorithm, defaultSalt,
                                     defaultCount));
    }

    /**
     * encrypt clear text.This encryption algorithm is based on password.
     *
     * @param clearText the clear bytes.
     * @return the encrypted bytes.
     */
    public byte[] encrypt(byte[] clearText) throws GeneralSecurityException {
        return encrypt(clearText, defaultPassword, defaultAlgorithm, defaultSalt,
                       defaultCount);
    }

    /**
     * encrypt clear text.This encryption algorithm is based on password.
     *
     * @param clearText the clear bytes.
     * @param password the password.
     * @return the encrypted bytes.
     */
    public byte[] encrypt(byte[] clearText, String password) throws
            GeneralSecurityException {
        return encrypt(clearText, password, defaultAlgorithm, defaultSalt,
                       defaultCount);
    }

    /**
     * encrypt clear text.This encryption algorithm is based on password.
     *
     * @param clearText the byte data.
     * @param password the password.
     * @param algorithm the PBE algorithm name.
     * @param salt The salt.
     * @param count Iteration count.
     * @return the encrypted data.
     */
    public byte[] encrypt(byte[] clearText, String password, String algorithm, byte[] salt,
                          int count) throws
            GeneralSecurityException {
        if (clearText == null || password == null || algorithm == null ||
            salt == null) {
            throw new InvalidParameterSpecException();
        }

        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);
        Cipher pbeCipher = Cipher.getInstance(algorithm);
        pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
        return pbeCipher.doFinal(clearText);
    }

    /**
     * decrypt encrypted Base64 text.
     *
     * @param cipherText the encrypted Base64 text.
     * @return the decrypted data.String
     */
    public String decrypt(String cipherText) throws GeneralSecurityException {
        return decrypt(cipherText, defaultPassword);
    }

    /**
     * decrypt encrypted Base64 text.
     *
     * @param cipherText the encrypted Base64 text.
     * @param password the password.
     * @return the decrypted data.String
     */
    public String decrypt(String cipherText, String password) throws
            GeneralSecurityException {
        return toString(decrypt(Base64.decode(cipherText), password, defaultAlgorithm, defaultSalt,
                                defaultCount));
    }

    /**
     * decrypt encrypted bytes.
     *
     * @param cipherText the encrypted data.
     * @return the decrypted bytes.
     */
    public byte[] decrypt(byte[] cipherText) throws GeneralSecurityException {
        return decrypt(cipherText, defaultPassword, defaultAlgorithm, defaultSalt,
                       defaultCount);
    }

    /**
     * decrypt encrypted bytes.
     *
     * @param cipherText the encrypted data.
     * @param password the password.
     * @return the decrypted bytes.
     */
    public byte[] decrypt(byte[] cipherText, String password) throws
            GeneralSecurityException {
        return decrypt(cipherText, password, defaultAlgorithm, defaultSalt,
                       defaultCount);
    }

    /**
     * decrypt encrypted bytes.
     *
     * @param cipherText the encrypted data.
     * @param password the password.
     * @param algorithm the PBE algorithm name.
     * @param salt The salt.
     * @param count Iteration count.
     * @return the decrypted bytes.
     */
    public byte[] decrypt(byte[] cipherText, String password, String algorithm, byte[] salt,
                          int count) throws
            GeneralSecurityException {
        if (cipherText == null || password == null || algorithm == null ||
            salt == null) {
            throw new InvalidParameterSpecException();
        }

        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);
        Cipher pbeCipher = Cipher.getInstance(algorithm);
        pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
        return pbeCipher.doFinal(cipherText);
    }

    /**
     * get bytes from string.
     *
     * @param str the string
     * @return the bytes
     */
    protected final byte[] getBytes(String str) {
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
    protected final String toString(byte[] bytes) {
        String retString = null;
        try {
            retString = new String(bytes, charsetName);
        } catch (UnsupportedEncodingException ex) {
            retString = new String(bytes);
        }
        return retString;
    }

    /**
     * set default password.
     *
     * @param newPass the password
     */
    public void setDefaultPassword(String newPass) {
        defaultPassword = newPass;
    }

    /**
     * set default algorithm.
     *
     * @param newAlgorithm the algorithm
     */
    public void setDefaultAlgorithm(String newAlgorithm) {
        defaultAlgorithm = newAlgorithm;
    }

    /**
     * set default salt.
     *
     * @param newSalt the salt
     */
    public void setDefaultSalt(String newSalt) {
        defaultSalt = getBytes(newSalt);
    }

    /**
     * set default count.
     *
     * @param newCount the count
     */
    public void setDefaultCount(int newCount) {
        defaultCount = newCount;
    }

    /**
     * set new encoding charset name.
     *
     * @param cn charsetName
     */
    public void setCharsetName(String cn) {
        charsetName = cn;
    }
}
