/*
 * Client facade that carries out signing, verification, time-stamp, envelope, symmetric-crypto,
 * digest and version requests, each through a DSSClient taken from the inherited getClient().
 * Every networked method follows the same order: get the client, connect, send one request, copy
 * any returned stream into the caller's OutputStream, then close the returned stream and the
 * client in a finally block. Failures are not thrown to the caller but recorded through the
 * inherited setErrorCode/setErrorMessage, so one instance holds the error state of its most recent
 * failing call. Methods that return a response object yield null on bad input or failure; methods
 * that return long yield an error code or the inherited helper's result.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.DigestResponseSet;
import cn.com.talvevo.assp.client.response.SymmDecryptResponseSet;
import cn.com.talvevo.assp.client.response.TSASignResponseSet;
import cn.com.talvevo.assp.client.response.TSAVerifyResponseSet;
import cn.com.talvevo.assp.client.response.VSignResponseItems;
import cn.com.talvevo.assp.client.response.VSignResponseSet;
import cn.com.talvevo.assp.client.util.StringUtils;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.util.UtilTool;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数字签名/验证客户端接口实现类。
 * 
 */
public class DSignImpl extends AbstractDSign implements DSign {

    /**
     * Used only in the generic Exception handlers, so CSSException failures are recorded as error
     * codes without being logged.
     */
    private static final Log LOGGER = LogFactory.getLog(DSignImpl.class);

    /**
     * 构造函数。
     * 
     * @param configFilePath
     *            配置文件路径。
     */
    public DSignImpl(String configFilePath) {
        // Builds the configuration from the given file path through the parent class; later calls
        // read digest and encryption algorithms from that configuration.
        super(configFilePath);
    }

    /**
     * 构造函数。
     * 
     * @param config
     *            CSS客户端配置对象。
     */
    public DSignImpl(Config config) {
        // Uses an already built configuration instead of reading a file.
        super(config);
    }

    public long attachSign(String signCertId, InputStream source,
            OutputStream signedDataStore) {
        // Each sign method passes a fixed service type to the inherited signature helper:
        // attachSign 1, detachSign 2, simpleSign 3, subsequentSign 4, p1Sign 5. The File and
        // InputStream overloads of a method share the same type.
        return this.signature(signCertId, source, signedDataStore, 1);
    }

