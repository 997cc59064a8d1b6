/*
 * Copies one local file into a time-bucketed destination tree, either as-is or LZO-compressed, by
 * writing to a temporary path and then renaming it into place. load picks the time folder and
 * builds both paths, then hands off to writeToHdfs or writeToHdfsByLzo. Both writers then share
 * one tail: optional bulkload bookkeeping and the rule's post-processor. Bulkload bookkeeping
 * appends the final path to a per-rule list file and adds its size to a shared running total in
 * UploadProcess. When that total reaches the rule's limit, the matching BulkLoadThread is
 * signalled. Destinations with the local file prefix skip HDFS and go through LoaderUtil.moveFile.
 */
package com.talletia.hadooploader;

import com.hadoop.compression.lzo.LzoIndexer;
import com.talletia.hadooploader.bulkLoad.BulkLoadThread;
import com.talletia.hadooploader.postprocessor.PostProcessor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Trash;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.util.ReflectionUtils;

class NormalSingleHDFSFileLoader implements Loader {
    private static final Log LOG = LogFactory
            .getLog(NormalSingleHDFSFileLoader.class);
    private String filePathName;
    private String filePath;
    private String hdfsPath;
    private Rule rule;
    private FileTime fileTime;
    /**
     * When false, an existing destination of equal length is kept and the new temporary upload is
     * trashed. When true, it is overwritten. A destination of different length is overwritten
     * either way.
     */
    private boolean replaceFlag = false;

    NormalSingleHDFSFileLoader(Rule rule, String filePathName, String filePath,
                                      String hdfsPath) {
        this.rule = rule;
        this.filePathName = filePathName;
        this.filePath = filePath;
        this.hdfsPath = hdfsPath;
        fileTime = new FileTime(filePathName);
    }

    /**
     * Leaves the paths and fileTime null, so load cannot run on an instance built here.
     * writeToHdfs takes its paths as arguments and does not read those fields.
     */
    NormalSingleHDFSFileLoader(Rule rule) {
        this.rule = rule;
    }

    @Override
    public void load() throws ClassNotFoundException, IOException {
        String time;
        // Region type 0 takes the time folder from the file's last-modified time; any other value
        // takes it from the file name.
        if (HadoopLoader.CONFIG_PROPERTIES.getRegionType() == 0) {
            time = fileTime.getLastModTime(rule.getRegion());
        } else {
            time = fileTime.getTimeFromName(rule.getRegion());
        }
        // The part of filePathName left after the filePath root is kept below both the temp root
        // and the final root, with the time folder in between. For example, temp root /t, time
        // folder T and remainder a.txt give /t/T/a.txt.
        String subFilePathName = LoaderUtil.replaceAtBeginning(filePathName,
                filePath);
        String hdfsFilePathNameTmp = rule.getDestPathTmp() + "/" + time + "/"
                + subFilePathName;
        String hdfsFilePathName = hdfsPath + "/" + time + "/" + subFilePathName;
        if (rule.getCompressedByLzoEnable()) {
            writeToHdfsByLzo(filePathName, hdfsFilePathNameTmp, hdfsFilePathName);
        } else {
            writeToHdfs(filePathName, hdfsFilePathNameTmp, hdfsFilePathName);
        }
    }

