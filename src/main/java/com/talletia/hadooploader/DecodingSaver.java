/*
 * Copies an already opened input stream to a local temporary file. On the way it decompresses the
 * data when the input path's extension matches a Hadoop compression codec.
 */
package com.talletia.hadooploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;

class DecodingSaver {
    private static final Log	LOG	= LogFactory.getLog(DecodingSaver.class);

    /**
     * Output is destPathTmpInConfig/<name>.tmp. For example, "x.gz" becomes "x.tmp" and an unknown
     * "x.txt" becomes "x.txt.tmp". Callers strip LoaderUtil.TMP_FILE_SUFFIX again.
     */
    File saveFromStream(String destPathTmpInConfig, Path inputPath, InputStream in) throws IOException {
        OutputStream out = null;

        String outputFileName = inputPath.getName();

        Configuration conf = new Configuration();

        CompressionCodecFactory factory = new CompressionCodecFactory(conf);
        // The codec is looked up only by the file name suffix, not by the stream contents. A null
        // codec means the bytes are copied unchanged.
        CompressionCodec codec = factory.getCodec(inputPath);
        File fileOut = null;
        // Starts as the raw stream and is replaced by the decoding wrapper, so the finally block
        // closes whichever stream is in use.
        InputStream inputStream = in;

        try {
            if (codec != null) {
                // 解码
                inputStream = codec.createInputStream(in);
                // 去除拓展名
                outputFileName = CompressionCodecFactory.removeSuffix(outputFileName, codec.getDefaultExtension());
            }

            // 输出流
            fileOut = new File(destPathTmpInConfig, outputFileName + LoaderUtil.TMP_FILE_SUFFIX);

            out = new FileOutputStream(fileOut);
            
            LoaderUtil.setWaitCount(0);
            
            IOUtils.copyBytes(inputStream, out, conf);
        } finally {
            // Runs on both success and failure, and close errors are only logged. If a failure
            // happens before the output opens, out is still null, and cleanup skips it.
            IOUtils.cleanup(LOG, out, inputStream);
        }

        return fileOut;
    }

}
