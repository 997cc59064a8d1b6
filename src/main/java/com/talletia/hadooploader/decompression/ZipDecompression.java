/*
 * Extracts each non-directory entry of a zip file into destPath through java.util.zip.ZipFile,
 * which lists entries from the archive's directory and opens one input stream per entry. Entry
 * paths are checked by resolveEntryFile. Each is then recorded as destPath/entry name, in the
 * caller's filePathNameList or, if it names a nested archive, in the returned list.
 */
package com.talletia.hadooploader.decompression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

/**
 *
 * <b> 功能描述：Zip压缩包解压</b>
 *
 */
class ZipDecompression extends FileDecompression {

    private static final Log LOG = LogFactory.getLog(ZipDecompression.class);

    @Override
    public List<String> deCompression(String srcPathName, String destPath,List<String> filePathNameList) throws IOException {
        List<String> compressedFileList = new ArrayList<String>();
        InputStream inputStream = null;
        ZipFile zipfile = null;
        OutputStream outputStream = null;

        try {
            zipfile = new ZipFile(srcPathName);
            // 从输入流中读取出实体
            ZipEntry entry = null;
            for(Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();){
                //如果是目录则跳过，不在本地创建目录
                entry = e.nextElement();
                if(entry.isDirectory()){
                    continue;
                }
                // 获取条目名字
                String zipEntryName = entry.getName();
                //新建文件到本地
                File destFile = resolveEntryFile(destPath, zipEntryName);
                //解压后的目标路径
                String destPathName = destPath + "/" + entry.getName();
                // Classified by entry name; the recorded path keeps the separators used in the
                // entry name.
                if (isCompressedFile(entry.getName())) {
                    compressedFileList.add(destPathName);
                } else {
                    filePathNameList.add(destPathName);
                }
                // The output is opened before the entry stream, so a null stream still leaves an
                // empty file.
                delExistDestFile(destFile);
                outputStream = new FileOutputStream(destFile);
                // 获取文件的输入流
                inputStream = zipfile.getInputStream(entry);
                // 数据写入
                if (inputStream != null) {
                    inputToFile(inputStream, outputStream);
                    // Both streams are closed per entry; the finally closes any an exception
                    // leaves open, together with the ZipFile.
                    inputStream.close();
                }
                outputStream.close();
            }
        } finally {
            IOUtils.cleanup(LOG, outputStream, inputStream,zipfile);
        }
        return compressedFileList;
    }

    /**
     * Returns destPath/entryName if its canonical path lies under the canonical destPath, and
     * otherwise throws IOException, which stops the whole extraction. For example, "../x.txt"
     * under /out resolves to /x.txt and is rejected.
     */
    private static File resolveEntryFile(String destPath, String entryName) throws IOException {
        File base = new File(destPath, ".").getCanonicalFile();
        File destFile = new File(destPath, entryName);
        if (!destFile.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return destFile;
    }
}
