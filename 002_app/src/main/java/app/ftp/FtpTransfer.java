/*
 * Downloads files over FTP using the FtpConfig settings, which the lazily built singleton loads
 * once from batchconfig/config.ftp with the unprefixed keys. Each method works on an FTPClient
 * that the caller owns and passes in. The caller connects first, then calls listDownloadFiles and
 * downloadFile, and calls disconnect at the end. downloadFile may move a fetched file into the
 * remote backup directory through backupFile. Every method changes the client's working directory,
 * so each one first changes to its own absolute remote path.
 */
package app.ftp;

import app.config.ConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpTransfer extends FtpConfig{
	private static final Log log = LogFactory.getLog(FtpTransfer.class);
	private static String separator="_";
	private static FtpTransfer instance=null;
	
	public static synchronized FtpTransfer getInstance(){
		if (instance!=null){
			return instance;
		}else{
			instance = new FtpTransfer();
			ConfigLoader config= ConfigLoader.forFile("batchconfig/config.ftp");
			instance.loadConfig(config,true);
			return instance;
		}
	}
	
	@Override
	public void loadConfig(ConfigLoader config,boolean isCent){
		super.loadConfig(config,isCent);
		log.info("loadproperties finished.");
	}
	
	/**
	 * 连接ftp
	 * @return true:连接并登录成功，false未成功
	 */
	public boolean connect(FTPClient ftpClient){
		// GBK is set before connecting so that file names on the control connection are encoded
		// and decoded as GBK.
		try {
			ftpClient.setControlEncoding("GBK");
			log.debug("connect host:" + host + ";port:" + port);
			ftpClient.connect(host, port);
			
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			log.debug("login host:"+host+";port:"+port);
			// A rejected login returns false with the connection still open, so the caller's
			// disconnect closes it.
			if(!ftpClient.login(username, password)){
				log.info("ftp login fail!" + ftpClient.getReplyString());
				return false;
			}
			
			int replyCode = ftpClient.getReplyCode();
			// Only a 2xx reply counts as success; any exception, such as a refused connection,
			// also gives false.
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				log.info("ftp login failed! ftpclient replaycode:" + replyCode);
				ftpClient.disconnect();
				return false;
			}else {
				log.info("ftp login success!" + ftpClient.getReplyString());
			}
		} catch (Exception e) {
			log.error("Connected to " + host + " failed for "+ e.getMessage() + ".");
			return false;
		}
		return true;
	}
	
	
	/**
	 * 获取要下载的文件列表
	 * @param folderName 与文件名第三段比较的名称
	 * @param listDown 接收结果的List对象
	 * @param downloadDir 对应ftp下载目录
	 * @param sheetProd 与文件名第一段比较的取值
	 * @return true:成功，false 失败
	 */
	public boolean listDownloadFiles(FTPClient ftpClient,String folderName,List listDown,String downloadDir,String[] sheetProd){
		try {
			// downloadDirectory needs a trailing separator, e.g. /out/ + daily gives /out/daily/.
			String absremoutpath =downloadDirectory + downloadDir + "/";
			log.debug("gain download file absremoutpath:" + absremoutpath + ".");
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			if (!ftpClient.changeWorkingDirectory(absremoutpath)) {
				throw new Exception("cwd "+absremoutpath+" failed: "+ftpClient.getReplyString());
			}
			
			List list=new ArrayList();
			// 获取对方文件夹下的所有文件
			String[] fileObjs = ftpClient.listNames();
			for(int i=0;i<fileObjs.length;i++){
				String name = fileObjs[i];
				// The text before the first _ must equal an entry of sheetProd, and the text
				// between the second and third _ must equal folderName, e.g. ABC_20_XYZ_1.txt
				// gives ABC and XYZ. A name with no _ is skipped, and so is A_B_C, which has no _
				// after its third field.
				Integer index = name.indexOf(separator);
				if(index.intValue() !=-1){
					String temp = name.substring(0,index.intValue());
					Integer index2=name.indexOf(separator,index.intValue()+1);
					int index3=name.indexOf(separator,index2.intValue()+1);
					if(index3==-1){
						continue;
					}
					String prod=name.substring(index2.intValue()+1,index3);
					for(int j=0;j<sheetProd.length;j++){
						if(sheetProd[j].equals(temp)&&folderName.equals(prod)){
							list.add(name);
						}
					}
				}
			}
			
			
			// Matches are appended to listDown, which is never cleared, and the working directory
			// is left at the backup directory; a run with no match still returns true.
			if(list.size()>0&&!list.isEmpty()){
				ftpClient.changeWorkingDirectory(remoteBackupDirectory);
				String[] fileNames = ftpClient.listNames();
				 for(int j=0;j<list.size();j++){    
					 String name = (String)list.get(j);
					 boolean isRun=true; 
					 if (isRun){
						 listDown.add(name);
					 }
				 }
				
			}
			log.debug("gain download file list size: " + listDown.size());
			return true;
		} catch (Exception e) {
			log.error("gain file failed "+e.getMessage()+".");
			return false;
		}
	}
	
	
	/**
	 * 下载服务器上文件
	 * @param localDir 本地下载目录下的子目录
	 * @param downloadDir ftp下载目录
	 * @param fileName 要下载的文件名
	 * @return true:成功，false 失败
	 */
	public boolean downloadFile(FTPClient ftpClient,String localDir,String downloadDir,String fileName){
		try {
			String abslocalpath = localDownloadDir +localDir+"/";
			String absremoutpath =downloadDirectory + downloadDir + "/";
			log.debug("download file absremoutpath:" + absremoutpath + ".");
			log.debug("download file abslocalpath:" + abslocalpath + fileName + ".");
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			if (!ftpClient.changeWorkingDirectory(absremoutpath)) {
				throw new Exception("cwd "+absremoutpath+" failed: "+ftpClient.getReplyString());
			}
			
			//判断文件是否存在
			String[] list = ftpClient.listNames(fileName);
			if(list.length==0){
				throw new Exception(fileName+"is not exist");
			}
			log.debug("download file name is:" + absremoutpath + fileName);
			if(fileName!=null&&fileName.length()>0){
					// The data is written to name.temp and renamed to the final name only after a
					// successful retrieve, so a partial download never carries the final name.
					String fileNameTemp = fileName + ".temp";
					File temp  = new File(abslocalpath+fileNameTemp);
					File local = new File(abslocalpath+fileName);
					File localBase = new File(abslocalpath);
					// Rejects names such as ../x that resolve outside the local directory, before
					// any file is created.
					if (!isWithinDirectory(localBase, temp) || !isWithinDirectory(localBase, local)) {
						throw new Exception(fileName + " is outside the local download directory");
					}
					OutputStream outputStream = new FileOutputStream(temp);
					boolean retrieved = false;
					try {

					int i = 0;
					// Only an exception starts a retry: the loop sleeps retryTime, then reopens
					// the temp file to discard partial bytes. With 3 attempts and 60000 ms, the
					// third failure is rethrown after two one-minute waits. A retryNum of 0 makes
					// no attempt, so retrieved stays false.
					while (i<retryNum) {
						try {
							retrieved = ftpClient.retrieveFile(fileName, outputStream);
							break;
						} catch (Exception e) {
							log.info("download failed times"+(i+1));
							if (retryFlag&&i!=retryNum-1) {
								Thread.sleep(retryTime);
								outputStream.close();
								outputStream = new FileOutputStream(temp);
								i++;
								continue;
							}else{
								throw e;
							}
						}
					}
					} finally {
						outputStream.close();
					}
					if (!retrieved) {
						throw new Exception(fileName+" retrieve failed: "+ftpClient.getReplyString());
					}
					temp.renameTo(local);
					
			}
			// A failed backup is only logged, and the method still returns true.
			if (backupFlag){  //是否备份远程文件
				log.debug("backup file name is:" + absremoutpath + fileName +" begining.");
				if (backupFile(ftpClient,fileName,absremoutpath)) {
					log.debug("File: "+fileName+", backup from "+absremoutpath+" to "+remoteBackupDirectory+" successfullly.");
				}
			}
			log.info("download file name is:" + absremoutpath + fileName +" finished.");
		    return true;
		} catch (Exception e) {
			log.error("download file failed for "+e.getMessage()+".");
			return false;
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links; the trailing separator keeps /data/dl from
	 * accepting /data/dl2/x.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Moves the file on the server by renaming it, so remoteBackupDirectory needs a trailing
	 * separator, e.g. /bak/ + a.txt gives /bak/a.txt.
	 */
	public boolean backupFile(FTPClient ftpClient,String fileName,String downloadDir){
		
		try{
			ftpClient.changeWorkingDirectory(downloadDir);
			String fileNameTemp = remoteBackupDirectory+fileName;
			if (ftpClient.rename(fileName, fileNameTemp)) {
				return true;
			}
			log.error("backup "+fileName+" failed: "+ftpClient.getReplyString());
		}catch(Exception e){
			log.error("backup failure"+e);
		}
		return false;
	}

	/**
	 * 断开ftp连接
	 * @return 断开时出错返回true，否则返回false
	 */
	public boolean disconnect(FTPClient ftpClient) {
		// The result is inverted: true only when logout or disconnect throws.
		if (ftpClient.isConnected()) {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
				log.debug("close ftp connect.");
			} catch (IOException e) {
				log.error("disconnect ftp error:"+e.getMessage());
				return true;
			}
		}
		return false;
	}
	
	public String getBranchValue(String key,String branch)
	{
		// Reads the file again on every call. With branch sh and key host, a true or absent
		// sh.isbranch returns the value of sh.host, or host itself when that key is missing; a
		// false flag returns an empty string.
		ConfigLoader config= ConfigLoader.forFile("batchconfig/config.ftp");
		boolean cent=config.getBoolean(branch+".isbranch",true);
		if(cent){
			return config.getString3(branch+"."+key,key);
		}else{
			return "";
		}
	}
	
}
