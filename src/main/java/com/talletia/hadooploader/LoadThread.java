/*
 * Processes one source file for one rule, run as a task. When the rule enables extraction and the
 * name ends in .tar, .gz or .zip, the file is extracted, recursively through nested archives, with
 * result codes 1 for success, 0 for failure and 2 for no disk space. For hdfs rules, runHdfs then
 * uploads either each extracted file or the original file through the loader from LoaderFactory,
 * adding timing records when a record directory is set. After that backupFile moves or deletes the
 * source, and a failed check sends the ok file and its data file to the check-fail destination. In
 * all cases the finally block deletes extracted files and removes the file from the shared
 * processingFileMap.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.decompression.DecompressionFactory;
import com.talletia.hadooploader.decompression.FileDecompression;
import com.talletia.hadooploader.reporter.AlarmReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Upload a single regular file in local file system related to the special
 * rule. First, check whether the file needs to be unzipped, if so, unzip the
 * file. Then choose corresponding loader to deal with the rule type. Finally,
 * unzipped files(if exists, also the original file) need to be clean up after
 * the uploading. If failed in the whole process, handle error.
 */
class LoadThread implements Runnable {
	private final static Log LOG = LogFactory.getLog(LoadThread.class);
	private static final String MOUNT_ZIP_DIR = HadoopLoader.CONFIG_PROPERTIES
			.getMountZipDir();
	private static final String RECORD_DIR = HadoopLoader.CONFIG_PROPERTIES
			.getRecordDir();
	String filePath;
	String filePathName;
	private boolean isCompressed = false;
	List<String> unzipFilePathNameList = new ArrayList<String>();
	private String fileUnzipPath;
	private boolean isBackup;
	private String fileBackupPath;
	/**
	 * Stays empty unless the rule type is hdfs.
	 */
	private String hdfsPath = "";
	Rule rule;
	private boolean checkOkFileEnable = false;
	/**
	 * Shared with the caller; this thread's entry is removed when run ends, whatever the outcome.
	 */
	private Map<String, Boolean> processingFileMap;
	private OkFile okFile;

	LoadThread(LoadPath loadPath, String file, Rule rule,
			Map<String, Boolean> processingFileMap) {
		this.processingFileMap = processingFileMap;
		// Must be set before initParam, which reads the ok file only when this flag is true.
		checkOkFileEnable = rule.getCheckOkFileEnable();

		initParam(loadPath, file, rule);
	}

	private void initParam(LoadPath loadPath, String file, Rule rule) {
		filePath = loadPath.getPath();
		isBackup = loadPath.getIsBackup();
		fileBackupPath = loadPath.getBackupPath();
		filePathName = file;

		this.rule = rule;
		if (checkOkFileEnable) {
			okFile = new OkFile();
			// With ok-file checking on, filePathName is the ok file and the data file to load is
			// the one it names.
			okFile.read(filePathName);
		}
		// if rule's type is hdfs , set the hdfsPath.
		if ("hdfs".equalsIgnoreCase(rule.getType())) {
			hdfsPath = rule.getDestPath();
		}
	}

	/**
	 * backup or clean up single valid file and appropriate ok file.
	 */
	private void backupFile() {
		String dataFileNameWithPath = "";
		// The data file name is only taken from the ok file when checking is on; otherwise only
		// filePathName is handled.
		if (checkOkFileEnable) {
			dataFileNameWithPath = okFile.getDataFileNameWithPath();
		}

		if (isBackup) {
			FileBackuper.backupFile(filePathName, filePath, fileBackupPath,
					true);
			if (checkOkFileEnable) {
				FileBackuper.backupFile(dataFileNameWithPath, filePath,
						fileBackupPath, true);
			}
		} else {
			LoaderUtil.deleteSrcFile(filePathName);
			if (checkOkFileEnable) {
				LoaderUtil.deleteSrcFile(dataFileNameWithPath);
			}
		}

	}

	/**
	 * A file that needs no extraction counts as success (1) and leaves isCompressed false, so
	 * delUnzipFiles does nothing.
	 */
	int decompressFile(String srcPathName) {
		if (!isCompressedFile(srcPathName)) {
			isCompressed = false;
			return 1;// success
		}
		isCompressed = true;

		if (StringUtils.isNotBlank(MOUNT_ZIP_DIR)) {
			fileUnzipPath = MOUNT_ZIP_DIR;
		} else {
			// For filePath "/data/in" without a mount directory, files go to
			// "/data/in/loaderextracttmp".
			fileUnzipPath = filePath + "/loaderextracttmp";
		}

		List<String> compressedFileList = new ArrayList<String>();
		compressedFileList.add(srcPathName);

		return decompress(fileUnzipPath, compressedFileList, unzipFilePathNameList);
	}

