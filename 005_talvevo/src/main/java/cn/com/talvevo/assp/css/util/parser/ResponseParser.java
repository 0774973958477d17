/*
 * Turns an XML reply, given as a string or as a UTF-8 byte stream, into a ResponseSet or one of
 * its subclasses. parserXML builds a SimpleElement tree and requires the root's first child to be
 * a Response element with a non-empty svcid attribute. It then uses that svcid to choose both the
 * result object and the parser method that fills it. Each parser walks the Response element's
 * children and reads a boolean status attribute from a result element; on failure it copies error
 * fields and stops, otherwise it copies payload text onto the result object. The two verify
 * parsers pass nested ReturnContent elements to parserRtnInfo, which uses getItemMap to turn Item
 * children into maps with lowercase keys. ToHexString is a separate static helper that renders
 * bytes as hex text.
 */
package cn.com.talvevo.assp.css.util.parser;

import cn.com.talvevo.angel.response.WSDelCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSParseXMLSignedDataResponseSet;
import cn.com.talvevo.angel.response.WSPriKeyDecryptResponseSet;
import cn.com.talvevo.angel.response.WSPubKeyEncryptResponseSet;
import cn.com.talvevo.angel.response.WSQueryCertTrustListAltNamesResponseSet;
import cn.com.talvevo.angel.response.WSQueryCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSResponseSet;
import cn.com.talvevo.angel.response.WSSetCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSValidateCertResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.encrypt.SymmDecryptResponseSet;
import cn.com.talvevo.assp.encrypt.SymmEncryptResponseSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Instances hold no fields, so a method's result depends only on its arguments, plus the Config
 * singleton that getItemMap reads. One instance can therefore be reused for any number of replies.
 */
public class ResponseParser {
  
  public ResponseParser() {
  }
  
  /**
   * Fully qualified class name. parserXML joins it with its own method name to build the location
   * string passed to CSSException.
   */
  public final static String CLASS_NAME = cn.com.talvevo.assp.css.util.parser.ResponseParser.class.getName();
  
