/*
 * Gathers the static helpers the loader shares: timed sleeps and back-off, recursive scans of
 * local directories, lock-guarded creation and deletion of local and HDFS paths, file moves
 * through a temporary name, and rebuilding of per-key thread pools from PoolRule settings. The
 * scan helpers feed confModifiedProcess, which compares two caller-owned maps of absolute path to
 * modification time and updates the previous map in place when they differ. The bulk-load helpers
 * share one list file per rule, BULKLOAD_DIR plus the rule's bulk-load flag plus ".txt". Its first
 * line is the next entry: updateFileList reads it and deleteUploadFileList drops it. The back-off
 * delay lives in the static waitCount, shared by every caller of sleepForIOException and
 * setWaitCount.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.bulkLoad.BulkLoadThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Loader的公共方法类
 *
 */
public class LoaderUtil {
    /**
     * 日志记录器
     */
    private static final Log LOG = LogFactory.getLog(LoaderUtil.class);

    /**
     * The English text is matched as is; the three Chinese fragments are combined in
     * isNoSpaceException, so a message needs the space fragment plus one of the other two.
     */
    private static final String NO_SPACE_EXCEPTION_EN = "No space left on device";
    private static final String NO_SPACE_EXCEPTION_CH_KJ = "空间";
    private static final String NO_SPACE_EXCEPTION_CH_MY = "没有";
    private static final String NO_SPACE_EXCEPTION_CH_BZ = "不足";

    /**
     * Appended to a rule's bulk-load flag under BULKLOAD_DIR; the .tmp file is the staging copy
     * written by deleteUploadFileList and the .txt file is the list itself.
     */
    static final String TMP_FILE_SUFFIX = ".tmp";
    public static final String TXT_FILE_SUFFIX = ".txt";
    /**
     * Relative path, so it resolves against the process working directory.
     */
    public static final String BULKLOAD_DIR = "./bulkload/";

    static final String LOCAL_FILE_PREFIX = "file:///";

    /**
     * 用于删除文件时加锁
     */
    private static final Object DEL_FILE_LOCK = new Object();

    /**
     * 用于创建目录时加锁
     */
    private static final Object MK_DIR_LOCK = new Object();

    /**
     * 用于创建HDFS目录时加锁
     */
    private static final Object MK_HDFS_DIR_LOCK = new Object();

    /**
     * 用于创建文件时加锁
     */
    private static final Object CREATE_FILE_LOCK = new Object();

    /**
     * Cap for the growth in sleepForIOException; growth stops once waitCount reaches 60 or more,
     * so the longest sleep is 63 seconds.
     */
    private static final int MAX_WAIT_COUNT = 60;

    /**
     * Back-off state in seconds, read and rewritten by sleepForIOException and overwritten by
     * setWaitCount.
     */
    private static int waitCount = 0;

    private LoaderUtil() {
    }

    static boolean isNoSpaceException(String message) {
        // A null message throws NullPointerException here.
        return message.contains(NO_SPACE_EXCEPTION_EN) ||
                (message.contains(NO_SPACE_EXCEPTION_CH_KJ) &&
                        (message.contains(NO_SPACE_EXCEPTION_CH_MY) || message.contains(NO_SPACE_EXCEPTION_CH_BZ)));
    }

