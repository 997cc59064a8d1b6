/*
 * Holds one configured source directory with its index, type, path and optional backup directory.
 * checkValid rejects a blank path, or a blank backup path when backup is on, and as a side effect
 * rewrites both to absolute form, so anything built from path after validation sees the absolute
 * path.
 */
package com.talletia.hadooploader;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadPath {
	private final static Log LOG = LogFactory.getLog(LoadPath.class);
	int index;
	String path;
	private boolean isBackup;
	private String backupPath;
	private String type;

	public LoadPath(int index, String type, String path, boolean isBackup,
			String backupPath) {
		this.index = index;
		this.path = path;
		this.isBackup = isBackup;
		this.backupPath = backupPath;
		this.type = type;
	}

	String getPath() {
		return path;
	}

	boolean getIsBackup() {
		return isBackup;
	}

	String getBackupPath() {
		return backupPath;
	}

	public String getType() {
		return type;
	}

	/**
	 * Not side-effect free: path and backupPath are replaced by their absolute forms, so call it
	 * before using them as keys.
	 */
	boolean checkValid() {
		if (StringUtils.isBlank(path)) {
			LOG.error("checkValid failed: path is null");
			return false;
		} else {
			File srcPath = new File(path);
			path = srcPath.getAbsolutePath();
		}

		if (isBackup) {
			if (StringUtils.isBlank(backupPath)) {
				LOG.error("checkValid failed:  backup flag is Y but backupPath is null.");
				return false;
			} else {
				File bakPath = new File(backupPath);
				backupPath = bakPath.getAbsolutePath();
			}
		}
		return true;
	}

	public void log() {
		LOG.debug("Load Path");
		LOG.debug("index: " + index);
		LOG.debug("type: " + type);
		LOG.debug("path name: " + path);
		LOG.debug("isBackup: " + isBackup);
		LOG.debug("backup path: " + backupPath);
		LOG.debug(
				"*********************************************************************************************************************");
	}
}
