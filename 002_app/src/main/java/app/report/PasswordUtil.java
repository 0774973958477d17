/*
 * Computes SHA-1 digests of password strings and checks passwords against length and
 * character-class rules. isValidPassword delegates to checkPasswordChars, which applies both ends
 * of the 8-to-20 bound, while isLengthExceeded checks only the upper end.
 */
package app.report;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class PasswordUtil {

    private final static int minPasswordLength = 8;

    private final static int maxPasswordLength = 20;

    public static byte[] sha1(String password) {
        byte[] result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            String pass = password;
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on the JVM's settings.
            result = digest.digest(pass.getBytes());
            return result;
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when SHA-1 is unavailable; null is returned in that case.
        return result;
    }

    public static String sha1Base64(String password) {
        // Passing false turns off line chunking, so the 20-byte digest becomes a single
        // 28-character Base64 string.
        return new String(Base64.encodeBase64(sha1(password), false));
    }

    public static boolean isLengthExceeded(String password) {
        if (password != null && password.length() > maxPasswordLength)
            return true;
        return false;
    }

    /**
     * 判断密码是否符合规定：至少8个，最多20个可见字符，必须包含字符和数字，不支持中文。
     */
    public static boolean isValidPassword(String password) {
        // A null password throws NullPointerException here.
        char[] passwordChars = password.toCharArray();
        return checkPasswordChars(passwordChars);
    }

    protected static boolean checkPasswordChars(char[] passwordChars) {
        if (passwordChars.length < minPasswordLength
                || passwordChars.length > maxPasswordLength)
            return false;
        // Bit 0x01 records a digit and bit 0x02 a letter; only when both are set (0x03) does the
        // password pass.
        int containsLetterAndDigit = 0;
        // Only printable ASCII from '!' to '~' is allowed, so a space or any non-ASCII character
        // rejects the password at once. Other symbols are accepted but count toward neither class.
        // Example: abc12345 passes and abcdefgh fails.
        for (int i = 0; i < passwordChars.length; i++) {
            // 非可见字符，                                        非ASCII字符如中文。
            if (passwordChars[i] < '!' || passwordChars[i] > '~')
                return false;
            if (passwordChars[i] >= '0' && passwordChars[i] <= '9') {
                containsLetterAndDigit |= 0x01;
                continue;
            }
            if ((passwordChars[i] >= 'A' && passwordChars[i] <= 'Z')
                    || (passwordChars[i] >= 'a' && passwordChars[i] <= 'z')) {
                containsLetterAndDigit |= 0x02;
                continue;
            }
        }
        if (containsLetterAndDigit != 0x03)
            return false;
        return true;
    }

}
