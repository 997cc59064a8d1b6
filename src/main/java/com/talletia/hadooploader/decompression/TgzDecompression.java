/*
 * Extracts a gzip-compressed tar file by feeding the gzip stream to a commons-compress tar reader
 * and writing each non-directory entry under destPath. Entry paths are checked by
 * resolveEntryFile. Each is then recorded as destPath/entry name, in the caller's filePathNameList
 * or, for nested archives, in the returned list.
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

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

/**
 *
 * <b> 功能描述：Tgz压缩包解压</b>
 *
 */
class TgzDecompression extends FileDecompression {

    private static final Log LOG = LogFactory.getLog(TgzDecompression.class);

    @Override
    public List<String> deCompression(String srcPathName, String destPath,List<String> filePathNameList) throws IOException, ArchiveException {
        List<String> compressedFileList = new ArrayList<String>();
        FileInputStream fileInputStream = null;
        GZIPInputStream gzipInputStream = null;
        OutputStream outputStream = null;

        try {
            fileInputStream = new FileInputStream(srcPathName);
            gzipInputStream = new GZIPInputStream(
                    fileInputStream);

            // Unlike the plain tar reader, no BufferedInputStream is added; the tar reader reads
            // straight from the gzip stream, so entries come out already decompressed.
            ArchiveInputStream archiveInputStream = new ArchiveStreamFactory().
                    createArchiveInputStream("tar", gzipInputStream);

            // 从输入流中读取出实体
            ArchiveEntry entry = null;

            while ((entry = archiveInputStream.getNextEntry()) != null) {
                //如果是目录则跳过，不在本地创建目录
                if(entry.isDirectory()){
                    continue;
                }
                File destFile = resolveEntryFile(destPath, entry.getName());
                //解压后的目标路径
                String destPathName = destPath + "/" + entry.getName();
                // Classified by entry name, so an inner .zip, .gz or .tar goes to the returned
                // list instead of filePathNameList.
                if (isCompressedFile(entry.getName())) {
                    compressedFileList.add(destPathName);
                } else {
                    filePathNameList.add(destPathName);
                }

                delExistDestFile(destFile);
                outputStream = new FileOutputStream(destFile);
                // Copies only the current entry, because the tar reader reports -1 at the end of
                // each entry.
                inputToFile(archiveInputStream, outputStream);
                // Closed per entry; the finally closes an output that an exception left open.
                outputStream.close();
            }
        } finally {
            IOUtils.cleanup(LOG, gzipInputStream, fileInputStream,outputStream);
        }
        return compressedFileList;
    }

    /**
     * Throws IOException, which ends the extraction, when the canonical entry path lies outside
     * the canonical destPath. With destPath /out, "../x.txt" resolves to /x.txt and is rejected,
     * while "a/b.txt" passes.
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
