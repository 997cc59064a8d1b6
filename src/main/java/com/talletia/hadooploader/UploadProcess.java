/*
 * Drives a polling upload loop and keeps per-rule bulkload threads in step with the loaded
 * configuration. upload runs forever on one thread. When the config-change flag is set, it copies
 * the rule list, thread pools and bulkload rules under the config write lock. Each second it
 * counts down a per-rule interval, and when one reaches zero it lists matching local files and
 * hands each new one to a LoadThread on a pool. Bulkload rule changes are diffed against the
 * previous set to stop, start or retune BulkLoadThread instances, whose registry and upload-size
 * totals are static maps keyed by rule flag.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.bulkLoad.BulkLoadThread;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

class UploadProcess
{
	private static final Log LOG = LogFactory.getLog(UploadProcess.class);
	private ExecutorService executorService;
	/**
	 * A key here means the file has been submitted and not yet released; the map is concurrent
	 * because it is also handed to the LoadThread tasks running on pool threads.
	 */
	private Map<String, Boolean> processingFileMap = new ConcurrentHashMap<String, Boolean>();// 正在上传的文件
	/**
	 * Countdown in loop ticks (about one second each) until a rule's next scan; rebuilt from
	 * processRuleList on each applied config change.
	 */
	private Map<Rule, Integer> ruleScanInterval = new HashMap<Rule, Integer>();// 规则对应的扫描时间间隔
	private List<Rule> processRuleList = new ArrayList<Rule>();
	/**
	 * Dedicated pools keyed by rule pool index, kept in step with LoadConfig.rulePoolMap by
	 * LoaderUtil.updateThreadPool.
	 */
	private Map<String, ExecutorService> excutePoolMap = new HashMap<String, ExecutorService>();// 上传线程池不同的处理单元
	/**
	 * Bulkload rules from the last applied config, keyed like LoadConfig.newBulkloadRuleMap, kept
	 * only to diff against the next change.
	 */
	private Map<String, Rule> oldBulkloadRuleMap = new HashMap<String, Rule>();// 老的bulkload规则

	/**
	 * Running BulkLoadThread per rule flag; buildNewThread and deleteOldThread add and remove
	 * entries here together with totalUploadFileSize.
	 */
	static Map<String, BulkLoadThread> bulkloadThreadMap = new ConcurrentHashMap<String, BulkLoadThread>();
	// 线程所处理的上传文件的总大小
	static Map<String, Long> totalUploadFileSize = new ConcurrentHashMap<String, Long>();

	void upload()
	{
		LOG.debug("HadoopLoader start to upload");
		// The shared pool is sized by the configured handle count and serves every rule that has
		// no pool index.
		executorService = Executors.newFixedThreadPool(HadoopLoader.CONFIG_PROPERTIES.getHandleNum());
		Configuration conf = new Configuration();
		while (true)
		{
			// processRuleList starts empty, so no rule is scanned until a config change has been
			// applied once.
			if (UploadConfigScan.getConfigChangeFlag())
			{
				// On failure the flag stays set and both rule collections are already cleared, so
				// this tick scans nothing and the change is retried after a one-second sleep.
				if (!processConfigChange(ruleScanInterval))
				{
					LoaderUtil.sleepOneSecond();
					continue;
				}
			}
			for (Rule rule : processRuleList)
			{
				// A counter at zero triggers a scan and is reset to the rule's interval; otherwise
				// it drops by one. With interval 3 the rule is scanned at tick 0, counts 3→2→1→0
				// over ticks 1 to 3, and is scanned again at tick 4, i.e. every interval + 1
				// ticks.
				if (ruleScanInterval.get(rule) == 0)
				{
					try
					{
						// The file system is attached to the rule so later work on it, such as
						// BulkLoad.doBulkLoad, finds one without opening its own.
						FileSystem fs = FileSystem.get(URI.create(rule.getDestPathTmp()), conf);
						rule.setConfiguration(conf);
						rule.setFileSystem(fs);
						processRule(rule);
					}
					catch (Exception e)
					{
						LOG.error(e.getMessage(), e);
					}
					finally
					{
						// Reset in finally so a failing rule still waits a full interval rather
						// than being retried every tick.
						ruleScanInterval.put(rule, rule.getScanInterval());
					}
				}
				else
				{
					ruleScanInterval.put(rule, ruleScanInterval.get(rule) - 1);
				}
			}
			LoaderUtil.sleepOneSecond();
		}
	}

	private boolean processConfigChange(Map<Rule, Integer> ruleScanInterval)
	{
		// Cleared before the lock is taken; after a failure both stay empty until a later attempt
		// succeeds.
		ruleScanInterval.clear();
		processRuleList.clear();
		try
		{
			UploadConfigScan.configChangeLock.writeLock().lock();
			processRuleList.addAll(LoadConfig.ruleList);
			LoaderUtil.updateThreadPool(excutePoolMap, LoadConfig.rulePoolMap);
			updataBulkloadThread(LoadConfig.newBulkloadRuleMap, oldBulkloadRuleMap, totalUploadFileSize,
					bulkloadThreadMap);
			// The snapshot is replaced only after the diff, because updataBulkloadThread compares
			// against the previous snapshot.
			oldBulkloadRuleMap.clear();
			oldBulkloadRuleMap.putAll(LoadConfig.newBulkloadRuleMap);
			// Cleared only once every step above succeeded, so any exception leaves the change
			// pending.
			UploadConfigScan.setConfigChangeFlag(false);
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			return false;
		}
		finally
		{
			UploadConfigScan.configChangeLock.writeLock().unlock();
		}
		// A new rule's counter starts at its full interval, so it counts down once before its
		// first scan.
		for (Rule rule : processRuleList)
		{
			ruleScanInterval.put(rule, rule.getScanInterval());
		}
		return true;
	}

	private boolean processRule(Rule rule)
	{
		LoadPath loadPath = LoadConfig.pathMap.get(rule.getSrcPathKey());
		List<String> dataList;
		try
		{
			dataList = getLoadData(loadPath, rule);
		}
		catch (PatternSyntaxException ex)
		{
			LOG.error(ex.getMessage(), ex);
			return false;
		}

		ExecutorService executorThreadPool;
		/**
		 * 如果poolIndex没有赋值，则使用公共线程池。如果指定了poolIndex，则使用poolIndex对应的线程池
		 */
		if (StringUtils.isBlank(rule.getPoolIndex()))
		{
			executorThreadPool = executorService;
		}
		else
		{
			// Looked up by getPoolIndexKey, not by the raw pool index tested above.
			executorThreadPool = excutePoolMap.get(rule.getPoolIndexKey());
		}
		for (String file : dataList)
		{
			// Files still marked from an earlier scan are skipped, so each file has at most one
			// task at a time.
			if (processingFileMap.containsKey(file))
			{
				continue;
			}
			if (LoaderUtil.checkFileValid(file))
			{
				// Marked before execute, so a scan that runs while the task is still queued does
				// not submit the file again.
				processingFileMap.put(file, true);
				LoadThread loadThread = new LoadThread(loadPath, file, rule, processingFileMap);
				executorThreadPool.execute(loadThread);
			}
		}
		return true;
	}

	List<String> getLoadData(LoadPath loadPath, Rule rule)
	{
		// Matching files under the load path are collected through LoaderUtil.getAllFiles;
		// processRule catches a PatternSyntaxException raised from here.
		File file = new File(loadPath.getPath());
		String pattern = rule.getFilePattern();
		List<String> list = new ArrayList<String>();
		LoaderUtil.getAllFiles(file, pattern, list);
		return list;
	}

	/*
	 * 刷新bulkloadRule发生变化，重新启动线程
	 */
	private void updataBulkloadThread(Map<String, Rule> newBulkloadRuleMap, Map<String, Rule> oldBulkloadRuleMap,
			Map<String, Long> totalUploadFileSize, Map<String, BulkLoadThread> bulkloadThreadMap)
	{
		// Despite the names, these sets hold the rule keys of the two maps, not bulkload flags;
		// the thread maps are keyed by flag.
		Set<String> oldRuleFlags = oldBulkloadRuleMap.keySet();
		Set<String> newRuleFlags = newBulkloadRuleMap.keySet();

		Iterator<Map.Entry<String, Rule>> oldEntries = oldBulkloadRuleMap.entrySet().iterator();
		Iterator<Map.Entry<String, Rule>> newEntries = newBulkloadRuleMap.entrySet().iterator();
		// 老的线程：规则是否进行变化，1.删除线程，2.更新规则
		while (oldEntries.hasNext())
		{
			Map.Entry<String, Rule> oldEntry = oldEntries.next();
			String oldIndexKey = oldEntry.getKey();
			// 新更新的配置规则中已经把老规则删除
			if (!newRuleFlags.contains(oldIndexKey))
			{
				// For a removed rule, the thread is looked up by the old rule's flag, because the
				// thread maps are keyed by flag rather than rule key.
				oldIndexKey = oldBulkloadRuleMap.get(oldIndexKey).getBulkLoadRuleFlag();
				deleteOldThread(bulkloadThreadMap, totalUploadFileSize, oldIndexKey);
				continue;
			}

			Rule newRule = newBulkloadRuleMap.get(oldIndexKey);
			Rule oldRule = oldBulkloadRuleMap.get(oldIndexKey);
			String oldFlag = oldRule.getBulkLoadRuleFlag();

			// 如果更新的规则中除了频率变化以外，其它规则有任何变化，都要删除老的线程，启动新线程。
			if (newRule.getBulkLoadRule().isConfigChange(oldRule.getBulkLoadRule()))
			{
				// 新规则的newFlag与老规则的oldFlag相同，采用exist标签
				String newFlag = newRule.getBulkLoadRuleFlag();
				// Equal flags would give the new thread the same local data file and HDFS work
				// directories as the thread being stopped; e.g. flag t1 becomes t1_exist.
				if (newFlag.equals(oldFlag))
				{
					newFlag += "_exist";
					newRule.setBulkLoadRuleFlag(newFlag);
				}
				LOG.warn("The config of Bulkload is changed，the newFlag is：" + newFlag
						+ "，the old files waiting for bulkloading will not continue");
				deleteOldThread(bulkloadThreadMap, totalUploadFileSize, oldFlag);
				buildNewThread(bulkloadThreadMap, totalUploadFileSize, newRule, newFlag);
				continue;
			}
			// 新规则继承老规则的flag
			newRule.setBulkLoadRuleFlag(oldFlag);
			// 更新线程
			if (newRule.getBulkLoadRule().isTimeChange(oldRule.getBulkLoadRule()))
			{
				// Only the wait interval differs, so the running thread is kept and retuned in
				// place.
				updateTimeInterval(bulkloadThreadMap, newRule, oldFlag);
			}
		}

		while (newEntries.hasNext())
		{
			Map.Entry<String, Rule> newEntry = newEntries.next();
			String newIndexKey = newEntry.getKey();
			// 新收集的BulkloadRule规则在老规则中没有存在过
			if (!oldRuleFlags.contains(newIndexKey))
			{
				// A rule with no predecessor gets its thread registered under its rule key.
				buildNewThread(bulkloadThreadMap, totalUploadFileSize, newBulkloadRuleMap.get(newIndexKey), newIndexKey);
			}
		}
	}

	/*
	 * 删除老线程
	 */
	private void deleteOldThread(Map<String, BulkLoadThread> bulkloadThreadMap,
			Map<String, Long> totalUploadFileSize, String oldFlag)
	{
		LOG.debug("Delete old bulkLoadThread：" + oldFlag);
		// 把线程标志位设置为false
		BulkLoadThread bulkLoadThread = bulkloadThreadMap.get(oldFlag);
		bulkLoadThread.setThreadProcessflag(false);

		// 唤醒线程，线程可以再有限时间内终止
		if (bulkLoadThread.getLockForBulkload().tryLock())
		{
			try
			{
				bulkLoadThread.getBulkloadCondition().signal();
			}
			finally
			{
				bulkLoadThread.getLockForBulkload().unlock();
			}
		}

		// Removing the entries does not stop the thread; it exits by itself at its next loop
		// check.
		totalUploadFileSize.remove(oldFlag);
		bulkloadThreadMap.remove(oldFlag);
	}

	/*
	 * 新建线程
	 */
	private void buildNewThread(Map<String, BulkLoadThread> bulkloadThreadMap,
			Map<String, Long> totalUploadFileSize, Rule newRule, String newFlag)
	{
		LOG.debug("Add new bulkloadThread：" + newFlag);

		// The local data file must exist before the thread starts, because its wait check reads
		// it; the boolean result is not checked.
		createNewFile(newRule);
		BulkLoadThread bulkLoadThread = new BulkLoadThread(newRule);
		// 线程所处理的上传文件的总大小
		totalUploadFileSize.put(newFlag, 0L);
		bulkloadThreadMap.put(newFlag, bulkLoadThread);
		new Thread(bulkLoadThread, "bulkLoadThread-"+newFlag).start();
	}

	/*
	 * 当只有time发生变化的时候，进行处理
	 */
	private void updateTimeInterval(Map<String, BulkLoadThread> bulkloadThreadMap, Rule newRule, String oldFlag)
	{
		BulkLoadThread bulkLoadThread = bulkloadThreadMap.get(oldFlag);
		BulkloadRule bulkloadRule = newRule.getBulkLoadRule();
		// The new interval takes effect at the next await; the signal below cuts short a wait
		// already under way.
		bulkLoadThread.setIntervalTime(bulkloadRule.getMaxInterval(), bulkloadRule.getTimeUnit());

		// 唤醒线程，使新的时间间隔生效
		if (bulkLoadThread.getLockForBulkload().tryLock())
		{
			try
			{
				bulkLoadThread.getBulkloadCondition().signal();
			}
			finally
			{
				bulkLoadThread.getLockForBulkload().unlock();
			}
		}
	}

	/*
	 *	创建所需要的Bulkload上传文件
	 */
	private boolean createNewFile(Rule rule)
	{
		// The name BULKLOAD_DIR + flag + TXT_FILE_SUFFIX is the same file that
		// BulkLoadThread.needToWaitForUpload reads.
		String dataFileName = LoaderUtil.BULKLOAD_DIR + rule.getBulkLoadRuleFlag() + LoaderUtil.TXT_FILE_SUFFIX;
		File dataFile = new File(dataFileName);
		if (!dataFile.exists())
		{
			try
			{
				if (dataFile.createNewFile())
				{
					return true;
				}
				else
				{
					LOG.error("Create new dataFile：" + dataFileName + " failed");
					return false;
				}
			}
			catch (IOException e)
			{
				LOG.error(e.getMessage(), e);
				return false;
			}
		}
		else
		{
			return true;
		}
	}
}
