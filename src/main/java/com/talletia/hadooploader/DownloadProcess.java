/*
 * Runs the download loop. Once a second it applies configuration changes, counts down each rule's
 * interval, and turns the request files of each due rule into HDFS download tasks. Each distinct
 * request line names an HDFS path or glob, optionally followed by destination overrides. Each
 * match is handed as a DownFileThread to the shared fixed pool or to the rule's named pool, so the
 * loop does not wait for transfers.
 */
package com.talletia.hadooploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.IOUtils;

class DownloadProcess implements Runnable {
    private static final Log LOG = LogFactory.getLog(DownloadProcess.class);

    private ExecutorService executorService;
    private Configuration conf;
    /**
     * Passes left before each rule is due, keyed by rule instance. Entries are rebuilt whenever
     * processConfigChange takes a new snapshot.
     */
    private Map<DownLoadRule, Integer> ruleScanInterval = new HashMap<>();

    public void run() {
        LOG.debug("HadoopLoader start to download");

        conf = new Configuration();
        // Shared pool for rules without a poolIndex, sized by the configured handle count.
        executorService = Executors.newFixedThreadPool(HadoopLoader.CONFIG_PROPERTIES.getHandleNum());

        while (true) {
            if (DownloadConfigScan.getConfigChangeFlag()) {
                // A failed reload is retried after the one-second sleep.
                if (!DownloadConfigScan.processConfigChange(ruleScanInterval)) {
                    LoaderUtil.sleepOneSecond();
                    continue;
                }
            }

            for (DownLoadRule rule : DownloadConfigScan.getProcessRuleList()) {
                // With interval 2 the counter goes 2, 1, 0, and the rule runs on the third pass.
                // The finally block then resets it to 2, even when processing threw.
                if (ruleScanInterval.get(rule) == 0) {
                    try {
                        processRule(rule);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    } finally {
                        ruleScanInterval.put(rule, rule.getScanInterval());
                    }
                } else {
                    ruleScanInterval.put(rule, ruleScanInterval.get(rule) - 1);
                }
            }
            LoaderUtil.sleepOneSecond();
        }
    }

    private void processRule(DownLoadRule downLoadRule) {
        // Request files are backed up or deleted here, before any download is submitted, so a line
        // whose listing fails later is not read again from that file.
        Set<String> reqSet = getReqSet(downLoadRule);
        for (String req : reqSet) {
            // Each line gets its own copy, so its destination overrides do not leak into other
            // lines of the same rule.
            DownLoadRule reqRule = new DownLoadRule(downLoadRule);
            String srcPathInReq = parseReqLine(req, reqRule);

            List<String> downloadFileList;
            FileSystem fs;
            ExecutorService executorThreadPool;

            try {
                // URI.create throws IllegalArgumentException on a malformed line. That and
                // IOException are caught below, so only this line is skipped.
                fs = FileSystem.get(URI.create(srcPathInReq), conf);

                downloadFileList = getDownLoadFileList(srcPathInReq);
                if (downloadFileList.isEmpty()) {
                    LOG.info("The download file list is empty. srcPathInReq = " + srcPathInReq);
                    continue;
                }

                // The pool is chosen from the configured rule; a named pool is looked up by
                // poolIndexKey in the map refreshed by processConfigChange.
                if (StringUtils.isBlank(downLoadRule.getPoolIndex())) {
                    executorThreadPool = executorService;
                } else {
                    executorThreadPool = DownloadConfigScan.getExcutePoolMap().get(downLoadRule.getPoolIndexKey());
                }

                for (String file : downloadFileList) {
                    DownFileThread downFileThread = new DownFileThread(file, reqRule, fs);
                    executorThreadPool.execute(downFileThread);
                }

            } catch (IOException | IllegalArgumentException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private String parseReqLine(String req, DownLoadRule rule) {
        String[] reqArgs = req.split(" ");
        String srcPathInReq = reqArgs[0];

        if (rule.getDestInReqEnable()) {
            if (reqArgs.length >= 2 && StringUtils.isNotBlank(reqArgs[1])) {
                rule.setDestInReq(reqArgs[1]);
            } else {
                rule.setDestInReq("");
            }

            if (reqArgs.length >= 3 && StringUtils.isNotBlank(reqArgs[2])) {
                rule.setDestTempInReq(reqArgs[2]);
            } else {
                rule.setDestTempInReq("");
            }
        }
        return srcPathInReq;
    }

    /**
     * Lines from all matching request files are merged into one set, so a path repeated within or
     * across files is downloaded once per pass, in no particular order.
     */
    Set<String> getReqSet(DownLoadRule downLoadRule) {
        List<String> reqFileList = new ArrayList<>();
        Set<String> reqSet = new HashSet<>();
        File reqFile = new File(downLoadRule.getReqFilePath());
        String reqFilePattern = downLoadRule.getReqFileName();
        LoaderUtil.getAllFiles(reqFile, reqFilePattern, reqFileList);
        for (String reqFilePathWithName : reqFileList) {
            reqSet.addAll(getDownLoadPathListFromSingleFile(reqFilePathWithName));

            //backup req file
            backupReqFile(downLoadRule, reqFilePathWithName);
        }
        return reqSet;
    }

    /**
     * With a backup path, FileBackuper moves the file beneath it, mapping its path from the
     * configured request directory. Without one, the file is deleted.
     */
    private void backupReqFile(DownLoadRule downLoadRule, String reqFilePathWithName) {
        String reqFilePathInConf = downLoadRule.getReqFilePath();
        String reqFileBackupPathInConf = downLoadRule.getReqFileBackupPath();
        if (StringUtils.isNotBlank(reqFileBackupPathInConf)) {
            FileBackuper.backupFile(reqFilePathWithName, new File(reqFilePathInConf).getAbsolutePath(), new File(reqFileBackupPathInConf).getAbsolutePath(), true);
        } else {
            LoaderUtil.deleteSrcFile(reqFilePathWithName);
        }
    }

    /**
     * Keeps each non-blank line exactly as read, including surrounding spaces. On a read error,
     * the lines read so far are still returned.
     */
    private Set<String> getDownLoadPathListFromSingleFile(String reqPathName) {
        Set<String> downLoadPaths = new HashSet<>();
        BufferedReader buffered = null;
        try {
            buffered = new BufferedReader(new FileReader(reqPathName));
            String strLine;
            while ((strLine = buffered.readLine()) != null) {
                if (StringUtils.isNotBlank(strLine)) {
                    downLoadPaths.add(strLine);
                }
            }
        } catch (FileNotFoundException e) {
            LOG.error(e.getMessage(), e);
            return downLoadPaths;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return downLoadPaths;
        } finally {
            IOUtils.cleanup(LOG, buffered);
        }
        return downLoadPaths;
    }

    /**
     * A failed listing yields an empty list, which processRule logs and skips.
     */
    private List<String> getDownLoadFileList(String reqString) {
        List<String> fileList = new ArrayList<>();
        try {

            HdfsPathFilterList pathFilterList = new HdfsPathFilterList(reqString);
            fileList.addAll(pathFilterList.list());
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return fileList;
    }

}