    void writeToHdfs(String filePathName, String hdfsFilePathNameTmp,
                            String hdfsFilePathName) throws IOException {
        LOG.info(startUpLoadPrompt(filePathName, hdfsFilePathName));
        // Data is written under this suffixed name first, so a partial copy never appears at the
        // final path.
        String tempHdfsFilePathName = hdfsFilePathNameTmp + LoaderUtil.TMP_FILE_SUFFIX;
        boolean renameSuccess;
        LOG.debug(startWritePrompt(filePathName, tempHdfsFilePathName));
        if (hdfsFilePathName.startsWith(LoaderUtil.LOCAL_FILE_PREFIX)) {
            // Both paths are trimmed by the same length, though only the final path was tested for
            // the prefix. Starting at prefix length minus one keeps the prefix's last character at
            // the front of each path.
            tempHdfsFilePathName = tempHdfsFilePathName.substring(LoaderUtil.LOCAL_FILE_PREFIX.length() - 1);
            hdfsFilePathName = hdfsFilePathName.substring(LoaderUtil.LOCAL_FILE_PREFIX.length() - 1);
            renameSuccess = LoaderUtil.moveFile(filePathName,
                    tempHdfsFilePathName, hdfsFilePathName);
        } else {
            Configuration conf = rule.getConfiguration();
            FileSystem fs = rule.getFileSystem();
            InputStream in = null;
            OutputStream out = null;
            Path tmpHdfsFilePath;
            try {
                in = new BufferedInputStream(new FileInputStream(filePathName));
                tmpHdfsFilePath = new Path(tempHdfsFilePathName);
                out = fs.create(tmpHdfsFilePath);
                LoaderUtil.setWaitCount(0);
                // The finally block closes both streams even when the copy throws; IOUtils.cleanup
                // logs close errors instead of throwing them.
                IOUtils.copyBytes(in, out, conf);
            } finally {
                IOUtils.cleanup(LOG, in, out);
            }
            LOG.debug(finishWritePrompt(filePathName, tempHdfsFilePathName));
            // False when the existing destination was kept, or when trashing or renaming failed.
            renameSuccess = renameHdfsFile(conf, fs, tmpHdfsFilePath, hdfsFilePathName);
        }
        LOG.info("Finish uploading " + filePathName + " to "
                + hdfsFilePathName);
        // Bulkload bookkeeping depends on the rename result, but post-processing runs for every
        // upload that got this far.
        ifNeedDoBulkload(renameSuccess, hdfsFilePathName);
        doPostProcess(hdfsFilePathName);
    }

    private String finishWritePrompt(String filePathName,
                                     String tempHdfsFilePathName) {
        return "Finish writing " + filePathName + " to " + tempHdfsFilePathName;
    }

    private String startUpLoadPrompt(String filePathName, String hdfsFilePathName) {
        return "Start to upload " + filePathName + " to " + hdfsFilePathName;
    }

    /**
     * A failed first rename is treated as a clash with an existing destination. getFileStatus then
     * throws FileNotFoundException if no destination exists, and that propagates to the caller.
     * Returns true only when the temp file ends up at the final path.
     */
    private boolean renameHdfsFile(Configuration conf, FileSystem fs, Path tmpHdfsFilePath,
                                   String hdfsFilePathName) throws IOException{
        Path hdfsFilePath = new Path(hdfsFilePathName);
        LOG.debug("Start to rename " + tmpHdfsFilePath + " to " + hdfsFilePath);
        // HDFS rename does not create missing parent directories, so they are made first.
        createParentPath(fs, hdfsFilePath);
        if (!fs.rename(tmpHdfsFilePath, hdfsFilePath)) {
            Trash trashTmp = new Trash(fs, conf);
            long tmpFileLength = fs.getFileStatus(tmpHdfsFilePath).getLen();
            long fileLength = fs.getFileStatus(hdfsFilePath).getLen();
            if (tmpFileLength == fileLength) {
                LOG.debug("The " + hdfsFilePath
                        + " already exists, the size is same.");
                if (!replaceFlag) {
                    moveHdfsFileToTrash(tmpHdfsFilePath, trashTmp);
                    return false;
                } else {
                    if (!overwriteHdfsFile(fs, tmpHdfsFilePath, hdfsFilePath, trashTmp)) {
                        return false;
                    }
                }
            } else {
                LOG.debug("The " + hdfsFilePath
                        + " already exists, the size is different.");
                if (!overwriteHdfsFile(fs, tmpHdfsFilePath, hdfsFilePath, trashTmp)) {
                    return false;
                }
            }
        }
        LOG.debug("Finish renaming " + tmpHdfsFilePath + " to " + hdfsFilePath);
        return true;
    }

    private boolean overwriteHdfsFile(FileSystem fs, Path tmpHdfsFilePath,
                                      Path hdfsFilePath, Trash trashTmp) throws IOException {
        // The old destination goes to trash before the rename. If trashing fails, the temp file
        // stays where it is and nothing is replaced.
        if (!moveHdfsFileToTrash(hdfsFilePath, trashTmp)) {
            return false;
        }
        if (!fs.rename(tmpHdfsFilePath, hdfsFilePath)) {
            LOG.error("Fail to rename " + tmpHdfsFilePath + " to " + hdfsFilePath);
            return false;
        }
        return true;
    }

    private boolean moveHdfsFileToTrash(Path hdfsFilePath, Trash trashTmp) throws IOException {
        // Hadoop's Trash returns false rather than throwing when trash is disabled, which is what
        // the error prompt hints at.
        if (trashTmp.moveToTrash(hdfsFilePath)) {
            LOG.debug("Move " + hdfsFilePath + " to trash. ");
        } else {
            LOG.error(moveFailPrompt(hdfsFilePath));
            return false;
        }
        return true;
    }