    public long attachSign(String signCertId, File source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 1);
    }

    public long detachSign(String signCertId, InputStream source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 2);
    }

    public long detachSign(String signCertId, File source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 2);
    }

    public long simpleSign(String signCertId, InputStream source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 3);
    }

    public long subsequentSign(String signCertId, InputStream source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 4);
    }

    public long subsequentSign(String signCertId, File source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 4);
    }

    public long p1Sign(String signCertId, InputStream source,
            OutputStream signedDataStore) {
        return this.signature(signCertId, source, signedDataStore, 5);
    }

    public VSignResponseSet verifyAttachSign(InputStream signedData,
            OutputStream sourceStore) {
        // Attached and subsequent verification pass null as the source because the signed data is
        // verified on its own; detached and simple verification pass the caller's source. The cast
        // is needed because the inherited helper does not return VSignResponseSet directly.
        return (VSignResponseSet) this.verify(null, signedData, sourceStore, 1);
    }

    public VSignResponseSet verifyAttachSign(InputStream signedData,
            String sourceStoreDirectory) {
        return (VSignResponseSet) this.verify(null, signedData,
                sourceStoreDirectory, 1);
    }

    public VSignResponseSet verifyDetachSign(InputStream source,
            InputStream signedData, OutputStream sourceStore) {
        return (VSignResponseSet) this.verify(source, signedData, sourceStore,
                2);
    }

    public VSignResponseSet verifyDetachSign(File source,
            InputStream signedData, String sourceStoreDirectory) {
        return (VSignResponseSet) this.verify(source, signedData,
                sourceStoreDirectory, 2);
    }

    public VSignResponseSet verifySimpleSign(InputStream source,
            InputStream signedData, OutputStream sourceStore) {
        return (VSignResponseSet) this.verify(source, signedData, sourceStore,
                3);
    }

    public VSignResponseSet verifySubsequentSign(InputStream signedData,
            OutputStream sourceStore) {
        return (VSignResponseSet) this.verify(null, signedData, sourceStore, 4);
    }

    public VSignResponseSet verifySubsequentSign(InputStream signedData,
            String sourceStoreDirectory) {
        return (VSignResponseSet) this.verify(null, signedData,
                sourceStoreDirectory, 4);
    }

    public VSignResponseSet p1Verify(String certId, InputStream source,
            InputStream signedData, OutputStream sourceStore) {
        // Delegates with service type 5, the same type p1Sign uses, so that signing and
        // verification stay paired.
        return this.p1Verify(certId, source, signedData, sourceStore, 5);
    }

    /*
     * PKCS1数字签名验证方法。
     */
    private VSignResponseSet p1Verify(String certId, InputStream source,
            InputStream signedData, OutputStream sourceStore, int serviceType) {

        // 判断验签所使用证书标识是否为空。
        if (StringUtils.isEmpty(certId)) {
            // All three argument checks return null before any connection is opened, so the caller
            // must read the error code to tell a rejected argument from a failed request.
            this.setErrorCode(UtilTool.convertStr2Long("-10703210",
                    -10700000L));
            this
                    .setErrorMessage("参数不合法：p1验签所使用证书标识（颁发者加序列号或证书实体）为空！");
            return null;
        }

        // 判断原文输入是否为空。
        if (source == null) {
            this.setErrorCode(UtilTool.convertStr2Long("-10701001",
                    -10700000L));
            this.setErrorMessage("参数不合法，原文输入为空！");
            return null;
        }

        // 判断签名结果的Base64编码是否为空。
        if (signedData == null) {
            this.setErrorCode(UtilTool.convertStr2Long("-10704201",
                    -10700000L));
            this.setErrorMessage("参数不合法，签名结果的Base64编码为空！");
            return null;
        }

        VSignResponseSet reponse = null;

        // The digest and encryption algorithms always come from the configuration; this method has
        // no parameter to override them.
        Config config = this.getConfig();
        String digestAlg = config.getDigestAlg();
        String encryptAlg = config.getEncAlg();

        DSSClient client = null;
        InputStream returnSource = null;

        try {
            // connect() must run before the request; the finally block closes the client whatever
            // the request's result.
            client = this.getClient();
            client.connect();

            // The inherited response-item settings are passed along with the request and shape
            // what the returned VSignResponseSet contains.
            VSignResponseItems responseItems = this.getVSignResponseItems();
            reponse = client.p1Verify(certId, digestAlg, encryptAlg,
                    signedData, source, responseItems);

            // The returned source stream is Base64 encoded, which is why it is wrapped in a
            // decoding Base64InputStream (false selects decoding) before being copied. When
            // sourceStore is null nothing is copied, but the response is still returned.
            returnSource = reponse.getSourceDataStream();
            if (returnSource != null && sourceStore != null) {
                returnSource = new Base64InputStream(returnSource, false);
                IOUtils.copy(returnSource, sourceStore);
                sourceStore.flush();
            }
        } catch (CSSException e) {
            // CSSException carries its own code string and description; the code is converted to a
            // long through UtilTool.convertStr2Long with -10700000L as the second argument.
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } catch (Exception e1) {
            // For other exceptions the message text is converted through the same helper and also
            // stored as the error message and logged.
            this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                    -10700000L));
            this.setErrorMessage(e1.getMessage());
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            // The returned stream is closed before the client. A failure while closing overwrites
            // any error recorded earlier in this call.
            try {
                if (returnSource != null)
                    returnSource.close();
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            } catch (Exception e1) {
                this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                        -10700000L));
                this.setErrorMessage(e1.getMessage());
                LOGGER.error(e1.getMessage(), e1);
            }
        }

        // Holds null when the request failed before a response arrived, but can be non-null even
        // when copying the source to sourceStore failed, so the error code must also be checked.
        return reponse;
    }

    public TSASignResponseSet signTimeStamp(String digestAlg,
            InputStream source, OutputStream timeStampedDataStore) {
        // A null or empty digestAlg falls back to the configured digest algorithm; for example,
        // passing "" makes the request use config.getDigestAlg().
        String da = digestAlg;

        // 数字摘要算法为空时使用配置中的算法。
        if (StringUtils.isEmpty(da)) {
            da = this.getConfig().getDigestAlg();
        }

        // 判断原文输入是否为空。
        if (source == null) {
            this.setErrorCode(UtilTool.convertStr2Long("-10701001",
                    -10700000L));
            this.setErrorMessage("参数不合法，原文输入为空！");
            return null;
        }

        TSASignResponseSet response = null;
        DSSClient client = null;
        InputStream tsaData = null;

        try {
            client = this.getClient();
            client.connect();
            // The server response carries the time-stamp data as a stream, which is copied in full
            // into timeStampedDataStore and flushed before the response is returned.
            response = client.signTimeStamp(da, source);
            tsaData = response.getTsaDataStream();
            IOUtils.copy(tsaData, timeStampedDataStore);
            timeStampedDataStore.flush();
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } catch (Exception e1) {
            this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                    -10700000L));
            this.setErrorMessage(e1.getMessage());
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            try {
                if (tsaData != null)
                    tsaData.close();
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            } catch (Exception e1) {
                this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                        -10700000L));
                this.setErrorMessage(e1.getMessage());
                LOGGER.error(e1.getMessage(), e1);
            }
        }

        return response;
    }

    public TSAVerifyResponseSet verifyTimeStamp(InputStream timeStampedData,
            OutputStream sourceStore) {

        // Reuses the same code and message as the empty signed-data check in p1Verify.
        if (timeStampedData == null) {
            this.setErrorCode(UtilTool.convertStr2Long("-10704201",
                    -10700000L));
            this.setErrorMessage("参数不合法，签名结果的Base64编码为空！");
            return null;
        }

        DSSClient client = null;
        TSAVerifyResponseSet response = null;
        try {
            client = this.getClient();
            client.connect();
            // Only CSSException is caught here; any other exception thrown by connect or the
            // request reaches the caller after the finally block has closed the client.
            response = client.verifyTimeStamp(timeStampedData);
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } finally {
            try {
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            }
        }

        return response;
    }

    public long findTimeStampById(String timeStampId, OutputStream timeStampStore) {
        // Resets the error state first, so that a return value of 0 means this call succeeded
        // rather than reflecting an earlier call.
        this.setErrorCode(0L);
        this.setErrorMessage("");

        // 判断时间戳ID是否为空。
        if (StringUtils.isEmpty(timeStampId)) {
            this.setErrorCode(UtilTool.convertStr2Long("-10703211",
                    -10700000L));
            this.setErrorMessage("参数不合法：时间戳ID为空！");
            // An empty ID is rejected before connecting, and the method returns that rejection's
            // code.
            return this.getErrorCode();
        }

        DSSClient client = null;

        InputStream tsData = null;
        try {
            client = this.getClient();// 取得服务端连接对象
            client.connect();// 连接服务端
            // The server returns the stored time stamp as a raw stream; it is copied without
            // Base64 decoding, unlike the source streams in p1Verify and symmDecrypt.
            tsData = client.findTimeStampByID(timeStampId);// 向服务端请求
            IOUtils.copy(tsData, timeStampStore);
            timeStampStore.flush();
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } catch (Exception e1) {
            this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                    -10700000L));
            this.setErrorMessage(e1.getMessage());
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            try {
                if (tsData != null)
                    tsData.close();
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            } catch (Exception e1) {
                this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                        -10700000L));
                this.setErrorMessage(e1.getMessage());
                LOGGER.error(e1.getMessage(), e1);
            }
        }

        // Returns 0 on success or the last code recorded by the catch or finally handlers.
        return this.getErrorCode();
    }

    public long encryptEnvelop(String[] encryptCertsId, InputStream source,
            OutputStream envelopedDataStore) {

        // A plain envelope passes null as the signing certificate with service type 6; signed
        // envelopes pass a certificate ID with type 7. Several recipient certificate IDs can be
        // given in the array.
        return this.encryptEnvelop(null, encryptCertsId, source,
                envelopedDataStore, 6);
    }

    public long encryptEnvelop(String[] encryptCertsId, File source,
            OutputStream envelopedDataStore) {

        return this.encryptEnvelop(null, encryptCertsId, source,
                envelopedDataStore, 6);
    }

    public long encryptSignedEnvelop(String signCertId,
            String[] encryptCertsId, InputStream source,
            OutputStream envelopedDataStore) {

        // Service type 7 makes the inherited helper sign with signCertId in addition to encrypting
        // for the recipients.
        return this.encryptEnvelop(signCertId, encryptCertsId, source,
                envelopedDataStore, 7);
    }

    public long encryptSignedEnvelop(String signCertId,
            String[] encryptCertsId, File source,
            OutputStream envelopedDataStore) {

        return this.encryptEnvelop(signCertId, encryptCertsId, source,
                envelopedDataStore, 7);
    }

    public DecryptEnvelopResponseSet decryptEnvelop(InputStream envelopedData,
            OutputStream sourceStore) {

        // Decryption uses type 6 for plain and 7 for signed envelopes, matching the types used for
        // encryption.
        return (DecryptEnvelopResponseSet) this.decryptEnvelop(envelopedData,
                sourceStore, 6);
    }

    public DecryptEnvelopResponseSet decryptEnvelop(InputStream envelopedData,
            String sourceStoreDirectory) {

        return (DecryptEnvelopResponseSet) this.decryptEnvelop(envelopedData,
                sourceStoreDirectory, 6);
    }

    public DecryptEnvelopResponseSet decryptSignedEnvelop(
            InputStream envelopedData, OutputStream sourceStore) {

        return (DecryptEnvelopResponseSet) this.decryptEnvelop(envelopedData,
                sourceStore, 7);
    }

    public DecryptEnvelopResponseSet decryptSignedEnvelop(
            InputStream envelopedData, String sourceStoreDirectory) {

        return (DecryptEnvelopResponseSet) this.decryptEnvelop(envelopedData,
                sourceStoreDirectory, 7);
    }

    public long symmEncrypt(String symmKeyId, InputStream source,
            OutputStream encryptedDataStore) {
        // Resets the error state so that the returned code is 0 only when this call succeeds.
        this.setErrorCode(0L);
        this.setErrorMessage("");
        DSSClient client = null;
        InputStream encryptData = null;

        try {
            client = this.getClient();
            client.connect();
            // The encrypted stream is copied into encryptedDataStore as the server returns it,
            // without decoding.
            encryptData = client.symmEncrypt(symmKeyId, source);
            IOUtils.copy(encryptData, encryptedDataStore);
            encryptedDataStore.flush();
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } catch (Exception e1) {
            this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                    -10700000L));
            this.setErrorMessage(e1.getMessage());
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            try {
                if (encryptData != null)
                    encryptData.close();
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            } catch (Exception e1) {
                this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                        -10700000L));
                this.setErrorMessage(e1.getMessage());
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        // The return value is the error code, not a length, so success is 0.
        return this.getErrorCode();
    }

    public SymmDecryptResponseSet symmDecrypt(String symmKeyId,
            InputStream encryptedData, OutputStream sourceStore) {

        SymmDecryptResponseSet response = null;

        DSSClient client = null;
        InputStream sourceData = null;

        try {
            client = this.getClient();
            client.connect();
            // The response's source stream is Base64 decoded into sourceStore only when both the
            // stream and the store are non-null; otherwise the response is returned without
            // copying.
            response = client.symmDecrypt(symmKeyId, encryptedData);
            sourceData = response.getSourceDataStream();
            if (sourceStore != null && sourceData != null) {
                sourceData = new Base64InputStream(sourceData, false);
                IOUtils.copy(sourceData, sourceStore);
                sourceStore.flush();
            }
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } catch (Exception e1) {
            this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                    -10700000L));
            this.setErrorMessage(e1.getMessage());
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            try {
                if (sourceData != null)
                    sourceData.close();
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            } catch (Exception e1) {
                this.setErrorCode(UtilTool.convertStr2Long(e1.getMessage(),
                        -10700000L));
                this.setErrorMessage(e1.getMessage());
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return response;
    }

    public DigestResponseSet doDigest(String digestAlg, InputStream source) {

        DSSClient client = null;
        DigestResponseSet response = null;

        try {
            // A null or empty algorithm name falls back to the configured digest algorithm, as in
            // signTimeStamp.
            String da = digestAlg;
            if (StringUtils.isEmpty(da)) {
                da = this.getConfig().getDigestAlg();
            }
            client = this.getClient();
            client.connect();
            // The digest is computed by the server, not locally. Only CSSException is caught, so
            // other exceptions propagate after the client is closed.
            response = client.digest(source, da);
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } finally {
            try {
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            }
        }
        return response;
    }

    public byte[] generateRandomData(int length) {
        if (length > Integer.MAX_VALUE) {
            this.setErrorCode(UtilTool.convertStr2Long("-10703212",
                    -10700000L));
            this.setErrorMessage("参数不合法：随机数长度太大，请输入不大于 " + Integer.MAX_VALUE
                    + " 的整数！");
            return null;
        }

        // Random bytes are generated locally with a new SecureRandom, with no server connection; a
        // length of 0 gives an empty array.
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomData = new byte[length];
        secureRandom.nextBytes(randomData);

        return randomData;
    }

    public String getServerVersion() {

        String version = null;

        DSSClient client = null;

        try {
            client = this.getClient();
            client.connect();
            // Returns null when connecting or the request throws a CSSException, with the error
            // code recorded.
            version = client.getServerVersion();
        } catch (CSSException e) {
            this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                    -10700000L));
            this.setErrorMessage(e.getDescription());
        } finally {
            try {
                if (client != null)
                    client.close();
            } catch (CSSException e) {
                this.setErrorCode(UtilTool.convertStr2Long(e.getCode(),
                        -10700000L));
                this.setErrorMessage(e.getDescription());
            }
        }
        return version;
    }
}
