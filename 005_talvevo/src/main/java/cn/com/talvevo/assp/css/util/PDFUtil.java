/*
 * Reads and writes a single custom entry in a PDF's document-information metadata using PDFBox.
 * Each method opens the file as a stream, loads the document, and then reads or sets that entry.
 * Success is returned as the empty string, or for getPDFSignData as the stored value. Any
 * exception is logged and printed, and the method returns "error". Each finally block closes the
 * document before the input stream and ignores any errors from closing.
 */
package cn.com.talvevo.assp.css.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

public class PDFUtil {
	
	private static final Log LOGGER = LogFactory.getLog(PDFUtil.class);
	/**
	 *将PDF文件的印章属性值置空
	 * 
	 * @param strFileNameIn
	 * @return 成功返回空字符串，失败返回"error"
	 */
	
	public static String setPDFSignDataNull(String strFileNameIn) {
		// Used only to report the absolute path in the error messages.
		File file = new File(strFileNameIn);
		FileInputStream in = null;
		PDDocument pdfdocument = null;
		try {
			in = new FileInputStream(strFileNameIn);
			// 加载pdf文档
			pdfdocument = PDDocument.load(in);
			// 写入属性
			PDDocumentInformation info = pdfdocument.getDocumentInformation();
			// The key is set to "" rather than removed, so a later getPDFSignData on this file
			// also returns "".
			info.setCustomMetadataValue("jit_signData", "");
			// Overwrites the input file in place; there is no separate output path.
			pdfdocument.save(new FileOutputStream(strFileNameIn));
		} catch (Exception e) {
			LOGGER.error(
					"load PDF file failed , the PDF file path: "+file.getAbsolutePath(), e);
			System.out.println("操作PDF文件" + file.getAbsolutePath() + "失败！" + e);
			// Callers tell failure from success by comparing the result with "error", because
			// success returns "".
			return "error";			
		} finally {
			try {
				// Errors from closing are ignored, so the return value reflects only the load and
				// save steps.
				if (pdfdocument != null) {
					pdfdocument.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}
		return "";
	}

	/**
	 *设置PDF文件的印章属性值
	 * 
	 * @param signData
	 *            签名值数据
	 * @param strFileNameIn
	 * @param strFileNameOut
	 * @return 成功返回空字符串，失败返回"error"
	 */
	
	public static String setPDFSignData(String signData, String strFileNameIn,
			String strFileNameOut) {
		File file = new File(strFileNameIn);
		FileInputStream in = null;
		PDDocument pdfdocument = null;
		try {
			in = new FileInputStream(strFileNameIn);
			// 加载pdf文档
			pdfdocument = PDDocument.load(in);
			// 写入属性
			PDDocumentInformation info = pdfdocument.getDocumentInformation();
			info.setCustomMetadataValue("jit_signData", signData);
			// A null or empty output name writes the result back over the input file.
			if (strFileNameOut != null && !"".equals(strFileNameOut)) {
				pdfdocument.save(new FileOutputStream(strFileNameOut));
			} else {
				pdfdocument.save(new FileOutputStream(strFileNameIn));
			}
		} catch (Exception e) {
			LOGGER.error(
					"oprater PDF file failed , the PDF file path: "+file.getAbsolutePath(), e);
			System.out.println("操作PDF文件" + file.getAbsolutePath() + "失败！" + e);
			return "error";
		} finally {
			try {
				if (pdfdocument != null) {
					pdfdocument.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}
		return "";
	}

	/**
	 *获取PDF文件印章属性值
	 * 
	 * @param strPDFFileName
	 * @return 印章属性值，失败返回"error"
	 */
	
	public static String getPDFSignData(String strPDFFileName) {
		File file = new File(strPDFFileName);
		FileInputStream in = null;
		PDDocument pdfdocument = null;
		try {
			in = new FileInputStream(strPDFFileName);
			// 加载pdf文档
			pdfdocument = PDDocument.load(in);
			// 获得属性
			PDDocumentInformation info = pdfdocument.getDocumentInformation();
			// Returns null when the key is absent; the method maps that to "", so a missing entry
			// and an empty one look the same to callers.
			String signData = info.getCustomMetadataValue("jit_signData");
			if (signData == null) {
				return "";
			}
			return signData;
		} catch (Exception e) {
			LOGGER.error(
					"oprater PDF file failed , the PDF file path: "+file.getAbsolutePath(), e);
			System.out.println("操作PDF文件" + file.getAbsolutePath() + "失败！" + e);
			return "error";
		} finally {
			try {
				if (pdfdocument != null) {
					pdfdocument.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}
		
	}
}