    /**
     * 获取本主机名称
     *
     * @return 本主机名称
     */
    public static String getHostName() {
        // Stays null when the local host cannot be resolved, so callers get null rather than an
        // exception.
        String hostName = null;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostName = addr.getHostName();
        } catch (UnknownHostException e) {
            LOG.error(e.getMessage(), e);
        }
        LOG.debug("hostName is: " + hostName);
        return hostName;
    }

    /**
     * 扫描文件目录前间隔处理
     */
    static void scanIntervalProcess() {
        int scanInterval = HadoopLoader.CONFIG_PROPERTIES.getScanInterval();
        // A zero or negative interval returns at once; a positive value is seconds, so 5 sleeps
        // 5000 ms. An interrupt is only logged and ends the sleep early.
        if (scanInterval > 0) {
            try {
                Thread.sleep(scanInterval * 1000);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 配置文件更新时处理程序
     *
     * @param configPath       配置文件路径
     * @param configPattern    文件名称规则
     * @param prevFilesMap     原文件数Map
     * @param currentFilesMap  当前文件数Map
     * @return 配置文件是否更新
     */
    static boolean confModifiedProcess(String configPath, String configPattern,
                                       Map<String, Long> prevFilesMap, Map<String, Long> currentFilesMap) {
        // 清空当前文件对应的Map
        currentFilesMap.clear();

        // 判断配置文件是否修改
        File confDir = new File(configPath);
        // Refills currentFilesMap from scratch, since it was just cleared, so entries from an
        // earlier scan cannot linger.
        getAllFilesWithModifiedTime(confDir, configPattern, currentFilesMap);
        // On the first call prevFilesMap is usually empty, so any matching file counts as new and
        // a change is reported.
        if (isConfFilesModified(prevFilesMap, currentFilesMap)) {
            // 更新原文件数Map
            prevFilesMap.clear();
            // The new snapshot becomes the baseline for the next call; currentFilesMap is then
            // cleared again.
            prevFilesMap.putAll(currentFilesMap);
            // 清空当前文件对应的Map
            currentFilesMap.clear();
            try {
                // Pauses two seconds before reporting the change; an interrupt is logged and true
                // is still returned.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage(), e);
            }
            return true;
        } else {
            // 无处理
            return false;
        }
    }

    /**
     * 判断配置文件列表是否修改为以前结果
     *
     * @param prevFilesMap       原文件数Map
     * @param currentFilesMap    当前文件数Map
     * @return 配置文件列表是否修改为以前结果
     */
    private static boolean isConfFilesModified(Map<String, Long> prevFilesMap, Map<String, Long> currentFilesMap) {
        // Checks three kinds of change in turn: a path only in the current scan, a path whose
        // modification time differs, and, in the second loop, a path only in the previous scan.
        // Two empty maps compare as unchanged.
        for (String filePath : currentFilesMap.keySet()) {
            Long currentModify = currentFilesMap.get(filePath);
            if (!prevFilesMap.containsKey(filePath)) {
                // 存在新文件
                return true;
            }

            if (prevFilesMap.containsKey(filePath)) {
                Long prevModify = prevFilesMap.get(filePath);
                if (prevModify.compareTo(currentModify) != 0) {
                    // 存在文件修改
                    return true;
                }
            }
        }

        // Needed because the first loop only walks current paths, so a deleted file would
        // otherwise go unnoticed.
        for (String prevFilePath : prevFilesMap.keySet()) {
            if (!currentFilesMap.containsKey(prevFilePath)) {
                // 存在删除的文件
                return true;
            }
        }

        return false;
    }

    /**
     * 递归获取目录以及子目录下所有文件及最后更新时间
     *
     * @param path     父目录对象
     * @param pattern  文件名称匹配规则
     * @param map      <文件名,最终修改时间>数组
     */
    private static void getAllFilesWithModifiedTime(File path, String pattern, Map<String, Long> map) {
        // The pattern is a regular expression matched against the whole file name, not the path:
        // ".*\\.xml" accepts "a.xml" but not "a.xml.bak". Keys are absolute paths, so one file
        // always maps to one key.
        if (path.isFile()) {
            if (path.getName().matches(pattern)) {
                map.put(path.getAbsolutePath(), path.lastModified());
            }
        } else {
            File[] fileAry = path.listFiles();
            // listFiles gives null for a path that does not exist or cannot be read, so such a
            // path adds nothing instead of throwing.
            if (fileAry == null || fileAry.length == 0) {
                return;
            }
            for (File file : fileAry) {
                getAllFilesWithModifiedTime(file, pattern, map);
            }
        }
    }

    /**
     * 递归获取目录以及子目录下所有文件列表
     *
     * @param path     父目录对象
     * @param pattern  文件名称匹配规则
     * @param list     文件名称集合
     */
    static void getAllFiles(File path, String pattern, List<String> list) {
        // Same walk as getAllFilesWithModifiedTime but collecting only absolute paths; the list is
        // appended to, not cleared.
        if (path.isFile()) {
            if (path.getName().matches(pattern)) {
                list.add(path.getAbsolutePath());
            }
        } else {
            File[] fileAry = path.listFiles();
            if (fileAry == null || fileAry.length == 0) {
                return;
            }
            for (File file : fileAry) {
                getAllFiles(file, pattern, list);
            }
        }
    }

    /**
     * 根据指定路径删除文件
     *
     * @param fileNameWithPath 文件名
     */
    static void deleteSrcFile(String fileNameWithPath) {
        File file = new File(fileNameWithPath);

        delFile(file);
    }

    /**
     * 删除文件（夹）
     *
     * @param file 文件（夹）
     */
    public static void delFile(File file) {
        synchronized (DEL_FILE_LOCK) {
            // A missing file is accepted silently; File.delete removes only files and empty
            // directories, so a non-empty directory is logged as a failed delete. The lock
            // serializes deletes within this process only.
            if (file.exists() && (!file.delete())) {
                LOG.error("Delete " + file + " failed.");
            }
        }
    }

    /**
     * 保证创建该目录
     *
     * @param destPath 该目录
     */
    public static void ensurePathExists(File destPath) {
        synchronized (MK_DIR_LOCK) {
            // mkdirs also creates missing parents; an existing path, even a plain file, is left as
            // is without an error.
            if (!destPath.exists() && !destPath.mkdirs()) {
                LOG.error("Make dir " + destPath + " failed.");
            }
        }
    }

    /**
     * 保证创建该目录
     *
     * @param fs       文件系统
     * @param destPath 该目录
     */
    public static void ensureHdfsPathExists(FileSystem fs, Path destPath) throws IOException {
        synchronized (MK_HDFS_DIR_LOCK) {
            // IOException from exists or mkdirs on the given FileSystem propagates to the caller.
            if (!fs.exists(destPath) && !fs.mkdirs(destPath)) {
                LOG.error("Make hdfs dir " + destPath + " failed.");
            }
        }
    }

    /**
     * 保证创建该文件
     *
     * @param file 文件路径
     */
    static void ensureFileExists(File file) throws IOException {
        synchronized (CREATE_FILE_LOCK) {
            // createNewFile does not create parent directories, so the parent must already exist
            // or IOException is thrown.
            if (!file.exists() && !file.createNewFile()) {
                LOG.error("Create new file  " + file + " failed.");
            }
        }
    }

    /**
     * 设置等待时间计数
     *
     * @param count 计数值
     */
    static void setWaitCount(int count) {
        waitCount = count;
    }

    /**
     * 磁盘满时休眠等待，等待秒数每次按 n*2+1 递增，达到上限后不再增长
     */
    static void sleepForIOException() {
        // The current value is the number of seconds to sleep now and the next value is n*2+1.
        // Starting from 0 the sleeps run 0, 1, 3, 7, 15, 31, 63 seconds, then stay at 63 because
        // 63 is not below MAX_WAIT_COUNT.
        int num = waitCount;
        if (waitCount < MAX_WAIT_COUNT) {
            waitCount = (waitCount * 2 + 1);
        }
        // Sleeps one second at a time and checks waitCount each round, so the loop stops early
        // once waitCount reads as 0, as after setWaitCount(0).
        while (num-- > 0 && waitCount != 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
    }

    /**
     * 文件移动，从源路径移动到目标路径
     *
     * @param srcFilePathName 源文件路径全名
     * @param destFilePathNameTmp 目标文件临时路径全名
     * @param destFilePathName 目标文件路径全名
     * @return 移动是否成功
     */
    static boolean moveFile(String srcFilePathName, String destFilePathNameTmp,
                            String destFilePathName) throws IOException {
        //SWAP源文件
        File srcFile = new File(srcFilePathName);
        //SWAP目标临时文件
        File destFileTmp = new File(destFilePathNameTmp);
        //SWAP文件移动
        java.nio.file.Path source = Paths.get(srcFile.getPath());
        // Files.move with REPLACE_EXISTING overwrites any file already at the temporary path; a
        // failed move throws IOException before any rename is tried.
        java.nio.file.Path target = Paths.get(destFileTmp.getPath());
        //SWAP目标文件空目录
        File destPathTmp = new File(destFileTmp.getParent());
        // 创建目标文件目录
        LoaderUtil.ensurePathExists(destPathTmp);
        //SWAP文件移动
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        // 重命名文件。
        if (StringUtils.isNotBlank(destFilePathName)) {
            // The temporary file is renamed only when a final name is given; the final directory
            // is created first because renameTo does not create parents.
            File destFile = new File(destFilePathName);
            File destPath = new File(destFile.getParent());
            // 创建目标文件目录
            LoaderUtil.ensurePathExists(destPath);
            if (destFileTmp.renameTo(destFile)) {
                return true;
            } else {
                LOG.error(destFileTmp + " rename faild.");
                return false;
            }
        }
        // With a blank final name the file stays at the temporary path and false is returned even
        // though the move succeeded.
        return false;
    }

    /**
     * 文件合法性判断
     * @param filename 文件名
     * @return 文件合法性
     */
    static boolean checkFileValid(String filename) {
        File file = new File(filename);
        // Existence is the only test, so a directory with that name also counts as valid.
        return file.exists();
    }

    /**
     * 去除字符串开头的指定前缀
     *
     * @param str 原字符串
     * @param oldStr 前缀字符串
     * @return 替换后字符串
     */
    static String replaceAtBeginning(String str, String oldStr) {
        // 获取正从字符串对象的索引位置
        int i = str.indexOf(oldStr);
        // 判断是否在0索引位置
        if (i == 0) {
            // 返回替换后的原字符串
             return str.substring(oldStr.length());
        } else {
            // 返回原字符串
             return str;
        }
    }

    /**
     * 休眠一秒钟
     */
    static void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            LOG.error(e1.getMessage(), e1);
        }
    }

    /**
     * 更新业务处理线程池
     *
     * @param excutePoolMap      业务处理线程池Map
     * @param rulePoolMap        业务处理线程池Rule
     */
    static void updateThreadPool(Map<String, ExecutorService> excutePoolMap, Map<String, PoolRule> rulePoolMap) {

        // oldPoolKey is a live view of excutePoolMap's keys, so in the second loop it already
        // reflects pools removed by the first loop. Each executor in excutePoolMap must be a
        // ThreadPoolExecutor built with a CustomThreadFactory, or the casts below throw
        // ClassCastException.
        Set<String> oldPoolKey = excutePoolMap.keySet();
        Set<String> newPoolKey = rulePoolMap.keySet();
        Iterator<Map.Entry<String, ExecutorService>> oldEntries = excutePoolMap.entrySet().iterator();
        Iterator<Map.Entry<String, PoolRule>> newEntries = rulePoolMap.entrySet().iterator();

        while (oldEntries.hasNext()) {
            Map.Entry<String, ExecutorService> oldEntry = oldEntries.next();
            String oldIndexKey = oldEntry.getKey();
            if(newPoolKey.contains(oldIndexKey)) {
                // 更新对应线程池
                CustomThreadFactory oldConsumerThreadFactory = (CustomThreadFactory)((ThreadPoolExecutor)excutePoolMap.get(oldIndexKey)).getThreadFactory();
                // 取consumer规则等信息
                PoolRule poolRule = rulePoolMap.get(oldIndexKey);

                // Priority belongs to the thread factory, so a changed priority needs a fresh
                // pool: the old one is shut down, letting queued tasks finish, and replaced under
                // the same key. Otherwise the pool is resized in place: growing 4 to 8 raises the
                // maximum to 8 first, while shrinking 8 to 4 lowers the core before the maximum so
                // the core never exceeds it.
                if(oldConsumerThreadFactory.getPriority() != poolRule.getPriority()) {
                    excutePoolMap.get(oldIndexKey).shutdown();
                    //创建处理业务线程池
                    ExecutorService newExecutorService = Executors.newFixedThreadPool(poolRule.getHandleNumber());
                    // The factory is set right after creation, before any task is submitted, so
                    // every worker thread of the new pool comes from it with the rule's priority.
                    CustomThreadFactory newConsumerThreadFactory = new CustomThreadFactory(poolRule.getPriority(), poolRule.getIndexKey());
                    ((ThreadPoolExecutor) newExecutorService).setThreadFactory(newConsumerThreadFactory);
                    //在线程池Map中放入新的业务线程池
                    excutePoolMap.put(oldIndexKey, newExecutorService);
                } else {
                    // Since Java 9 the core size may not pass the maximum, so a growing pool
                    // raises its maximum first.
                    if (poolRule.getHandleNumber() > ((ThreadPoolExecutor) excutePoolMap.get(oldIndexKey)).getMaximumPoolSize()) {
                        ((ThreadPoolExecutor) excutePoolMap.get(oldIndexKey)).setMaximumPoolSize(poolRule.getHandleNumber());
                    }
                    ((ThreadPoolExecutor) excutePoolMap.get(oldIndexKey)).setCorePoolSize(poolRule.getHandleNumber());
                    ((ThreadPoolExecutor) excutePoolMap.get(oldIndexKey)).setMaximumPoolSize(poolRule.getHandleNumber());
                }
            } else {
                // Keys missing from the rules lose their pool; removal goes through the iterator
                // so the loop over the entry set stays valid.
                excutePoolMap.get(oldIndexKey).shutdown();
                oldEntries.remove();
            }
        }

        while (newEntries.hasNext()) {
            Map.Entry<String, PoolRule> newEntry = newEntries.next();
            String newIndexKey = newEntry.getKey();
            if (!oldPoolKey.contains(newIndexKey)) {
                // 取consumer规则等信息
                PoolRule poolRule = rulePoolMap.get(newIndexKey);
                //创建处理业务线程池
                ExecutorService newExecutorService = Executors.newFixedThreadPool(poolRule.getHandleNumber());
                CustomThreadFactory consumerThreadFactory = new CustomThreadFactory(poolRule.getPriority(), poolRule.getIndexKey());
                ((ThreadPoolExecutor) newExecutorService).setThreadFactory(consumerThreadFactory);
                //在线程池Map中放入新的业务线程池
                excutePoolMap.put(newIndexKey, newExecutorService);
            }

        }
    }

    public static void updateFileList(BulkLoadThread bulkLoadThread, Rule rule){
        // One-element array used as an out parameter; readfile sets it to false when the list file
        // holds a second line.
        boolean[] onlyOneLine = new boolean[1];
        onlyOneLine[0] = true;
        String uploadFileName = readfile(rule,onlyOneLine);
        // A missing or empty list file gives null, and a line of just a comma is treated the same;
        // both leave the thread's file list unchanged.
        if(uploadFileName == null || ",".equals(uploadFileName)){
            return;
        }
        bulkLoadThread.setFileList(uploadFileName);
        // When the entry just handed over is the last one in the list, the upload size total for
        // this rule is reset to 0.
        if(onlyOneLine[0]){
            UploadProcess.totalUploadFileSize.put(rule.getBulkLoadRuleFlag(),0L);
        }
    }

    public static boolean deleteUploadFileList(Rule rule){
        FileWriter fw = null;
        FileReader fr = null;
        BufferedReader br = null;
        String dataFilename = BULKLOAD_DIR + rule.getBulkLoadRuleFlag()
                + TXT_FILE_SUFFIX;
        String tmpFilename = BULKLOAD_DIR + rule.getBulkLoadRuleFlag()
                + TMP_FILE_SUFFIX;
        String readLineStr;
        File tmpFile = new File(tmpFilename);
        // Refuses to run while a staging file exists, so two rewrites of the same list cannot
        // share one .tmp file.
        if(tmpFile.exists()){
            LOG.error("TmpFile：" + tmpFilename + " already exist");
            return false;
        }
        try {
            // The writer is opened before the reader, so the .tmp file already exists if the data
            // file is missing; the catch block deletes it for that case.
            fw = new FileWriter(tmpFilename);
            fr = new FileReader(dataFilename);
            br = new BufferedReader(fr);
            // Skips the first line and copies the rest, joined by the platform line separator with
            // none after the last line. Lines "a,b", "c", "d" become "c" and "d"; a single-line
            // list leaves an empty file.
            if (null != br.readLine()) {
                if (null != (readLineStr = br.readLine())) {
                    fw.write(readLineStr);
                    while (null != (readLineStr = br.readLine())) {
                        fw.write(System.getProperty("line.separator")
                                + readLineStr);
                    }
                }
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            tmpFile.delete();
            return false;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        // Runs only after all three streams are closed, so the staging file is complete before it
        // replaces the list.
        return changeTmpFiletoDataFile(tmpFile, dataFilename);
    }

    /**
     *
     * @param tmpFile 临时文件名
     * @param dataFilename 数据文件名
     * @return
     *          返回删除上传文件列表当前记录操作是否成功
     *          如果成功，返回true；否则返回false
     */
    private static boolean changeTmpFiletoDataFile(File tmpFile, String dataFilename){
        File dataFile = new File(dataFilename);
        // The old list is removed first and the staging file then takes its name; if the delete
        // fails the staging file stays, and later calls of deleteUploadFileList return false until
        // it is removed.
        if (dataFile.delete()) {
            if (!tmpFile.renameTo(dataFile)) {
                LOG.error("RenameTmpFile：" + tmpFile + " Failed");
                return false;
            }
            return true;
        } else {
            LOG.error("DeleteUploadFileList failed for：" + dataFile);
            return false;
        }
    }

    /**
     * 根据上传规则，读取准备上传文件列表文件
     * @param rule 上传文件夹规则
     * @param onlyOneLine 只有一条准备上传文件记录
     * @return 第一条准备上传文件记录
     */
    private static String readfile(Rule rule, boolean[] onlyOneLine ) {
        String result = null;
        FileReader fr = null;
        BufferedReader br = null;
        String filename = BULKLOAD_DIR + rule.getBulkLoadRuleFlag()
                + TXT_FILE_SUFFIX;
        try {
            fr = new FileReader(filename);
            br = new BufferedReader(fr);
            // Reads at most two lines: the first is returned and the second only tells whether
            // more entries follow. A missing file is logged and yields null.
            if (null != (result = br.readLine())) {
                if (null != br.readLine()) {
                    onlyOneLine[0] = false;
                }
            }
        } catch (FileNotFoundException e) {
            LOG.error(e.getMessage(), e);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return result;
    }
}