  /**
   * Maps a value from 0 to 15 to its uppercase hex character; for example, index 10 gives 'A'. The
   * array is static and its contents can be changed, so writing into it would change every later
   * ToHexString result.
   */
  static char[] hexDigits = new char[] {
          '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /**
   * Renders each byte as two uppercase hex characters, high nibble first, so the output is always
   * twice as long as the input. An empty array gives an empty string, and a null array fails when
   * b.length is read.
   */
  public static String ToHexString(byte[] b)
  {
   String vRtn = null;
   // Each byte fills exactly two slots, at 2*i and 2*i+1, so the array is full when the loop ends.
   char[] charArray = new char[2 * b.length];

   for (int i=0; i<b.length; i++)
   {
    // The byte is widened to int with sign extension; for example, byte 0xAB becomes -85. The
    // masks below discard the extra high bits.
    int x=b[i];
    // For -85, the arithmetic shift x >> 4 gives -6, and -6 & 0x0F is 10, which gives 'A'. Without
    // the mask the index would be negative.
    charArray[2*i] = hexDigits[(x >> 4) & 0x0F];
    // Low nibble: -85 & 0x0F is 11, which gives 'B', so byte 0xAB renders as "AB".
    charArray[2*i+1] = hexDigits[x & 0x0F];
   }
   
   vRtn = new String(charArray);
   
   return vRtn;
   
  }
  
  /**
   * Entry point for textual replies. It encodes the string as UTF-8 bytes and hands them to the
   * stream overload, which decodes them again as UTF-8, so the text round-trips unchanged.
   */
  public ResponseSet parserXML(String _xmlStr) throws CSSException {
    // Null, empty or whitespace-only input returns null rather than an empty ResponseSet, so
    // callers must check for null before reading the result.
    if (_xmlStr == null || _xmlStr.trim().length() == 0) {
      return null;
    }

    ByteArrayInputStream vByteArrayInputStream = null;
    try {
      // UTF-8 is one of the charsets every Java platform must support, so the catch below is not
      // expected to run.
      vByteArrayInputStream = new ByteArrayInputStream(_xmlStr.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {}
    // The byte stream is created here and closed by the stream overload's finally block, so this
    // method needs no cleanup of its own.
    return parserXML(vByteArrayInputStream);
  }
  
  /**
   * Parses a whole reply from a stream read as UTF-8. The svcid attribute on the root's first
   * child decides both which ResponseSet type is returned and which parser fills it. An
   * unrecognised svcid matches no branch, so the base ResponseSet comes back with only the service
   * name set. The finally block closes the stream, so the caller must not read from it afterwards.
   */
  public ResponseSet parserXML(InputStream _in) throws CSSException {
    final String METHOD_NAME = "parserXML(InputStream _in)";

    BufferedReader vBufferedReader = null;
    InputStreamReader vInStreamReader = null;
    // Default result. The symmetric and WS branches replace it with a subclass instance, so a
    // caller must check the runtime type before casting the returned object.
    ResponseSet vRespSet = new ResponseSet();
    SimpleDOMParser vDOMParser = null;

    try {
      // Characters are decoded as UTF-8 here, before the parser sees them, so the parser works
      // only on already decoded characters.
      vInStreamReader = new InputStreamReader(_in, "UTF-8") ;
      vBufferedReader = new BufferedReader(vInStreamReader);
      vDOMParser = new SimpleDOMParser();
      // Root element, for example DSignContext in main's sample; this method reads only its child
      // elements, not its attributes.
      SimpleElement tRootse = vDOMParser.parse(vBufferedReader);

      SimpleElement tSe = null;
      String tStr = null;
      // The child list is indexed directly below, so it must be a non-null array.
      Object[] tObjse = tRootse.getChildElements();
      // only the first child of the root element is examined
      int i = 0;
      // If the root has no child elements, this block is skipped and an empty base ResponseSet is
      // returned without an error.
      if (i < tObjse.length) {
        tSe = (SimpleElement)tObjse[i];
        // A null first child and a first child with any other tag both fail with code -10700104.
        // The same code and message are used for a missing svcid, so callers cannot tell these
        // cases apart from the exception.
        if (tSe == null||!tSe.getTagName().equals("Response")){
          throw new CSSException("-10700104",
            CLASS_NAME + "." + METHOD_NAME,
            "\u62a5\u6587\u4e2d\u672a\u53d6\u5230\u670d\u52a1\u8bf7\u6c42ID\uff01");
        }
        tStr=tSe.getAttribute("svcid");
        // A missing attribute (null) and an empty value are both rejected; a value of only spaces
        // is accepted and then matches no branch below.
        if (tStr == null||tStr.length() == 0) {
          throw new CSSException("-10700104",
              CLASS_NAME + "." + METHOD_NAME,
              "\u62a5\u6587\u4e2d\u672a\u53d6\u5230\u670d\u52a1\u8bf7\u6c42ID\uff01");
        }
        // The name is set only on the base object created above. Branches that swap in a new
        // subclass instance return an object this method never passes the name to.
        vRespSet.setSvcName(tStr);
        // Names are compared exactly, including letter case. sid is 1 for doDSign, doTsa and
        // getTsa, 2 for verifyDSign and verifyTsa, and 3 for doDigest and genRandom. errBussiness
        // and every branch that swaps the object set no sid here.
        if(tStr.equals("doDSign")) {
          vRespSet.setSid(1);
          parserDSignRespMsg(tSe, vRespSet);
        } else if(tStr.equals("verifyDSign")) {
          vRespSet.setSid(2);
          parserVerifySignRespMsg(tSe, vRespSet);
        } else if(tStr.equals("errBussiness")) {
          parserErrorRespMsg(tSe, vRespSet);
        } else if(tStr.equals("doDigest")) {
          vRespSet.setSid(3);
          parserDigestMsg(tSe, vRespSet);
        } else if(tStr.equals("genRandom")) {
          vRespSet.setSid(3);
          parserRandomMsg(tSe, vRespSet);
        } else if(tStr.equals("doTsa")) {
          vRespSet.setSid(1);
          parserTSASignRespMsg(tSe, vRespSet);
        } else if(tStr.equals("verifyTsa")) {
          vRespSet.setSid(2);
          parserVerifyTsaRespMsg(tSe, vRespSet);
        } else if(tStr.equals("getTsa")) {
          // getTsa reuses the TSA signing parser, so its reply must use the same doDSignResult,
          // DTsaData and DTsaSid tags as doTsa.
          vRespSet.setSid(1);
          parserTSASignRespMsg(tSe, vRespSet);
        } else if(tStr.equals("doSymEncrypt") || tStr.equals("WSdoSymEncrypt")) {
          // The object must be replaced before the parser runs, because the parser casts respSet
          // to SymmEncryptResponseSet. Passing the base object would raise ClassCastException.
          vRespSet = new SymmEncryptResponseSet();
          parserSymmEncryptRespMsg(tSe, vRespSet);
        } else if(tStr.equals("doSymDecrypt") || tStr.equals("WSdoSymDecrypt")) {
          vRespSet = new SymmDecryptResponseSet();
          parserSymmDecryptRespMsg(tSe, vRespSet);
        } else if(tStr.equals("WSsetSignMethod")) {
          // Every WS branch pairs a result type with a parser that casts to exactly that type. A
          // new svcid therefore needs both changes together, or its parser fails at the cast.
          vRespSet = new WSResponseSet();
          parserSetSignMethod(tSe, vRespSet);
        } else if (tStr.equals("WSgetSignMethod")) {
          vRespSet = new WSResponseSet();
          parserGetSignMethod(tSe, vRespSet);
        } else if(tStr.equals("WSsetEncryptMethod")) {
          vRespSet = new WSResponseSet();
          parserSetEncryptMethod(tSe, vRespSet);
        } else if (tStr.equals("WSgetEncryptMethod")) {
          vRespSet = new WSResponseSet();
          parserGetEncryptMethod(tSe, vRespSet);
        } else if (tStr.equals("WSgetServerCertificate")) {
          vRespSet = new WSResponseSet();
          parserGetServerCertificate(tSe, vRespSet);
        } else if (tStr.equals("WSgetCertInfo")) {
          vRespSet = new WSResponseSet();
          parserGetCertInfo(tSe, vRespSet);
        } else if (tStr.equals("WSgetCertInfoByOid")) {
          vRespSet = new WSResponseSet();
          parserGetCertInfoByOid(tSe, vRespSet);
        } else if (tStr.equals("WSgetP7SignDataInfo")) {
          vRespSet = new WSResponseSet();
          parserGetP7SignDataInfo(tSe, vRespSet);
        } else if (tStr.equals("WSparseTimeStamp")) {
          vRespSet = new WSResponseSet();
          // The parser for this svcid is named parseTimeStamp, and it expects a status element
          // tagged WSparseTimeStamp rather than a name ending in Result.
          parseTimeStamp(tSe, vRespSet);
        } else if (tStr.equals("WSpubKeyEncrypt")) {
          vRespSet = new WSPubKeyEncryptResponseSet();
          parserWSpubKeyEncrypt(tSe, vRespSet);
        } else if(tStr.equals("WSpriKeyDecrypt")) {
          vRespSet = new WSPriKeyDecryptResponseSet();
          parserWSpriKeyDecrypt(tSe, vRespSet);
        } else if (tStr.equals("WSvalidateCert")) {
          vRespSet = new WSValidateCertResponseSet();
          parserValidateCert(tSe, vRespSet);
        }else if (tStr.equals("WScreateTimeStampRequest")) {
          vRespSet = new WSResponseSet();
          parserCreateTimeStampRequest(tSe, vRespSet);
        }else if (tStr.equals("WScreateTimeStampResponse")) {
          vRespSet = new WSResponseSet();
          parserCreateTimeStampResponse(tSe, vRespSet);
        }else if (tStr.equals("WSparseXMLSign")) {
          vRespSet = new WSParseXMLSignedDataResponseSet();
          parserWSparseXMLSign(tSe, vRespSet);
        }else if (tStr.equals("WSsetCTL")) {
          vRespSet = new WSSetCertTrustListResponseSet();
          parserWSsetCTL(tSe, vRespSet);
        }else if (tStr.equals("WSqueryCTLAltNames")) {
          vRespSet = new WSQueryCertTrustListAltNamesResponseSet();
          parserWSqueryCTLAltNames(tSe, vRespSet);
        }else if (tStr.equals("WSqueryCTL")) {
          vRespSet = new WSQueryCertTrustListResponseSet();
          parserWSqueryCTL(tSe, vRespSet);
        }else if (tStr.equals("WSdelCTL")) {
          // Later branches are tested only after all earlier comparisons fail, but every name is
          // distinct, so the order does not change the outcome.
          vRespSet = new WSDelCertTrustListResponseSet();
          parserWSdelCTL(tSe, vRespSet);
        }
      }
      // These locals are cleared and destroy is called only on the path where parsing finished
      // without an exception.
      tSe = null;
      tObjse=null;
      tRootse = null;
      vDOMParser.destroy();
      vDOMParser = null;
    } catch (java.io.IOException ex) {
        // Any IOException from reading or parsing is rethrown as a CSSException with an empty
        // message.
        throw new CSSException("");
    } finally {
      // The BufferedReader is closed first, which in turn closes the reader and stream it wraps.
      // The later close calls repeat that on objects already closed, and any IOException they
      // throw is ignored.
      if (vBufferedReader != null) {
        try {
          vBufferedReader.close();
          vBufferedReader = null;
        } catch (IOException e) {}
      }
      if (vInStreamReader != null) {
        try {
          vInStreamReader.close();
          vInStreamReader = null;
        } catch (IOException e) {}
      }
      // The caller's stream is closed here even though this method did not open it.
      if (_in != null) {
       try {
        _in.close();
        _in = null;
       } catch (IOException e) {}
      }
    }

    // vRespSet is now either the base object or the subclass chosen above, already filled by its
    // parser, or an empty base object when the root had no children.
    return vRespSet;
  }

  /**
   * Fills a WSParseXMLSignedDataResponseSet from WSparseXMLSignResult and XMLSignData children and
   * ignores any other tag. On failure only errcode is copied, with no errdesc, and the loop stops.
   * An XMLSignData element placed before the result element has already been stored by then.
   */
  private void parserWSparseXMLSign(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        if (vSimElement.getTagName().equals("WSparseXMLSignResult")) {
                                /* basic information */
                                tStr = vSimElement.getAttribute("status");
                                // new Boolean(tStr) is true only for "true" in any letter case. A
                                // missing attribute, "yes" or "1" gives false; for example,
                                // status="TRUE" succeeds but status="1" fails.
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((WSParseXMLSignedDataResponseSet)respSet).setErrCode(tStr);
                                        // Returning here skips every later child, so payload
                                        // elements after a failing result element are never read.
                                        return;
                                }
                                // XMLSignData...
                        } else if(vSimElement.getTagName().equals("XMLSignData")) {
                                ((WSParseXMLSignedDataResponseSet)respSet).setParsedInfo(new String(Base64.decode(vSimElement.getText())));
                        }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Strict parser for genRandom: genRandomResult and RandomData are the only accepted tags. Any
   * other element throws CSSException -10706101, even after success has been recorded. It uses
   * only base ResponseSet setters, which suits the base object parserXML keeps for this svcid.
   */
  private void parserRandomMsg(SimpleElement se,
      ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "parserRandomMsg(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;

    for (int j = 0; j < vObjse.length; j++) {

        vSimElement = (SimpleElement)vObjse[j];

        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("genRandomResult")) {
                tStr = vSimElement.getAttribute("status");
                // A missing or non-"true" status marks the reply as failed, and only errcode is
                // copied.
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                if(tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    respSet.setErrCode(tStr);
                    return;
                }
           /* RandomData */
            } else if(vSimElement.getTagName().equals("RandomData")) {
                // The random data is stored exactly as the element's text; no Base64 decoding is
                // done here.
                String randomData = vSimElement.getText();
                respSet.setRandomData(randomData);
            } else {
                // Any unexpected sibling aborts the whole parse, so a reply with one extra element
                // yields an exception instead of a partly filled result.
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Fills a SymmEncryptResponseSet from doSymEncryptResult and EncryptedData children and ignores
   * other tags. Error details go through the subclass's setErrorCode and setErrorMessage, not the
   * base setErrCode, so callers must read them from the subclass.
   */
  private void parserSymmEncryptRespMsg(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        if (vSimElement.getTagName().equals("doSymEncryptResult")) {
                                /* basic information */
                                tStr = vSimElement.getAttribute("status");
                                // Same rule as the other parsers: only a status of "true",
                                // ignoring case, counts as success.
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                if (tBoolResult==false) {
                                        // errcode and errdesc are both copied before returning,
                                        // and either may be null if the attribute is absent.
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((SymmEncryptResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((SymmEncryptResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                                // EncryptedData ...
                        } else if (vSimElement.getTagName().equals("EncryptedData")) {
                                ((SymmEncryptResponseSet)respSet).setEncryptData(vSimElement.getText());
                        }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Reads only the WSsetSignMethodResult status; there is no payload. If that element is missing,
   * setSucceed is never called and the result keeps whatever initial value WSResponseSet gives it.
   */
  private void parserSetSignMethod(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("WSsetSignMethodResult")) {
                                tStr = vSimElement.getAttribute("status");

                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                // On failure the WSResponseSet error code and message are filled
                                // from errcode and errdesc.
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((WSResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((WSResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                        }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Works like parserSetSignMethod but for the WSsetEncryptMethodResult element. It is lenient:
   * other tags are skipped without error.
   */
  private void parserSetEncryptMethod(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("WSsetEncryptMethodResult")) {
                                tStr = vSimElement.getAttribute("status");

                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                // Both error attributes are copied even when absent, in which case
                                // the stored values are null.
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((WSResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((WSResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                        }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Strict parser: only WSgetSignMethodResult and SignMethodData are allowed. The SignMethodData
   * text is stored as is, and any other tag throws CSSException -10706101.
   */
  private void parserGetSignMethod(SimpleElement se,
      ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "getSignMethod(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSgetSignMethodResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // Because of this early return, a SignMethodData element after a failing status is
                // never read and never checked against the tag rules.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* SignMethodData */
            } else if(vSimElement.getTagName().equals("SignMethodData")) {
                ((WSResponseSet)respSet).setSignMethodData(vSimElement.getText());
            } else {
                // An unknown tag throws even when it appears after a successful status and
                // payload, so strict parsers reject replies that lenient ones would accept.
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser for WSgetEncryptMethodResult and GetEncryptMethodData. The payload text is
   * stored through setEncryptMethodData, and any other tag throws.
   */
  private void parserGetEncryptMethod(SimpleElement se,
      ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "getEncryptMethod(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if( vSimElement.getTagName().equals("WSgetEncryptMethodResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* GetEncryptMethodData */
            } else if(vSimElement.getTagName().equals("GetEncryptMethodData")) {
                ((WSResponseSet)respSet).setEncryptMethodData(vSimElement.getText());
            } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser that stores ServerCertificateData text unchanged and throws on any tag other
   * than it and WSgetServerCertificateResult.
   */
  private void parserGetServerCertificate(SimpleElement se, ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "getServerCertificate(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSgetServerCertificateResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // A failed status returns at once, so later children, including unexpected ones,
                // are not examined.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* ServerCertificateData */
            } else if(vSimElement.getTagName().equals("ServerCertificateData")) {
                ((WSResponseSet)respSet).setServerCertificateData(vSimElement.getText());
            } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

 /**
  * Strict parser that reads WSgetCertInfoResult and stores the CertInfo text through setCertInfo;
  * any other tag throws CSSException -10706101.
  */
 private void parserGetCertInfo(SimpleElement se,
      ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "getEncryptMethod(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for (int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if (vSimElement != null) {
            /* basic information */

            if(vSimElement.getTagName().equals("WSgetCertInfoResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // On failure both errcode and errdesc are copied before leaving.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
            /* CertInfo */
            } else if(vSimElement.getTagName().equals("CertInfo")) {

                ((WSResponseSet)respSet).setCertInfo(vSimElement.getText());
            } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser for WSgetP7SignDataInfoResult and ResultData. The ResultData text goes to
   * setResultData, the same setter parseTimeStamp uses.
   */
  private void parserGetP7SignDataInfo(SimpleElement se, ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "getP7SignDataInfo(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSgetP7SignDataInfoResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // On a false status the error fields are filled and the loop ends.
                if (tBoolResult == false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
            /* ResultData */
           } else if(vSimElement.getTagName().equals("ResultData")) {
                ((WSResponseSet)respSet).setResultData(vSimElement.getText());
           } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser whose status element is tagged WSparseTimeStamp, the same as the svcid. Its
   * ResultData text is stored through setResultData.
   */
  private void parseTimeStamp(SimpleElement se, ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "parseTimeStamp(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSparseTimeStamp")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // On failure errcode and errdesc are copied and parsing stops.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* ResultData */
           } else if(vSimElement.getTagName().equals("ResultData")) {
                ((WSResponseSet)respSet).setResultData(vSimElement.getText());
            } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser for WSgetCertInfoByOidResult and CertInfoByOid. The text is stored through
   * setCertInfoByOid, and other tags throw.
   */
  private void parserGetCertInfoByOid(SimpleElement se, ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "getCertInfoByOid(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSgetCertInfoByOidResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // A failed status ends the loop after both error attributes are stored.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* CertInfoByOid */
           } else if(vSimElement.getTagName().equals("CertInfoByOid")) {
                ((WSResponseSet)respSet).setCertInfoByOid(vSimElement.getText());
           } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser that stores TimeStampRequest text through setTimeStampRequest and accepts only
   * that tag and WScreateTimeStampRequestResult.
   */
  private void parserCreateTimeStampRequest(SimpleElement se, ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "parserCreateTimeStampRequest(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WScreateTimeStampRequestResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // Failure copies errcode and errdesc and returns immediately.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* TimeStampRequest */
           } else if(vSimElement.getTagName().equals("TimeStampRequest")) {
                ((WSResponseSet)respSet).setTimeStampRequest(vSimElement.getText());
           } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict parser that stores TimeStampResponse text through setTimeStampResponse and accepts only
   * that tag and WScreateTimeStampResponseResult.
   */
  private void parserCreateTimeStampResponse(SimpleElement se, ResponseSet respSet) throws CSSException {
    final String METHOD_NAME = "parserCreateTimeStampResponse(SimpleElement se, ResponseSet respSet)";
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WScreateTimeStampResponseResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // Failure copies errcode and errdesc and returns immediately.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
           /* TimeStampResponse */
           } else if(vSimElement.getTagName().equals("TimeStampResponse")) {
                ((WSResponseSet)respSet).setTimeStampResponse(vSimElement.getText());
           } else {
                throw new CSSException("-10706101",
                        "." + METHOD_NAME,
                        "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
            }
        }
    }
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Lenient parser for SymmDecryptResponseSet that stores PlainData text through setPlainData.
   */
  private void parserSymmDecryptRespMsg(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("dosymDecryptResult")) {
                                tStr = vSimElement.getAttribute("status");
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                if (tBoolResult==false) {
                                        // Errors go through the SymmDecryptResponseSet error
                                        // setters.
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((SymmDecryptResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((SymmDecryptResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                                // PlainData ...
                        } else if (vSimElement.getTagName().equals("PlainData")) {
                                ((SymmDecryptResponseSet)respSet).setPlainData(vSimElement.getText());
                        }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Lenient parser that stores CipherText text through setPubKeyEncrypt without decoding, and
   * skips unknown tags.
   */
  private void parserWSpubKeyEncrypt(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("WSpubKeyEncryptResult")) {
                                tStr = vSimElement.getAttribute("status");
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                // Failure fills the subclass's error code and message and ends the
                                // loop.
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((WSPubKeyEncryptResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((WSPubKeyEncryptResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                         // CipherText...
                        } else if(vSimElement.getTagName().equals("CipherText")) {
                                 ((WSPubKeyEncryptResponseSet)respSet).setPubKeyEncrypt(vSimElement.getText());
                         }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Lenient parser for WSPriKeyDecryptResponseSet. The PlainText element's text is converted to
   * bytes with the platform default charset, Base64-decoded, and passed on as bytes rather than as
   * a String.
   */
  private void parserWSpriKeyDecrypt(SimpleElement se, ResponseSet respSet) {
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSpriKeyDecryptResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // Failure fills the subclass's error code and message and ends the loop.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSPriKeyDecryptResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSPriKeyDecryptResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
             // PlainText...
            } else if(vSimElement.getTagName().equals("PlainText")) {
                 ((WSPriKeyDecryptResponseSet)respSet).setPriKeyDecrypt(Base64.decode(vSimElement.getText().getBytes()));
             }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Lenient parser whose status element is tagged WSsetCTL, the same as the svcid. For ctlResult
   * it stores that element's status attribute, not its text, as a string.
   */
  private void parserWSsetCTL(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("WSsetCTL")) {
                                tStr = vSimElement.getAttribute("status");
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                // Failure fills the WSSetCertTrustListResponseSet error fields and
                                // stops.
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((WSSetCertTrustListResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((WSSetCertTrustListResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                         // ctlResult...
                        } else if(vSimElement.getTagName().equals("ctlResult")) {
                                 ((WSSetCertTrustListResponseSet)respSet).setCtlResult(vSimElement.getAttribute("status"));
                         }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Lenient parser whose status element is tagged WSqueryCTLAltNames. The ctlAltNames text is
   * Base64-decoded and passed on without converting it to a String.
   */
  private void parserWSqueryCTLAltNames(SimpleElement se, ResponseSet respSet) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("WSqueryCTLAltNames")) {
                                tStr = vSimElement.getAttribute("status");
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                respSet.setSucceed(tBoolResult);
                                // Failure fills the subclass's error code and message and ends the
                                // loop.
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        ((WSQueryCertTrustListAltNamesResponseSet)respSet).setErrorCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        ((WSQueryCertTrustListAltNamesResponseSet)respSet).setErrorMessage(tStr);
                                        return;
                                }
                         // ctlAltNames...
                        } else if(vSimElement.getTagName().equals("ctlAltNames")) {
                               ((WSQueryCertTrustListAltNamesResponseSet)respSet).setQueryCertTrustListAltNames(Base64.decode(vSimElement.getText()));
                         }
                }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Lenient parser whose status element is tagged WSqueryCTL. The ctlContent text is stored as is,
   * unlike the alt-names parser, which decodes its payload.
   */
  private void parserWSqueryCTL(SimpleElement se, ResponseSet respSet) {
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSqueryCTL")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                 respSet.setSucceed(tBoolResult);
                 // Failure fills the subclass's error code and message and ends the loop.
                 if (tBoolResult==false) {
                         tStr = vSimElement.getAttribute("errcode");
                         ((WSQueryCertTrustListResponseSet)respSet).setErrorCode(tStr);
                         tStr = vSimElement.getAttribute("errdesc");
                         ((WSQueryCertTrustListResponseSet)respSet).setErrorMessage(tStr);
                         return;
                 }
             // ctlContent...
           } else if(vSimElement.getTagName().equals("ctlContent")) {
               ((WSQueryCertTrustListResponseSet)respSet).setQueryCertTrustList(vSimElement.getText());
           }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Lenient parser whose status element is tagged WSdelCTL. Like parserWSsetCTL, it stores the
   * ctlResult element's status attribute as a string.
   */
  private void parserWSdelCTL(SimpleElement se, ResponseSet respSet) {
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("WSdelCTL")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // Failure fills the subclass's error code and message and ends the loop.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSDelCertTrustListResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSDelCertTrustListResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
            // ctlResult...
            } else if(vSimElement.getTagName().equals("ctlResult")) {
                 ((WSDelCertTrustListResponseSet)respSet).setDelCertTrustList(vSimElement.getAttribute("status"));
            }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Lenient parser whose status element is tagged WSvalidateCert. The WSvalidateCertType text is
   * Base64-decoded and turned into a String with the platform default charset, so non-ASCII
   * content depends on that default.
   */
  private void parserValidateCert(SimpleElement se, ResponseSet respSet) {
    Object[] vObjse = se.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
             /* basic information */
            if (vSimElement.getTagName().equals("WSvalidateCert")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                respSet.setSucceed(tBoolResult);
                // Failure fills the WSValidateCertResponseSet error fields and stops.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    ((WSValidateCertResponseSet)respSet).setErrorCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    ((WSValidateCertResponseSet)respSet).setErrorMessage(tStr);
                    return;
                }
            // WSvalidateCertType...
            } else if(vSimElement.getTagName().equals("WSvalidateCertType")) {
                ((WSValidateCertResponseSet)respSet).setValidateCert(new String(Base64.decode(vSimElement.getText())));
            }
        }
    } //for
    vSimElement = null;
    vObjse = null;

  }

  /**
   * Copies a ReturnContent element's children onto the result. DSInfo, DSCertInfo and TSACertInfo
   * each become a map through getItemMap, and unknown tags are skipped. A repeated tag replaces
   * the map set by the earlier one.
   */
  public  void parserRtnInfo(SimpleElement _selement,
                             ResponseSet _response) {
        Object[] tobjse = _selement.getChildElements();
        SimpleElement ttse = null;
        for (int j=0; j< tobjse.length; j++) {
                ttse = (SimpleElement)tobjse[j];
                if(ttse != null) {
                         // DSInfo...
                        if(ttse.getTagName().equals("DSInfo")) {
                          // getItemMap returns null for an element with no children, so
                          // setDsBaseInfo can receive null.
                          _response.setDsBaseInfo(getItemMap(ttse));
                         // DSCertInfo...
                        } else if (ttse.getTagName().equals("DSCertInfo")) {
                           _response.setDsCertInfo(getItemMap(ttse));
                        // TSACertInfo...
                        } else if (ttse.getTagName().equals("TSACertInfo")) {
                        _response.setTsaInfo(getItemMap(ttse));
                        // ExpandInfo...
                        } else if (ttse.getTagName().equals("ExpandInfo")) {
                         // The ExpandInfo text is written into the error-code field, overwriting
                         // any errcode already stored there.
                         _response.setErrCode(ttse.getText());
                        }
                 }
        } //for
        ttse = null;
        tobjse=null;
  }


  /**
   * Narrower form of parserRtnInfo that reads only DSCertInfo children and ignores everything
   * else, including DSInfo and ExpandInfo.
   */
  public void parserRtnCertInfo(SimpleElement _selement,
      ResponseSet _response) {
    Object[] tobjse = _selement.getChildElements();
    SimpleElement ttse = null;
    for (int j = 0; j < tobjse.length; j++) {
        ttse = (SimpleElement)tobjse[j];
        if (ttse != null) {
            // DSCertInfo...
            if (ttse.getTagName().equals("DSCertInfo")) {
                // When there are several DSCertInfo children, the last one's map is the one kept.
                _response.setDsCertInfo(getItemMap(ttse));
            }
        }
    } //for
    ttse = null;
    tobjse = null;
   }

  /**
   * Builds a map from the Item children of an element. The map is null when the element has no
   * children at all, and may be empty when none of the children is an Item.
   */
  private HashMap getItemMap(SimpleElement _selement) {
    HashMap tmap = null;
    Object[] tobjse = _selement.getChildElements();
    SimpleElement ttse = null;
    String tname = null;
    String tvalue = null;
    if (tobjse != null && tobjse.length > 0) {
        // The capacity equals the total child count, which includes non-Item children that are
        // skipped below.
        tmap = new HashMap(tobjse.length);
        for (int j = 0; j < tobjse.length; j++) {
            ttse = (SimpleElement)tobjse[j];
            if (ttse != null && ttse.getTagName().equals("Item")) {
                tname = ttse.getAttribute("name");
                if (tname != null && tname.length() > 0) {
                    tvalue = ttse.getText();
                    // Keys are lowercased; for example, name="SubjectDN" is stored as "subjectdn".
                    // A later Item with the same lowercased name replaces the earlier value.
                    tmap.put(tname.toLowerCase(), tvalue);
                }

                // The same Item can carry both name and fileName, and each attribute is handled on
                // its own.
                tname = ttse.getAttribute("fileName");

                if (tname != null && tname.length() > 0) {
                        try {
                                String fileSystemChartSet = Config.getInstance().getFileSystemCharSet();
                                String systemCharSet = Config.getInstance().getSystemCharSet();
                                // With no file-system charset, or the value "default", the decoded
                                // bytes are read in the system charset. The key "fileName" keeps
                                // its capital N, so it never collides with a lowercased name key
                                // such as "filename".
                                if (fileSystemChartSet == null || "default".equals(fileSystemChartSet)) {
                                        tmap.put("fileName", new String(Base64.decode(tname), systemCharSet));
                                } else if (fileSystemChartSet.equals(systemCharSet)) {
                                        tmap.put("fileName", new String(Base64.decode(tname), fileSystemChartSet));
                                } else {
                                        // The bytes are decoded in the file-system charset first,
                                        // because that is the encoding the Base64 payload is
                                        // assumed to hold.
                                        String tempStr = new String(Base64.decode(tname), fileSystemChartSet);

                                        // The text is re-encoded in the system charset and decoded
                                        // again. Characters the system charset cannot represent
                                        // come back replaced, so the stored name holds only
                                        // characters that charset can encode.
                                        tmap.put("fileName", new String(tempStr.getBytes(systemCharSet), systemCharSet));
                                }
                        } catch (UnsupportedEncodingException e) {
                                // For an unknown charset name, the fileName entry is left out and
                                // a message is printed. A name entry from the same Item stays in
                                // the map.
                                System.out.println("Encoding the fileName error!");
                        }
                }
            }
        } //for
        // With children present, the map is always non-null here.
        return tmap;
    }
    // Reached only when the element has no children, so the result is null.
    return tmap;
  }

  /**
   * Public parser for doDSign replies. It reads doDSignResult and DSignData, ignores other tags,
   * and records errors through the base setErrCode and setErrDesc.
   */
  public void parserDSignRespMsg(SimpleElement _selement,
      ResponseSet _response) {
    Object[] vObjse = _selement.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("doDSignResult")) {
                tStr = vSimElement.getAttribute("status");

                // The status must read "true", ignoring case, to count as success.
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                _response.setSucceed(tBoolResult);
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    _response.setErrCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    _response.setErrDesc(tStr);
                    return;
                }
            /* SignedData...DSignData*/
            } else if(vSimElement.getTagName().equals("DSignData")) {
                 // The signed data is stored as the element's raw text, with no decoding.
                 _response.setSignedData(vSimElement.getText());
            }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Public parser for doTsa and getTsa. Its status element is doDSignResult, the same tag the
   * signing parser uses. DTsaData fills the signed-data field and DTsaSid fills the TSA sid field.
   */
  public void parserTSASignRespMsg(SimpleElement _selement,
                                   ResponseSet _response) {
    Object[] vObjse = _selement.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("doDSignResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                _response.setSucceed(tBoolResult);
                // Failure copies errcode and errdesc and ends the loop, so DTsaData and DTsaSid
                // after it are not read.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    _response.setErrCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    _response.setErrDesc(tStr);
                    return;
                }
            /* DTsaData...*/
            } else if(vSimElement.getTagName().equals("DTsaData")) {
                 _response.setSignedData(vSimElement.getText());
            // DTsaSid ..
            } else if(vSimElement.getTagName().equals("DTsaSid")) {
                 _response.setTsaSid(vSimElement.getText());
            }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Public parser for verifyDSign that reads verifyDSignResult for the status and passes
   * ReturnContent to parserRtnInfo, which fills the certificate and info maps.
   */
  public void parserVerifySignRespMsg(SimpleElement _selement,
                                 ResponseSet _response) {
        Object[] vObjse = _selement.getChildElements();
        SimpleElement vSimElement = null;
        for(int j = 0; j < vObjse.length; j++) {
                vSimElement = (SimpleElement)vObjse[j];
                String tStr = null;
                if(vSimElement != null) {
                        /* basic information */
                        if (vSimElement.getTagName().equals("verifyDSignResult")) {
                                tStr = vSimElement.getAttribute("status");
                                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                                _response.setSucceed(tBoolResult);
                                // On failure, a ReturnContent element after the status element is
                                // never processed, so the maps stay unset.
                                if (tBoolResult==false) {
                                        tStr = vSimElement.getAttribute("errcode");
                                        _response.setErrCode(tStr);
                                        tStr = vSimElement.getAttribute("errdesc");
                                        _response.setErrDesc(tStr);
                                        return;
                                }
                        // ReturnContent
                        } else if(vSimElement.getTagName().equals("ReturnContent")) {
                          // Because ExpandInfo inside ReturnContent also writes errCode, a
                          // successful verify can still leave a non-null errCode.
                          parserRtnInfo(vSimElement, _response);
                        }
               }
        } //for
        vSimElement = null;
        vObjse = null;
  }

  /**
   * Public parser for verifyTsa, using the same tags as the verifyDSign parser: verifyDSignResult
   * for the status and ReturnContent for the details.
   */
  public void parserVerifyTsaRespMsg(SimpleElement _selement,
                                 ResponseSet _response) {
    Object[] vObjse = _selement.getChildElements();
    SimpleElement vSimElement = null;
    for(int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("verifyDSignResult")) {
                tStr = vSimElement.getAttribute("status");

                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                _response.setSucceed(tBoolResult);
                // Failure copies errcode and errdesc and stops before any later ReturnContent.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    _response.setErrCode(tStr);
                    tStr = vSimElement.getAttribute("errdesc");
                    _response.setErrDesc(tStr);
                    return;
                }
            // ReturnContent
            } else if(vSimElement.getTagName().equals("ReturnContent")) {
              parserRtnInfo(vSimElement, _response);
            }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Strict public parser for doDigest. DigestData text is stored through setPlainData, and any tag
   * other than it and doDigestResult throws CSSException -10706101.
   */
  public void parserDigestMsg(SimpleElement _selement,
      ResponseSet _response) throws CSSException {
    final String METHOD_NAME = "parserDigestMsg(SimpleElement _selement,EnvelopResponseSet _response)";
    Object[] vObjse = _selement.getChildElements();
    SimpleElement vSimElement = null;
    for (int j = 0; j < vObjse.length; j++) {
        vSimElement = (SimpleElement)vObjse[j];
        String tStr = null;
        if(vSimElement != null) {
            /* basic information */
            if (vSimElement.getTagName().equals("doDigestResult")) {
                tStr = vSimElement.getAttribute("status");
                boolean tBoolResult = (new Boolean(tStr)).booleanValue();
                _response.setSucceed(tBoolResult);
                // Only errcode is copied on failure; errdesc is not read.
                if (tBoolResult==false) {
                    tStr = vSimElement.getAttribute("errcode");
                    _response.setErrCode(tStr);
                    return;
                }
            /* DigestData */
            } else if(vSimElement.getTagName().equals("DigestData")) {
               // The digest is stored as the element's text, unchanged.
               String plaintext = vSimElement.getText();
               _response.setPlainData(plaintext);
            } else {
               throw new CSSException("-10706101",
                                     "." + METHOD_NAME,
                       "\u89e3\u6790\u6458\u8981\u5e94\u7b54\u62a5\u6587\u5177\u4f53\u5185\u5bb9\u65f6\u51fa\u9519");
           }
        }
    } //for
    vSimElement = null;
    vObjse = null;
  }

  /**
   * Public parser for errBussiness replies. Each Exception child sets the error code and marks
   * failure, so with several the last errcode wins. With no Exception child, succeed is never set.
   */
  public void parserErrorRespMsg(SimpleElement _selement,
                                 ResponseSet _response) {
      Object[] vObjse = _selement.getChildElements();
      SimpleElement vSimElement = null;
      for(int j = 0; j < vObjse.length; j++) {
          vSimElement = (SimpleElement)vObjse[j];
          String tStr = null;
          if(vSimElement != null) {
              // Exception
              if (vSimElement.getTagName().equals("Exception")) {
                   tStr = vSimElement.getAttribute("errcode");
                   _response.setErrCode(tStr);
                   _response.setSucceed(false);
              }
          }
      }
      vSimElement = null;
      vObjse = null;

  }

  /**
   * Demonstration entry point. It parses a doDSign reply with status="true", which prints
   * "---true" even though an errcode attribute is present, because errcode is read only on
   * failure. It then prints true for two arrays with equal contents.
   */
  public static void main(String[] args) throws Exception {
    ResponseParser rr = new ResponseParser();
    String stri = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><DSignContext Version=\"2.0\"><Response svcid=\"doDSign\"><doDSignResult status=\"true\" errcode=\"10701002\"/></Response></DSignContext>";
    // parserXML returns null for blank text, but this sample is non-empty, so isSucceed is called
    // on a real object.
    System.out.println("---"+rr.parserXML(stri).isSucceed());
    byte[] a = {1,2,4,5};
    byte[] b = {1,2,4,5};
    System.out.print(Arrays.equals(a,b));
  }

}
