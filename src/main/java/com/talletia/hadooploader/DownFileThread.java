/*
 * Downloads one file from a Hadoop file system into a local directory as a runnable task. run
 * builds a temporary directory and a final directory from the rule, then streams the file into the
 * temporary one through DecodingSaver. It moves the result into the final directory under its name
 * without the temporary suffix, and then writes an OkFile for it. Errors are logged and not
 * rethrown, so the thread running the task carries on.
 */
package com.talletia.hadooploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

class DownFileThread implements Runnable {
    private static final Log	LOG	= LogFactory.getLog(DownFileThread.class);

    private String				uri;
    private DownLoadRule		rule;
    private FileSystem			fileSystem;

    DownFileThread(String uri, DownLoadRule rule, FileSystem fileSystem) {
        this.uri = uri;
        this.rule = rule;
        this.fileSystem = fileSystem;
    }

    @Override
    public void run() {
        try {
            boolean bDestInReq = rule.getDestInReqEnable();

            // Both directories are created here, before any bytes are read, because
            // createDownloadPath ensures that its path exists.
            String destPathTmpInConfig = createDownloadPath(uri, rule.getDestTemp(), rule.getDestTempInReq(), bDestInReq);

            String destPathInConfig = createDownloadPath(uri, rule.getDest(), rule.getDestInReq(), bDestInReq);

            LOG.info("Start to download " + uri + " to " + destPathInConfig);

            File fileOut = downFileFromHdfs(uri, destPathTmpInConfig);

            String destFilePathName = moveTempToDest(fileOut, destPathInConfig);

            LOG.info("Finish downloading " + uri + " to " + destFilePathName);

            // Runs after the move, so the OK file refers to the final location. If the move
            // failed, destFilePathName is the empty string.
            createOkFile(destFilePathName, destPathTmpInConfig, destPathInConfig);

        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // Only I/O failures pause through sleepForIOException before the task ends. Other
            // exceptions end it at once.
            LoaderUtil.sleepForIOException();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Strips the temporary suffix by its length, which relies on DecodingSaver having added it:
     * "x" plus LoaderUtil.TMP_FILE_SUFFIX becomes "x". REPLACE_EXISTING lets a new download
     * overwrite an earlier file with the same name. A null file or a failed move returns ""
     * instead of throwing.
     */
    private String moveTempToDest(File tempFile, String destPath) {
    	String destFilePath = "";
    	
        if (tempFile != null) {
        	try {
                String tmpFileName = tempFile.getName();
                String destFileName = tmpFileName.substring(0, tmpFileName.length() - LoaderUtil.TMP_FILE_SUFFIX.length());

                File destFile = new File(destPath + "/" + destFileName);
                
                LoaderUtil.ensurePathExists(new File(destFile.getParent()));
                
                Files.move(Paths.get(tempFile.getPath()), Paths.get(destFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
                
                destFilePath = destFile.getAbsolutePath();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Move " + tempFile.getAbsolutePath() + " to " + destFilePath + " successfully.");
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        return destFilePath;
    }

    private File downFileFromHdfs(String uri, String destPathTmpInConfig) throws IOException {
        Path inputPath = new Path(uri);

        InputStream in = null;

        File fileOut = null;
        try {
            in = fileSystem.open(inputPath);

            fileOut = new DecodingSaver().saveFromStream(destPathTmpInConfig, inputPath, in);
        } finally {
            // Closes the HDFS stream here as well, whether saving succeeded or threw.
            IOUtils.cleanup(LOG, in);
        }

        return fileOut;
    }

    private OkFile createOkFile(String dataPathName, String tempFilePath, String destFilePath) {
        OkFile okFile = new OkFile();

        okFile.write(dataPathName, tempFilePath, destFilePath);

        return okFile;
    }

    /**
     * With the flag off, the result is destPath itself. With it on, a non-blank destInReq is
     * appended as one more path level.
     */
    private String createDownloadPath(String uri, String destPath, String destInReq, boolean destInReqEnable) {
        StringBuilder newDestPath = new StringBuilder();
        newDestPath.append(destPath);
        
        if (destInReqEnable){
            if (StringUtils.isBlank(destInReq)) {
                // keep the source directories after the scheme and authority parts of the uri
                String[] strs = new Path(uri).toUri().getPath().split("/");
                for (int i = 1; i < strs.length - 1; i++) {
                    newDestPath.append("/");
                    newDestPath.append(strs[i]);
                }
            } else {
                newDestPath.append("/").append(destInReq);
            }
        }

        String destPathStr = newDestPath.toString();

        File filePath = new File(destPathStr);

        LoaderUtil.ensurePathExists(filePath);

        return destPathStr;
    }
}
