/*
 * Decompresses one gzip file into destPath, keeping its name minus the last extension. The output
 * path goes into the caller's filePathNameList, or into the returned list when it still names an
 * archive.
 */
package com.talletia.hadooploader.decompression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

/**
 *
 * <b> 功能描述：Gz压缩包解压</b>
 *
 */
class GzDecompression extends FileDecompression {

    private static final Log LOG = LogFactory.getLog(GzDecompression.class);

    @Override
    public List<String> deCompression(String srcFile, String destPath,List<String> filePathNameList) throws IOException {
        FileInputStream fileInputStream = null;
        GZIPInputStream gzipInputStream = null;
        OutputStream outputStream = null;
        List<String> compressedFileList = new ArrayList<String>();
        try {
            String destFileName = getFileName(srcFile);
            fileInputStream = new FileInputStream(srcFile);
            gzipInputStream = new GZIPInputStream(fileInputStream);
            File destFile = new File(destPath, destFileName);
            // Classified by the output name, so a.zip.gz, which yields a.zip, is returned for
            // another pass.
            if (isCompressedFile(destFile.getPath())) {
                compressedFileList.add(destFile.getAbsolutePath());
            } else {
                filePathNameList.add(destFile.getAbsolutePath());
            }
            // Hands any previous output and its parent directory to LoaderUtil before the new file
            // is opened.
            delExistDestFile(destFile);
            outputStream = new FileOutputStream(destFile);
            inputToFile(gzipInputStream, outputStream);
        } finally {
            // All streams are closed here, even if decompression fails partway.
            IOUtils.cleanup(LOG, gzipInputStream, fileInputStream, outputStream);
        }
        return compressedFileList;
    }

    /**
     * Takes the text between the later of the last / or \ and the last dot. For
     * "/data/in/a.txt.gz", first is 8 and last is 14, giving "a.txt". With no separator, first is
     * -1 and the name starts at index 0.
     */
    private String getFileName(String srcFile) {
        int linSeperator = srcFile.lastIndexOf("/");
        int winSeperator = srcFile.lastIndexOf("\\");
        int first = linSeperator > winSeperator ? linSeperator : winSeperator;
        int last = srcFile.lastIndexOf(".");
        return srcFile.substring(first + 1, last);
    }
}
