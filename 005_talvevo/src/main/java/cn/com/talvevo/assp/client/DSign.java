/*
 * Declares signing, verification, envelope, timestamp, symmetric-cipher, digest and random-data
 * operations. Most operations that produce data write it to an OutputStream and return a long.
 * Verification, decryption, digest and timestamp operations return response sets instead. The int
 * constants name operation kinds, and getErrorCode and getErrorMessage expose status.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.DigestResponseSet;
import cn.com.talvevo.assp.client.response.SymmDecryptResponseSet;
import cn.com.talvevo.assp.client.response.TSASignResponseSet;
import cn.com.talvevo.assp.client.response.TSAVerifyResponseSet;
import cn.com.talvevo.assp.client.response.VSignResponseSet;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface DSign {
    /**
     * These are codes 1 to 9, one per operation family declared below. Nothing in this interface
     * reads them.
     */
    final static int ATTACH_SIGNATURE = 1;

    final static int DETACH_SIGNATURE = 2;

    final static int SIMPLE_SIGNATURE = 3;

    final static int SUBSEQUENT_SIGNATURE = 4;

    final static int P1_SIGNATURE = 5;
    
    final static int ENVELOP = 6;

    final static int SIGN_ENVELOP = 7;

    final static int TIMESTAMP = 8;

    final static int SYMM_ENCRYPT = 9;

    /**
     * Errors can only be reported through these two methods, because no method here declares a
     * checked exception, unlike DSSClient.
     */
    long getErrorCode();

    String getErrorMessage();

    long attachSign(String signMethod, InputStream in, OutputStream out);

    long attachSign(String signMethod, File in, OutputStream out);

    VSignResponseSet verifyAttachSign(InputStream in, OutputStream out);
    
    /**
     * Overloads that take a String type where others take an OutputStream return only the response
     * set.
     */
    VSignResponseSet verifyAttachSign(InputStream in, String type);

    long detachSign(String signMethod, InputStream in, OutputStream out);

    long detachSign(String signMethod, File in, OutputStream out);

    VSignResponseSet verifyDetachSign(InputStream in, InputStream scontain, OutputStream out);

    VSignResponseSet verifyDetachSign(File in, InputStream signature, String type);

    long simpleSign(String signMethod, InputStream in, OutputStream out);

    VSignResponseSet verifySimpleSign(InputStream in, InputStream scontain, OutputStream out);

    long p1Sign(String signMethod, InputStream in, OutputStream out);

    VSignResponseSet p1Verify(String signMethod, InputStream orcontain, InputStream scontain,
            OutputStream out);

    long subsequentSign(String signMethod, InputStream in, OutputStream out);

    long subsequentSign(String signMethod, File in, OutputStream out);

    VSignResponseSet verifySubsequentSign(InputStream in, OutputStream out);

    VSignResponseSet verifySubsequentSign(InputStream in, String type);

    long encryptEnvelop(String[] certs, InputStream in, OutputStream out);

    long encryptEnvelop(String[] certs, File in, OutputStream out);

    DecryptEnvelopResponseSet decryptEnvelop(InputStream in, OutputStream out);

    DecryptEnvelopResponseSet decryptEnvelop(InputStream in, String type);

    long encryptSignedEnvelop(String sestKey, String[] certs, InputStream in, OutputStream out);

    long encryptSignedEnvelop(String sestKey, String[] certs, File in, OutputStream out);

    DecryptEnvelopResponseSet decryptSignedEnvelop(InputStream in, OutputStream out);

    DecryptEnvelopResponseSet decryptSignedEnvelop(InputStream in, String type);

    TSASignResponseSet signTimeStamp(String type, InputStream in, OutputStream out);

    TSAVerifyResponseSet verifyTimeStamp(InputStream apts, OutputStream out);

    /**
     * Takes a timestamp index string instead of a data stream and writes the result to out.
     */
    long findTimeStampById(String timeStampIndex, OutputStream out);

    long symmEncrypt(String algorithm, InputStream in, OutputStream out);

    SymmDecryptResponseSet symmDecrypt(String mode, InputStream in, OutputStream out);

    DigestResponseSet doDigest(String type, InputStream in);

    /**
     * Returns the random bytes directly rather than through a stream; length sets how many are
     * requested.
     */
    byte[] generateRandomData(int length);
    
    /**
     * 获取版本信息
     * 
     * @return 返回服务器版本
     */
    String getServerVersion();
}