	private int decompress(String destPath, List<String> compressedFileList,
			List<String> decompressedFileList) {
		DecompressionFactory factory = new DecompressionFactory();
		List<String> result;
		int nestedCode;

		for (String file : compressedFileList) {
			LOG.info("Start to extract " + file);
			FileDecompression fileDecompression = factory
					.getDecompression(file);

			try {
				result = fileDecompression.deCompression(file, destPath,
						decompressedFileList);
				LOG.info("Finish extracting " + file);
			} catch (IOException e) {
				// Lack of disk space returns 2 so run leaves the file in place instead of treating
				// it as bad.
				if (LoaderUtil.isNoSpaceException(e.toString())) {
					LOG.warn("磁盘空间不足，解压失败，稍后重试");
					return 2;
				} else {
					LOG.error(e.getMessage(), e);
					return 0;
				}
			} catch (ArchiveException e) {
				LOG.error(e.getMessage(), e);
				return 0;
			}

			// Intermediate archives are deleted once extracted, but the original is kept for
			// backupFile or the check-fail move.
			if (!file.equals(filePathName)) {
				File compressedFile = new File(file);
				if (!compressedFile.delete()) {
					return 0;// decompress failed
				}
			}
			// Every path returned is passed back in as a further archive; the first code other
			// than 1 from a nested level stops the loop and is returned.
			if (!result.isEmpty()
					&& 1 != (nestedCode = decompress(destPath, result, decompressedFileList))) {
				return nestedCode;
			}
		}
		return 1;// success
	}

	private boolean isCompressedFile(String fileName) {
		if (rule.isExtractEnable()) {
			return (fileName.endsWith(".tar") || fileName.endsWith(".gz") || fileName
					.endsWith(".zip"));
		} else {
			return false;
		}
	}

	private void runHdfs() throws IOException, DataFormatException,
			ClassNotFoundException {

		LoadRecorder loadRecorder = null;
		SingleRecord singleRecord = null;
		boolean needRecord = false;
		// Records are kept only when a record directory is configured.
		if (StringUtils.isNotBlank(RECORD_DIR)) {
			needRecord = true;
		}
		if (needRecord) {
			loadRecorder = LoadRecorder.getInstance();
		}

		if (isCompressed) {
			String hdfsFilePathName;
			String hdfsFilePathNameTmp;
			for (String filePathNameUnzip : unzipFilePathNameList) {
				FileTime fileTime = new FileTime(filePathNameUnzip);
				String time;
				// Region type 0 takes the time from the file's modification time; any other value
				// parses it from the name.
				if (HadoopLoader.CONFIG_PROPERTIES.getRegionType() == 0) {
					time = fileTime.getLastModTime(rule.getRegion());
				} else {
					time = fileTime.getTimeFromName(rule.getRegion());
				}
				String subFilePathName = LoaderUtil
						.replaceAtBeginning(filePathNameUnzip, fileUnzipPath);
				// With hdfsPath "/dest", time T and remainder S, the target is "/dest/T/S"; the
				// temporary path uses rule.getDestPathTmp() with the same suffix.
				hdfsFilePathName = hdfsPath + "/" + time + "/" + subFilePathName;
				hdfsFilePathNameTmp = rule.getDestPathTmp() + "/" + time + "/"
						+ subFilePathName;

				if (needRecord) {
					singleRecord = new SingleRecord(filePathNameUnzip,
							hdfsFilePathName);
					singleRecord.setBeginTimeStamp();
				}
				NormalSingleHDFSFileLoader normalSingleHDFSFileLoader = new NormalSingleHDFSFileLoader(
						rule);
				normalSingleHDFSFileLoader.writeToHdfs(filePathNameUnzip,
						hdfsFilePathNameTmp, hdfsFilePathName);
				if (needRecord) {
					singleRecord.setEndTimeStamp();
					loadRecorder.addRecord(singleRecord.toString());
				}
			}
		} else {

			FileTime fileTime = new FileTime(filePathName);
			String time;
			if (HadoopLoader.CONFIG_PROPERTIES.getRegionType() == 0) {
				time = fileTime.getLastModTime(rule.getRegion());
			} else {
				time = fileTime.getTimeFromName(rule.getRegion());
			}
			String subFilePathName = LoaderUtil.replaceAtBeginning(
					filePathName, filePath);
			// Used only for the record; the loader below derives its own target from filePath and
			// hdfsPath.
			String hdfsFilePathName = hdfsPath + "/" + time + "/"
					+ subFilePathName;

			if (needRecord) {
				singleRecord = new SingleRecord(filePathName, hdfsFilePathName);
				singleRecord.setBeginTimeStamp();
			}

			LoaderFactory.createSingleHDFSFileLoader(rule, filePathName,
					filePath, hdfsPath, okFile).load();

			if (needRecord) {
				singleRecord.setEndTimeStamp();
				loadRecorder.addRecord(singleRecord.toString());
			}
			// Reached only when load returned without an exception, so the ok file is placed only
			// after a successful load.
			if (checkOkFileEnable) {
				copyOkFile();
			}
		}
	}

