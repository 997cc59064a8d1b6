/*
 * Picks a decompressor by file-name suffix and sends every unmatched name to the zip one.
 */
package com.talletia.hadooploader.decompression;

/**
 *
 * <b> 功能描述：解压缩工厂方法</b>
 *
 */
public class DecompressionFactory {

    public FileDecompression getDecompression(String fileName){
           // Tested before .gz, which also matches names ending in .tar.gz.
           if(fileName.endsWith(".tar.gz")){
               return new TgzDecompression();
           }else if(fileName.endsWith(".gz")){
               return new GzDecompression();
           }else if(fileName.endsWith(".tar")){
               return new TarDecompression();
           }else{
               return new ZipDecompression();
           }
    }
}
