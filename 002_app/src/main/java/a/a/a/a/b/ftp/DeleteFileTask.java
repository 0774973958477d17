/*
 * Runnable that passes its file to the owning FtpSender's uploadWithRetry when run.
 */
package a.a.a.a.b.ftp;

import java.io.File;

class DeleteFileTask implements Runnable {
	final FtpSender owner;

	private final File file;

	DeleteFileTask(FtpSender owner, File file) {

		this.owner = owner;

		this.file = file;
	}

	public void run() {
		owner.uploadWithRetry(this.file);
	}
}