    private void createParentPath(FileSystem fs, Path hdfsFilePath) throws IOException {
        Path parentPath = hdfsFilePath.getParent();
        LoaderUtil.ensureHdfsPathExists(fs, parentPath);
    }

    private String moveFailPrompt(Path hdfsFilePath) {
        return "Move " + hdfsFilePath + " to trash failed, please "
                + "make sure the trash is enable . ";
    }

    private void doPostProcess(String hdfsFilePathName) {
        // The rule may have no post-processor; a null one is skipped. It receives the final path
        // even when the rename returned false.
        PostProcessor postProcessor = rule
                .getFileOkClassInstance();
        if (null != postProcessor) {
            LOG.info("Start to post process " + hdfsFilePathName);
            postProcessor.postProcess(hdfsFilePathName);
            LOG.info("Finish post processing " + hdfsFilePathName);
        }
    }

    private void writeToHdfsByLzo(String filePathName,
                                  String hdfsFilePathNameTmp, String hdfsFilePathName)
            throws ClassNotFoundException, IOException {
        boolean renameSuccess = false;
        // The codec is loaded by name at run time, so ClassNotFoundException surfaces from load if
        // the LZO library is absent.
        Class<?> codecClass = Class.forName("com.hadoop.compression.lzo.LzopCodec");
        Configuration conf = rule.getConfiguration();
        CompressionCodec codec = (CompressionCodec) ReflectionUtils
                .newInstance(codecClass, conf);
        // The codec's default extension is added before the temp suffix. Both the final and
        // temporary names therefore carry it, e.g. name + extension + TMP_FILE_SUFFIX.
        String fileOutName = hdfsFilePathName + codec.getDefaultExtension();
        String fileOutNameTmp = hdfsFilePathNameTmp + codec.getDefaultExtension();
        String tempHdfsFilePathName = fileOutNameTmp + LoaderUtil.TMP_FILE_SUFFIX;
        LOG.info(startUpLoadPrompt(filePathName, fileOutName));
        LOG.debug(startWritePrompt(filePathName, tempHdfsFilePathName));
        FileSystem fs = rule.getFileSystem();
        Path tmpHdfsFilePath = new Path(tempHdfsFilePathName);
        OutputStream fileOut = null;
        InputStream in = null;
        try {
            fileOut = fs.create(tmpHdfsFilePath);
            in = new BufferedInputStream(new FileInputStream(filePathName));
            CompressionOutputStream out = codec.createOutputStream(fileOut);
            LoaderUtil.setWaitCount(0);
            IOUtils.copyBytes(in, out, conf);
        } finally {
            IOUtils.cleanup(LOG, in, fileOut);
        }
        LOG.debug(finishWritePrompt(filePathName, tempHdfsFilePathName));
        // The index is built only for a file that reached its final path, and the bulkload list
        // only ever gets such files.
        if (renameHdfsFile(conf, fs, tmpHdfsFilePath, fileOutName)) {
            creatLzoIndex(conf, fs, fileOutName);
            renameSuccess = true;
        }
        LOG.info(finishUploadPrompt(filePathName, fileOutName));
        ifNeedDoBulkload(renameSuccess, fileOutName);
        doPostProcess(fileOutName);
    }

    private void ifNeedDoBulkload(boolean renameSuccess, String fileOutName) {
        if (renameSuccess && rule.isBulkloadEnable()) {
            long fileSize;
            Path fileOutPath = new Path(
                    fileOutName);
            try {
                // Size is read back from the destination, so for LZO it is the compressed length.
                // If that read fails, the file is left out of the bulkload total.
                fileSize = rule.getFileSystem()
                        .getFileStatus(fileOutPath).getLen();
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                return;
            }
            // The thread is looked up by the rule's bulkload flag in a shared map. lockForUpload
            // serialises additions to the list file and the total across loaders.
            BulkLoadThread bulkLoadThread = UploadProcess.bulkloadThreadMap.get(rule
                    .getBulkLoadRuleFlag());
            if (bulkLoadThread != null) {
                try {
                    bulkLoadThread.getLockForUpload().lock();
                    addFile(rule, fileOutName, fileSize, bulkLoadThread);
                } finally {
                    bulkLoadThread.getLockForUpload().unlock();
                }
            } else {
                LOG.warn("The bulkLoadThread has removed");
            }
        }
    }

