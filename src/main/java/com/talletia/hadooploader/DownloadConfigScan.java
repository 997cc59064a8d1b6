/*
 * Watches the download configuration directory on its own thread. When LoaderUtil reports a
 * change, it reloads DownLoadConfig and raises a volatile flag. The download thread polls that
 * flag and calls processConfigChange, which snapshots the rule list and refreshes the named
 * executors. Both steps take the same write lock, so a reload cannot overlap the copy; the static
 * list and pool map are then read by the download thread without locking.
 */
package com.talletia.hadooploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DownloadConfigScan implements Runnable {
    private static final Log LOG = LogFactory.getLog(DownloadConfigScan.class);
    private static volatile boolean isChange = false;
    private static List<DownLoadRule> processRuleList = new ArrayList<>();
    private static Map<String, ExecutorService> excutePoolMap = new HashMap<>();
    private static ReadWriteLock configChangeLock = new ReentrantReadWriteLock();

    public void run() {
        LOG.debug("HadoopLoader start to Scan DownloadConfig");
        // Both maps live across iterations so confModifiedProcess can compare the previous scan
        // with the current one.
        Map<String, Long> prevFilesMap = new HashMap<>();
        Map<String, Long> currentFilesMap = new HashMap<>();

        while (true) {
            if (LoaderUtil.confModifiedProcess(DownLoadConfig.downLoadConfigDir, DownLoadConfig.downLoadConfigPattern,
                    prevFilesMap, currentFilesMap)) {
                changeConfig();
            }
            LoaderUtil.scanIntervalProcess();
        }
    }

    private void changeConfig() {
        try {
            configChangeLock.writeLock().lock();
            DownLoadConfig.readDownLoadConfig();
            // Reached only when the reload did not throw; a failed reload is logged and leaves the
            // flag unchanged.
            isChange = true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            configChangeLock.writeLock().unlock();
        }
    }

    static boolean getConfigChangeFlag() {
        return isChange;
    }

    // 在download线程中处理配置文件变化
    static boolean processConfigChange(Map<DownLoadRule, Integer> ruleScanInterval) {
        ruleScanInterval.clear();
        processRuleList.clear();
        try {
            configChangeLock.writeLock().lock();
            processRuleList.addAll(DownLoadConfig.ruleList);
            LoaderUtil.updateThreadPool(excutePoolMap, DownLoadConfig.rulePoolMap);
            isChange = false;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        } finally {
            configChangeLock.writeLock().unlock();
        }

        for (DownLoadRule rule : processRuleList) {
            ruleScanInterval.put(rule, rule.getScanInterval());
        }
        return true;
    }

    static List<DownLoadRule> getProcessRuleList() {
        return processRuleList;
    }

    static Map<String, ExecutorService> getExcutePoolMap() {
        return excutePoolMap;
    }
}
