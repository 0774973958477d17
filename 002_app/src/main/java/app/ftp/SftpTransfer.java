/*
 * Connects to an SFTP server with JSch, picks remote files whose names carry a wanted prefix and
 * batch number, and downloads them into a local directory. Files are written through a temporary
 * file, and failed transfers are retried. After a download, a file can be copied to a remote
 * backup directory and its remote original removed. openSession returns a map holding the session
 * and the sftp channel. Callers pass that channel to the other methods and end with closeSession.
 * Several methods call cd on the shared channel, so each call leaves the channel's working
 * directory changed for the next.
 */
package app.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import lombok.SneakyThrows;

public class SftpTransfer extends FtpConfig {
	private static final Log log = LogFactory.getLog(SftpTransfer.class);

	/**
	 * Delimiter that gainDownloadFiles uses to split remote file names into a call code, a batch
	 * number and the rest.
	 */
	private static String separator = "_";

	/**
	 * Shared instance, created on the first call to getInstance.
	 */
	private static SftpTransfer instance = null;

	/**
	 * Synchronized so that concurrent first calls build and configure only one instance. Settings
	 * from batchconfig/config.sftp are loaded once, with debug on, and later calls return the same
	 * object without reloading.
	 */
	public synchronized static SftpTransfer getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new SftpTransfer();
		ConfigLoader config = ConfigLoader.forFile("batchconfig/config.sftp");
		instance.loadConfig(config, true);
		return instance;
	}

	@Override
	public void loadConfig(ConfigLoader config, boolean debug) {
		super.loadConfig(config, debug);
		log.info("loadproperties finished.");
	}

	/**
	 * 链接服务器模块
	 *
	 * @return 包含session和channel的Map
	 */
	@SneakyThrows
	public Map openSession() {
		// Declared outside the try so the catch can disconnect a session that was created before a
		// later step failed.
		Session session = null;
		try {

			JSch jsch = new JSch();

			// When keyFlag is set, a key identity is added; the password is still set on the
			// session below.
			if (keyFlag) {
				jsch.addIdentity(keyStorePath, keyPassword);
			}
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");

			jsch.getSession(username, host, port);
			session = jsch.getSession(username, host, port);
			log.debug("Session created,host: " + host + "; port: " + port + " .");
			session.setPassword(password);
			Properties conf = new Properties();
			// With strict checking on, connect fails unless the server's key is already in the
			// known_hosts file set above.
			conf.put("StrictHostKeyChecking", "yes");
			session.setConfig(conf);
			session.connect();
			log.debug("SFTP Session connected.");
			log.debug("SFTP Opening Channel.");
			Channel channel = session.openChannel("sftp");
			channel.connect();
			log.info("Connected to " + host + ".");
			// The session is stored under "session" and the connected sftp channel under
			// "channel"; the map is returned only after both connects succeed.
			Map map = new HashMap();
			map.put("session", session);
			map.put("channel", channel);
			return map;
		} catch (Exception e) {
			// On any failure, such as an unknown host key, wrong credentials or a refused channel,
			// a partly opened session is disconnected and a ConfigException is thrown in place of
			// a map.
			log.error("Connected to" + host + " failed for " + e.getMessage() + ".");
			if (session != null) {
				session.disconnect();
			}
			throw new ConfigException("远程服务器连接失败!");
		}

	}

	/**
	 * <br>
	 * Description:按前缀和批次号筛选远程目录下的文件,并填充文件名List<br>
	 *
	 * @param sftp
	 * @param batch_no
	 * @param fileNameList
	 * @param absuploadpath
	 * @param downloadfileprefix
	 * @return boolean
	 */
	public boolean gainDownloadFiles(ChannelSftp sftp, String batch_no, List fileNameList, String absuploadpath,
			String[] downloadfileprefix) {
		boolean reslove = false;
		// The remote path is downloadDirectory and absuploadpath joined directly, with a trailing
		// slash; no separator is added between them.
		String absremoutpath = downloadDirectory + absuploadpath + "/";
		log.debug("gain download file absremoutpath:" + absremoutpath + ".");
		try {
			// If the listing fails, listFiles returns an empty list, so this method still returns
			// true with nothing added.
			List totalfilelist = listFiles(sftp, absremoutpath);
			/* 过滤下载文件，只通过批次号、前缀过滤 */
			List tmpfileList = new ArrayList();
			for (int i = 0; i < totalfilelist.size(); i++) {
				String filename = (String) totalfilelist.get(i);
				// Example: for "ABC_X_123_rest.txt", fronti is 3 and the call code is "ABC".
				// batchi is 5, the next separator is at 9, and the batch string is "123", the
				// third field.
				Integer fronti = filename.indexOf(separator);
				if (fronti != -1) {
					String filecallcode = filename.substring(0, fronti);
					Integer batchi = filename.indexOf(separator, fronti + 1);
					// Names with fewer than three separators cannot hold a batch field and are
					// skipped.
					if (batchi == -1 || filename.indexOf(separator, batchi + 1) == -1) {
						continue;
					}
					String batchstr = filename.substring(batchi + 1, filename.indexOf(separator, batchi + 1));
					// A name is added once for each matching entry in downloadfileprefix, so a
					// prefix repeated in the array adds the same name twice.
					for (int j = 0; j < downloadfileprefix.length; j++) {
						if (downloadfileprefix[j].equals(filecallcode) && batch_no.equals(batchstr)) {
							tmpfileList.add(filename);
						}
					}
				}
			}
			if (tmpfileList.size() > 0 && !tmpfileList.isEmpty()) {
				listFiles(sftp, remoteBackupDirectory);
				// Matches are appended to the caller's list, which is not cleared first, so
				// repeated calls add to the same list.
				for (int i = 0; i < tmpfileList.size(); i++) {
					String downloadfilename = (String) tmpfileList.get(i);
					boolean isdownload = true;
					if (isdownload) {
						fileNameList.add(downloadfilename);
					}
				}
			}
			log.debug("gain download file list size: " + fileNameList.size());
			// True means the listing and filtering ran, not that any file matched; false comes
			// only from an exception.
			reslove = true;
		} catch (Exception le) {
			log.error("download file failed" + le.getMessage() + ".");
			le.printStackTrace();
			reslove = false;
		}
		return reslove;
	}

	/**
	 * <br>
	 * Description:下载指定目录下批次文件<br>
	 *
	 * @param sftp
	 * @param useDirectory
	 * @param downloadDirectory
	 * @param download_file
	 * @return boolean
	 */
	public boolean downloadFile(ChannelSftp sftp, String useDirectory, String downloadDirectory, String download_file) {
		boolean reslove = false;
		try {
			// The local target is localDownloadDir + useDirectory + "/". The parameter
			// downloadDirectory hides the field, so the remote root is read through
			// this.downloadDirectory.
			String abslocalpath = localDownloadDir + useDirectory + "/";
			String absremoutpath = this.downloadDirectory + downloadDirectory + "/";
			log.debug("download file absremoutpath:" + absremoutpath + ".");
			log.debug("download file abslocalpath:" + abslocalpath + download_file + ".");
			// 打开远程目录
			sftp.cd(absremoutpath);

			// Data goes to name.temp and is renamed to the final name only after the transfer
			// loop, so a transfer that fails leaves only the .temp file behind.
			String temp_file_name = download_file + ".temp";

			File editfile = new File(abslocalpath + temp_file_name);
			File file = new File(abslocalpath + download_file);
			FileOutputStream ftpOut = new FileOutputStream(editfile);
			// Example: with retryNum 3 and retryFlag true, failures 1 and 2 close the stream,
			// sleep retryTime and reopen the temp file, which truncates it. The third failure is
			// rethrown and the method returns false. With retryFlag false, the first failure is
			// rethrown.
			for (int i = 0; i < retryNum; i++) {
				try {
					// The remote name is resolved relative to the directory entered by the cd
					// above.
					sftp.get(download_file, ftpOut);
					break;
				} catch (Exception e) {
					ftpOut.close();
					log.info("upload failed times" + (i + 1));
					if (retryFlag) {
						if (i != retryNum - 1) {
							Thread.sleep(retryTime);
							ftpOut = new FileOutputStream(editfile);
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				}
			}
			// The stream is closed before the rename so that the temp file is complete and
			// released when it is moved.
			ftpOut.close();
			editfile.renameTo(file);
			/*----下载文件备份*/
			if (backupFlag) {
				// The backup copies the local file to remoteBackupDirectory, then removes the
				// remote original, which also moves the channel's working directory.
				reslove = downloadWithBackup(sftp, download_file, absremoutpath, abslocalpath);
				if (!reslove) {
					log.error("backup failure");
				}
			}
			// A failed backup is only logged; once the transfer and rename finish, the method
			// returns true either way.
			reslove = true;
			log.info("download file name is:" + absremoutpath + download_file + " finished.");

		} catch (Exception e2) {
			log.error("download file failed" + e2.getMessage() + ".");
			reslove = false;
		}
		return reslove;
	}

	/**
	 * <br>
	 * Description:备份<br>
	 *
	 * @param sftp
	 * @param filedownload
	 * @param path_from
	 * @param path_to
	 * @return boolean
	 */
	public boolean downloadWithBackup(ChannelSftp sftp, String filedownload, String path_from, String path_to) {
		boolean reslove = false;

		// path_to is the local directory here. The upload must succeed before the remote original
		// in path_from is deleted, so a failed upload keeps the remote file.
		reslove = uploadFile(sftp, filedownload, path_to);
		if (!reslove) {
			return reslove;
		}
		reslove = deleteFile(sftp, path_from, filedownload);// 删除从远程下载的文件
		if (!reslove) {
			return reslove;
		}

		return reslove;
	}

	/**
	 * <br>
	 * Description:备份<br>
	 *
	 * @param sftp
	 * @param filesource
	 * @param path_to
	 * @return boolean
	 */
	public boolean uploadFile(ChannelSftp sftp, String filesource, String path_to) {

		boolean reslove = false;
		try {
			// The destination is the configured remoteBackupDirectory; path_to only locates the
			// local file to send.
			String absremoutpath = this.remoteBackupDirectory;
			File needupload_file = new File(path_to + filesource);
			log.debug("upload file absremoutpath:" + absremoutpath + filesource + ".");
			log.debug("upload file abslocalpath:" + path_to + filesource + ".");
			log.debug("ftp changeWorkingDirectory " + absremoutpath + ".");
			sftp.cd(absremoutpath);
			log.debug("ftp upload files begin：");
			InputStream oin = new FileInputStream(needupload_file);
			for (int i = 0; i < retryNum; i++) {
				try {
					// The file keeps its name and is written relative to the backup directory
					// entered by the cd above.
					sftp.put(oin, filesource);
					break;
				} catch (Exception e) {
					log.info("upload failed times:" + (i + 1));
					if (retryFlag) {
						if (i != retryNum - 1) {
							Thread.sleep(retryTime);
							// Reopening the local file lets the next put start from the first
							// byte, not from wherever the failed attempt stopped reading.
							oin.close();
							oin = new FileInputStream(needupload_file);
						} else {
							oin.close();
							throw e;
						}
					} else {
						oin.close();
						throw e;
					}
				}
			}
			oin.close();
			reslove = true;
			log.debug("backup file:" + path_to + filesource + ".");
		} catch (Exception e5) {
			log.error("upload file failed " + e5.getMessage() + ".");
			reslove = false;
		}
		return reslove;
	}

	/**
	 * <br>
	 * Description:删除已下载的文件<br>
	 *
	 * @param sftp
	 * @param filedir
	 * @param filename
	 * @return boolean
	 */
	public boolean deleteFile(ChannelSftp sftp, String filedir, String filename) {
		boolean reslove = false;
		try {
			// This cd moves the shared channel's working directory; any cd or rm error, such as a
			// missing file, gives false.
			sftp.cd(filedir);
			sftp.rm(filename);
			reslove = true;
		} catch (Exception e7) {
			log.error("delete files failed" + e7.getMessage() + ".");
			reslove = false;
		}
		return reslove;
	}

	/**
	 * <br>
	 * Description:关闭FTP连接<br>
	 *
	 * @param sftp
	 * @param session
	 * @return 关闭失败时返回true
	 */
	public boolean closeSession(ChannelSftp sftp, Session session) {
		boolean reslove = false;
		// Channel teardown runs only while the channel is connected; only an exception there makes
		// the result true.
		if (sftp.isConnected())
			try {
				sftp.disconnect();
				sftp.quit();
				sftp.exit();
				session.disconnect();
				log.debug("close sftp connect.");
				reslove = false;
			} catch (Exception e9) {
				log.error("disconnect failed" + e9.getMessage() + ".");
				reslove = true;
			}
		// The session is disconnected here whether or not the channel was still connected.
		session.disconnect();
		return reslove;
	}

	/**
	 * Reloads the config file on each call. Example: key "host" and keyprefix "a" read "a.host",
	 * falling back to "host". An "a.isbranch" of false returns an empty string; when it is unset,
	 * the lookup runs.
	 */
	public String getConfigValue(String key, String keyprefix) {
		String strValue = "";
		ConfigLoader config = ConfigLoader.forFile("batchconfig/config.sftp");
		if (config.getBoolean(keyprefix + ".isbranch", true)) {
			strValue = config.getString(keyprefix + "." + key, key);
		}
		return strValue;
	}

	/**
	 * Description: 列出远程目录下的文件名
	 *
	 * @param sftp
	 * @param sftpPath
	 * @return
	 */
	public List listFiles(ChannelSftp sftp, String sftpPath) {
		// A failed ls, such as on a missing path, is logged at debug level and returns an empty
		// list, so callers cannot tell an empty directory from an unreadable one.
		List fileNameList = new ArrayList();
		try {
			Vector<LsEntry> fileList = sftp.ls(sftpPath);
			for (int i = 0; i < fileList.size(); i++) {
				LsEntry file = fileList.get(i);
				fileNameList.add(file.getFilename());
			}
			return fileNameList;
		} catch (Exception e) {
			log.debug("ls:" + sftpPath + "is not file.");
		}
		return fileNameList;
	}

}
