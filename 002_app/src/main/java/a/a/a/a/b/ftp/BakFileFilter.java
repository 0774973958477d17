/*
 * Accepts every file name except those ending in .bak; the owner field is only stored.
 */
package a.a.a.a.b.ftp;

import java.io.File;
import java.io.FilenameFilter;

class BakFileFilter implements FilenameFilter {
	final FtpSender owner;

	BakFileFilter(FtpSender owner) {
		this.owner = owner;
	}

	public boolean accept(File dir, String name) {
		if (!name.endsWith(".bak"))
			return true;
		return false;
	}
}