	private void copyOkFile() {
		FileTime fileTime = new FileTime(filePathName);
		FileBackuper.backupFileWithRegion(filePathName, filePath,
				rule.getOkFileDestPath(),
				fileTime.getTimeFromName(rule.getOkFileRegion()), false);
	}

	@Override
	public void run() {
		try {
			int decompressFileCode;
			// isCompressed is still false when the first test fails, which sends a plain file
			// straight to the upload branch.
			if (isCompressedFile(filePathName)
					&& (1 != (decompressFileCode = decompressFile(filePathName)))) {
				// Code 0 moves the archive to the check-fail destination; code 2 leaves it
				// untouched in the source directory.
				if (0 == decompressFileCode) {
					FileTime fileTime = new FileTime(filePathName);
					FileBackuper
							.backupFileWithRegion(filePathName, filePath, rule
									.getCheckFailOkFileDestPath(), fileTime
									.getTimeFromName(rule
											.getCheckFailOkFileRegion()), true);
				}// else 磁盘空间不足
			} else {
				// hdfs
				if ("hdfs".equalsIgnoreCase(rule.getType())) {
					this.runHdfs();
				}

				backupFile();
			}
		} catch (IOException e) {
			// On an expired lease the rule's FileSystem is closed before the pause; the source
			// file is neither backed up nor deleted, so it stays in place.
			if (e.toString().contains(
					"org.apache.hadoop.hdfs.server.namenode.LeaseExpiredException")) {
				try {
					rule.fileSystem.close();
				} catch (IOException e1) {
					LOG.error(e1.getMessage(), e1);
				}
			}
			LoaderUtil.sleepForIOException();
			LOG.error(e.getMessage(), e);
		} catch (DataFormatException e) {
			// A failed check moves the ok file, and then its data file, to the check-fail
			// destination. If the data file is gone, or an unreadable ok file names none, only alarm
			// 30002 is sent.
			FileTime fileTime = new FileTime(filePathName);
			FileBackuper.backupFileWithRegion(filePathName, filePath,
					rule.getCheckFailOkFileDestPath(),
					fileTime.getTimeFromName(rule.getCheckFailOkFileRegion()),
					true);

			String dataFileNameWtihPath = okFile.getDataFileNameWithPath();
			if (dataFileNameWtihPath == null || !new File(dataFileNameWtihPath).exists()) {
				AlarmReporter.sendAlarm("30002", " : " + dataFileNameWtihPath);
				return;
			}

			FileBackuper.backupFileWithRegion(dataFileNameWtihPath, filePath,
					rule.getCheckFailOkFileDestPath(),
					fileTime.getTimeFromName(rule.getCheckFailOkFileRegion()),
					true);
			// check fail
			AlarmReporter.sendAlarm("30001", " : " + filePathName);
		} catch (ClassNotFoundException e) {
			LOG.error(e.getMessage(), e);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			// Extracted files are removed on every path, including failures and the early return
			// after alarm 30002.
			this.delUnzipFiles();
			processingFileMap.remove(filePathName);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Remove " + filePathName
						+ " from processingFileMap. Now processingFileMap size = "
						+ processingFileMap.size());
			}
		}
	}

	private void delUnzipFiles() {
		if (isCompressed) {
			for (String filename : unzipFilePathNameList) {
				LoaderUtil.deleteSrcFile(filename);
			}
		}
	}

}
