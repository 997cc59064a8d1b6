/*
 * Accepts a data file only when its ok file can be read and the file's byte length and line count
 * both equal the figures recorded there. OkFile parses the ok file and supplies the data file
 * path. The size is compared first, so lines are counted only when the sizes match. Any
 * IOException is logged and turned into false.
 */
package com.talletia.hadooploader.checker;

import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.OkFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

/**
 *
 * <b> 功能描述：默认的检查逻辑是正常路径数据文件大小跟行数需要和OK文件里面描述的总数量和行数一致</b>
 *
 */
public class DefaultChecker implements Checker{
    private static final Log LOG = LogFactory.getLog(DefaultChecker.class);
    /**
     * 检查是否满足加入需求
     */
    @Override
    public boolean check(String okFilePathName) {
        OkFile okFile = null;
        try {
            okFile = new OkFile();
            if (!okFile.read(okFilePathName)) {
                return false;
            }
            long sendSizeInOkFile = okFile.getSendSize();
            // File.length returns 0 for a missing file, so a nonzero recorded size fails here.
            long length = new File(okFile.getDataFileNameWithPath()).length();
            LOG.debug("send size in ok file: " + sendSizeInOkFile);
            LOG.debug("length of data file: " +length);

            if(sendSizeInOkFile != length) {
                return false;
            }

            long sendRowsInOkFile = okFile.getSendRows();
            long fileLines = getFileLines(okFile.getDataFileNameWithPath());
            LOG.debug("send rows in ok file: " + sendRowsInOkFile);
            LOG.debug("lines of data file: " +fileLines);

            return sendRowsInOkFile == fileLines;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    private long getFileLines(String dataFileNameWithPath) throws IOException {
        // A CountLineByNEnable value of 1 counts newline bytes, and any other value counts lines
        // with readLine. For content "a\nb" the byte method gives 1 and readLine gives 2. The
        // choice decides whether a final line without a trailing newline is counted.
        return HadoopLoader.CONFIG_PROPERTIES.getCountLineByNEnable() == 1 ? getFileLinesByReadBytes(dataFileNameWithPath) :
                getFileLinesByReadLine(dataFileNameWithPath);
    }

    private long getFileLinesByReadLine(String dataFilePathName) throws IOException {
        long count = 0L;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(dataFilePathName));

            while (br.readLine() != null) {
                count++;
            }
        } finally {
            IOUtils.cleanup(LOG, br);
        }

        return count;
    }

    private long getFileLinesByReadBytes(String filename) throws IOException {
        long count = 0;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filename));
            byte[] c = new byte[1024];
            int readChars;
            // Each 1024-byte chunk is scanned only up to readChars, since the last chunk may be
            // partly filled.
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
        } finally {
            IOUtils.cleanup(LOG, is);
        }

        return count;
    }
}
