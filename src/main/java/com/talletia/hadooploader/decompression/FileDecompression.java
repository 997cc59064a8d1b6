/*
 * Base for the decompressors. Each subclass extracts an archive into a directory, appends the
 * paths of extracted plain files to the caller's list and returns the paths of nested archives.
 * The shared helpers here classify names, copy streams and prepare targets.
 */
package com.talletia.hadooploader.decompression;

import com.talletia.hadooploader.LoaderUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;

/**
 *
 * <b> 功能描述：解压文件基类</b>
 *
 */
public abstract class FileDecompression {
    private static final int BUFFER = 2048;

    public abstract List<String> deCompression(String srcPathName,
                                               String destPath,List<String> filePathNameList)throws IOException,
            ArchiveException;

    /**
     * 检查文件名是否为压缩文件
     */
    boolean isCompressedFile(String fileName) {
        // Names ending in .tar.gz are covered by the .gz test.
        return fileName.endsWith(".tar")||fileName.endsWith(".gz")||fileName.endsWith(".zip");
    }

    void inputToFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte data[] = new byte[BUFFER];
        int count;

        // Copies in 2048-byte chunks until read returns -1, and does not close either stream.
        while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
            outputStream.write(data, 0, count);
        }
    }

    void delExistDestFile(File destFile){
        LoaderUtil.delFile(destFile);
        LoaderUtil.ensurePathExists(new File(destFile.getParent()));
    }
}
