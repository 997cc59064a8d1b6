/*
 * Runs a long-lived loop per bulkload rule flag: it waits until enough upload records exist,
 * collects the file list, and passes it to BulkLoad.doBulkLoad. Each instance owns HDFS in, out
 * and wrong directories under a per-host base, plus a shell command built once from the rule.
 * lockForBulkload and its condition let UploadProcess wake a waiting loop to stop it or apply a
 * new interval. lockForUpload guards collecting and deleting the upload file list. The loop ends
 * once threadProcessflag is cleared, which is checked at the top of each pass.
 */
package com.talletia.hadooploader.bulkLoad;

import com.talletia.hadooploader.BulkloadRule;
import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.LoaderUtil;
import com.talletia.hadooploader.Rule;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkLoadThread implements Runnable
{
	private static final Log LOG = LogFactory.getLog(BulkLoadThread.class);

	/**
	 * Host name and user name are read once when the class loads, so the configuration must be
	 * ready by then.
	 */
	private static String hostname = LoaderUtil.getHostName();
	/**
	 * The base path includes the host name, so loaders on different hosts use separate work
	 * directories.
	 */
	private static final String BULKLOADPATH = "/HadoopLoader/BulkLoad/"+hostname+"/";
	private static String userName = HadoopLoader.CONFIG_PROPERTIES.getUserName();
	private final Lock lockForBulkload = new ReentrantLock();
	private final Lock lockForUpload = new ReentrantLock();
	private final Condition bulkloadCondition = lockForBulkload.newCondition();
	private TimeUnit timeUnit;
	private long maxInterval;
	private Rule rule;
	private BulkloadRule bulkloadRule;
	/**
	 * Comma-joined HDFS file names; null or empty means a new list must be collected.
	 */
	private String fileList;// 需要操作的文件列表
	private boolean threadProcessflag = true;

	private String bulkloadInPathName;
	private String bulkloadOutPathName;
	private String bulkloadWrongPathName;
	private String bulkloadCmd;
	private boolean deleteSource;

	public String getBulkloadInPathName() {return bulkloadInPathName;}

	public String getBulkloadOutPathName() {return bulkloadOutPathName;}

	public String getBulkloadWrongPathName() {return bulkloadWrongPathName;}

	private void setBulkloadPath(String hdfsnameservice)
	{
		// Directory names end with a slash; e.g. with flag t1 the in directory is nameservice +
		// base + "t1/in/".
		bulkloadInPathName = hdfsnameservice + BULKLOADPATH + rule.getBulkLoadRuleFlag() + "/in/";
		bulkloadOutPathName = hdfsnameservice + BULKLOADPATH + rule.getBulkLoadRuleFlag() + "/out/";
		bulkloadWrongPathName = hdfsnameservice + BULKLOADPATH + rule.getBulkLoadRuleFlag() + "/wrong/";
	}

	public void setThreadProcessflag(boolean threadProcessflag) {this.threadProcessflag = threadProcessflag;}

	public Condition getBulkloadCondition() {return bulkloadCondition;}

	public Rule getRule() {return rule;}

	public void setRule(Rule rule) {this.rule = rule;}

	public void setFileList(String fileList) {this.fileList = fileList;}

	public Lock getLockForBulkload() {return lockForBulkload;}

	public Lock getLockForUpload() {return lockForUpload;}

	/**
	 * The new values are read by the next await; UploadProcess signals afterwards so that a wait
	 * already in progress ends early.
	 */
	public void setIntervalTime(long maxInterval, TimeUnit timeUnit)
	{
		this.maxInterval = maxInterval;
		this.timeUnit = timeUnit;
	}

	public BulkLoadThread(Rule rule)
	{
		this.rule = rule;
		bulkloadRule = rule.getBulkLoadRule();
		maxInterval = bulkloadRule.getMaxInterval();
		timeUnit = bulkloadRule.getTimeUnit();
		deleteSource = bulkloadRule.getDeleteSource();
		String hdfsNameService = rule.getHdfsNameService();
		setBulkloadPath(hdfsNameService);
		// The command embeds the in and out directories, so setBulkloadPath must run first.
		bulkloadCmd = buildBulkloadCmd(bulkloadRule,bulkloadInPathName, bulkloadOutPathName);
	}
	
	@Override
	public void run()
	{
		while (threadProcessflag)
		{
			lockForBulkload.lock();
			try
			{
				// With too few records the loop waits up to maxInterval, or until signalled, then
				// continues anyway, so a partial batch is still loaded after the timeout.
				if (needToWaitForUpload(rule))
				{
					bulkloadCondition.await(maxInterval, timeUnit);
				}

				// 在上传锁保护下更新fileList
				if (fileList == null || fileList.isEmpty())
				{
					try
					{
						lockForUpload.lock();
						LoaderUtil.updateFileList(this, rule);
					}
					finally
					{
						lockForUpload.unlock();
					}
				}
				/*
				 * 对fileList执行bulkload操作
				 */
				if (fileList != null && !fileList.isEmpty())
				{
					BulkLoad.doBulkLoad(rule, this, fileList,bulkloadCmd,deleteSource);

					try
					{
						lockForUpload.lock();
						// Runs after every round that had a list, including one whose doBulkLoad
						// logged an exception.
						if (!LoaderUtil.deleteUploadFileList(rule))
						{
							LOG.error("Delete FileList Failed");
						}
					}
					finally
					{
						lockForUpload.unlock();
						LOG.info("Finish Bulkload");
					}
				}
			}
			catch (Exception e)
			{
				LOG.error("BulkLoadThread has exception");
				LOG.error(e.getMessage(), e);

			}
			finally
			{
				// Released at the end of every pass, so UploadProcess's tryLock can succeed
				// between passes as well as during await.
				lockForBulkload.unlock();
			}
		}
	}

	/*
	 * 上传记录文件不足两行或无法读取时需要等待
	 */
	private boolean needToWaitForUpload(Rule rule)
	{
		String filename = LoaderUtil.BULKLOAD_DIR + rule.getBulkLoadRuleFlag() + LoaderUtil.TXT_FILE_SUFFIX;
		FileReader fr = null;
		BufferedReader br = null;
		try
		{
			fr = new FileReader(filename);
			br = new BufferedReader(fr);
			// Two reads test for at least two lines: an empty or one-line file means wait, e.g. a
			// file holding only "a" returns true.
			if (br.readLine() == null || br.readLine() == null)
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (IOException e)
			{
				LOG.error(e.getMessage(), e);
			}
			try
			{
				if (fr != null)
					fr.close();
			}
			catch (IOException e)
			{
				LOG.error(e.getMessage(), e);
			}
		}
		// Reached only after an exception, such as a missing file, which also means wait.
		return true;
	}

	/*
	 *	设置Bulkload命令
	 */
	private static String buildBulkloadCmd(BulkloadRule bulkloadRule,String bulkloadInPath,String bulkloadOutPath)
	{
		String tablenameConfig = " -Dextimporttsv.table=" + bulkloadRule.getTableName();
		String columns		   = " -Dextimporttsv.columns="+ bulkloadRule.getColumns();
		String rowKey 		   = " -Dextimporttsv.rowkey.expression="+ bulkloadRule.getRowKey();
		String columnsExpression = " -Dextimporttsv.columns.expression=" + bulkloadRule.getColumnsExpression();
		String inPath 			= " -Dextimporttsv.input=" + bulkloadInPath;
		String outPath 		= " -Dextimporttsv.bulk.output=" + bulkloadOutPath;
		String separator 		= "";
		// The separator option is added only when one is configured.
		if (!bulkloadRule.getSeparator().isEmpty())
		{
			separator = " -Dextimporttsv.separator=" + bulkloadRule.getSeparator();
		}

		// 组装执行BulkLoad命令
		String returnCmd;
		// As root, the command is passed to su -c in double quotes, so two shells parse it and the
		// extra escaping is kept. The other form is parsed only by sh -c, so each \\\$ in the
		// rowkey and column expressions becomes \$.
		if(userName.equals("root"))
		{
			returnCmd   = "su - mr -c \"hbase com.citicbank.hbase.importer.ExtImportTsv " + tablenameConfig + columns
					+ rowKey + columnsExpression
					+ inPath + outPath + separator
					+"\"";
		}
		else
		{
			returnCmd   = "hbase com.citicbank.hbase.importer.ExtImportTsv " + tablenameConfig + columns
					+ rowKey.replace("\\\\\\$","\\$") + columnsExpression.replace("\\\\\\$","\\$")  + inPath + outPath + separator;
		}

		LOG.debug("Bulkload CMD："+returnCmd);

		return returnCmd;
	}
	
}