    private String finishUploadPrompt(String filePathName, String fileOutName) {
        return "Finish uploading " + filePathName + " to " + fileOutName;
    }

    private String startWritePrompt(String filePathName,
                                    String tempHdfsFilePathName) {
        return "Start to write " + filePathName + " to "
                + tempHdfsFilePathName;
    }

    /**
     * An existing .index beside the file goes to trash first so the indexer writes a fresh one.
     * Errors are logged, not thrown, so a failed index leaves the upload counted as successful.
     */
    private void creatLzoIndex(Configuration conf, FileSystem fs, String hdfsFilePathName) {
        LOG.debug("Start LZO indexing file " + hdfsFilePathName);
        LzoIndexer lzoIndexer = new LzoIndexer(conf);
        try {
            Path lzoIndexPath = new Path(
                    hdfsFilePathName + ".index");
            if (fs.exists(lzoIndexPath)) {
                Trash trash = new Trash(fs, conf);
                if (trash.moveToTrash(lzoIndexPath)) {
                    LOG.debug("The " + lzoIndexPath
                            + " already exists, move it to trash . ");
                } else {
                    LOG.error(moveFailPrompt(lzoIndexPath));
                }
            }
            lzoIndexer.index(new Path(
                    hdfsFilePathName));
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        LOG.debug("Finish LZO indexing file " + hdfsFilePathName);
    }

    /**
     * Must be set before load to change how renameHdfsFile treats an equal-length existing file.
     */
    void setReplaceFlag(boolean replaceFlag) {
        this.replaceFlag = replaceFlag;
    }

    /**
     * Each name is appended with a trailing comma, and its size is added to the rule's running
     * total. The total is compared in size units, e.g. 314572800 bytes / 1048576 = 300, and 300 >=
     * a limit of 256 triggers.
     */
    private void addFile(Rule rule, String fileOutName, long fileSize,
                         BulkLoadThread bulkLoadThread) {
        addUploadFilename(rule, fileOutName + ",");
        String bulkLoadRuleFlag = rule.getBulkLoadRuleFlag();
        BulkloadRule bulkloadRule = rule.getBulkLoadRule();
        long newFileSize;
        try {
            // A flag missing from the map yields null, and unboxing it throws
            // NullPointerException. The generic catch handles this by skipping the file.
            newFileSize = UploadProcess.totalUploadFileSize.get(bulkLoadRuleFlag)
                    + fileSize;
        } catch (Exception e) {
            LOG.warn("The BulkloadRule for：" + bulkLoadRuleFlag
                    + " has removed");
            return;
        }
        UploadProcess.totalUploadFileSize.put(bulkLoadRuleFlag, newFileSize);
        long totalSize = newFileSize / bulkloadRule.getSizeUnit();
        if (totalSize >= bulkloadRule.getMaxFileSize()) {
            // A line separator then a comma is written as a batch boundary, and the total restarts
            // at 0 before the thread is signalled.
            addUploadFilename(rule, System.getProperty("line.separator") + ",");
            UploadProcess.totalUploadFileSize.put(rule.getBulkLoadRuleFlag(), 0L);
            // tryLock means a bulkload thread that already holds its lock is not signalled. The
            // batch marker and the reset total stay as written anyway.
            if (bulkLoadThread.getLockForBulkload().tryLock()) {
                try {
                    bulkLoadThread.setRule(rule);
                    LoaderUtil.updateFileList(bulkLoadThread, rule);
                    bulkLoadThread.getBulkloadCondition().signal();
                } finally {
                    bulkLoadThread.getLockForBulkload().unlock();
                }
            }
        }
    }

    /**
     * The list file is BULKLOAD_DIR + flag + TXT_FILE_SUFFIX, opened in append mode on each call.
     * A write failure is only logged, so addFile still counts the file's size.
     */
    private void addUploadFilename(Rule rule, String fileOutName) {
        FileWriter fw = null;
        String filename = LoaderUtil.BULKLOAD_DIR
                + rule.getBulkLoadRuleFlag() + LoaderUtil.TXT_FILE_SUFFIX;
        try {
            fw = new FileWriter(filename, true);
            fw.write(fileOutName);
        } catch (IOException e) {
            LOG.error("AddUploadFilename：" + fileOutName + " failed");
            LOG.error(e.getMessage(), e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
