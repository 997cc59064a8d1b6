/*
 * Runs forever, polling the load-config directory and re-reading the configuration whenever a
 * change is detected. The reload happens under the write lock of the shared configChangeLock. A
 * successful reload raises a static flag exposed through getConfigChangeFlag and
 * setConfigChangeFlag.
 */
package com.talletia.hadooploader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 扫描装载规则配置变化的线程
 */

class UploadConfigScan implements Runnable {
	private static final Log LOG = LogFactory.getLog(UploadConfigScan.class);
	// 扫描到规则有变化时，UploadTask会进行重新初始化 true为重新初始化,false为无须初始化
	private volatile static boolean isChange = false;
	// 控制线程读配置信息时的并发
	static final ReadWriteLock configChangeLock = new ReentrantReadWriteLock();

	@Override
	public void run() {
		LOG.debug("HadoopLoader start to Scan UploadConfig");
		// Both maps are created once and passed to every confModifiedProcess call, so their
		// contents carry over between scans.
		Map<String, Long> prevFilesMap = new HashMap<>();
		Map<String, Long> currentFilesMap = new HashMap<>();

		while (true) {
			if (LoaderUtil.confModifiedProcess(LoadConfig.loadConfigDir, LoadConfig.loadConfigPattern,
					prevFilesMap, currentFilesMap)) {
				changeConfig();
			}
			LoaderUtil.scanIntervalProcess();
		}
	}

	private void changeConfig() {
		try {
			configChangeLock.writeLock().lock();
			LoadConfig.readLoadConfig();
			// Set only after readLoadConfig returns; if it throws, the flag keeps its value and
			// the error is logged.
			isChange = true;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			configChangeLock.writeLock().unlock();
		}
	}

	// 获得转载规则是否变化,用于上传线程重新初始化相应的数据结构
	static boolean getConfigChangeFlag() {
		return isChange;
	}

	static void setConfigChangeFlag(boolean isChange) {
		UploadConfigScan.isChange = isChange;
	}
}
