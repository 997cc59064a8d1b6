/*
 * Records one upload: the source and destination paths, the local file size captured at
 * construction, and start and end timestamps set by separate calls. toString renders these as a
 * comma-separated line.
 */
package com.talletia.hadooploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 单个文件的身份证
 */
class SingleRecord {

    private final String srcFilePathName;

    private final String destFilePathName;

    // 文件大小，单位：字节
    private final String fileLen;

    // 开始上传时间
    private String beginTime;

    // 完成上传时间，具体到毫秒
    private String endTime;

    SingleRecord(String filePathName, String hdfsFilePathName) {
        this.srcFilePathName = filePathName;
        this.destFilePathName = hdfsFilePathName;
        File localFile = new File(filePathName);
        // Size is read once here; File.length gives 0 for a missing local file, and later changes
        // to the file are not reflected.
        this.fileLen = String.valueOf(localFile.length());
    }

    void setBeginTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        beginTime = dateFormat.format(new Date());
    }

    void setEndTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        endTime = dateFormat.format(new Date());
    }

    @Override
    public String toString() {
        // A timestamp that was never set prints as null in its column.
        return srcFilePathName + "," + destFilePathName + "," + fileLen + "," + beginTime + "," + endTime;
    }
}
