/*
 * Runs one HBase bulkload round for a BulkLoadThread. It moves or copies the listed HDFS files
 * into the thread's in directory, runs the prepared shell command, then either deletes the inputs
 * or moves them to the wrong directory. Finally it removes the out directory and clears the
 * thread's file list. A round that was cut short earlier is detected and only cleaned up. Any
 * exception is logged and leaves the file list set, so the thread passes the same list again on
 * its next pass.
 */
package com.talletia.hadooploader.bulkLoad;

import com.talletia.hadooploader.LoaderUtil;
import com.talletia.hadooploader.Rule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

class BulkLoad
{
	private static final Log LOG = LogFactory.getLog(BulkLoad.class);
	/**
	 * One Configuration is shared by every call and used for both the file-system lookup and
	 * FileUtil.copy.
	 */
	private static Configuration conf = new Configuration();

	static void doBulkLoad(Rule rule, BulkLoadThread bulkloader,
			String fileList, String bulkloadCmd, boolean deleteSource)
	{
		LOG.info("Begin Bulkload");

		/**
		 * fileList前有","时，删除
		 */
		if (fileList.startsWith(","))
		{
			// fileList is comma-joined; e.g. ",a,b" becomes "a,b", so split does not yield an
			// empty first name.
			fileList = fileList.substring(1);
		}
		BufferedReader input = null;
		InputStreamReader ir = null;
		String bulkloadInPathName = bulkloader.getBulkloadInPathName();
		String bulkloadOutPathName = bulkloader.getBulkloadOutPathName();
		String bulkloadWrongPathName = bulkloader.getBulkloadWrongPathName();

		Path bulkloadInPath = new Path(bulkloadInPathName);
		Path bulkloadOutPath = new Path(bulkloadOutPathName);

		FileSystem fs = rule.getFileSystem();
		try
		{
			/**
			 * Rule还没有对应的fs时，在bulkload前需要先获取
			 */
			if (null == fs)
			{
				fs = FileSystem.get(URI.create(rule.getDestPathTmp()), conf);
			}
			/**
			 * 当某一个进程正在进行Bulkload时中断，重启后的新线程会重新收集bulkload范围的数据。
			 * 此时，原来数据需要先进行判断。判断方式是，bulkload输出目录存在且第一个文件在bulkloadInPath中可以找到，则已经bulkload完毕，只需要删除相关的bulkload数据，
			 * 如果查不到，则需要触发bulkload.
			 */
			String[] bulkloadFiles = fileList.split(",");
			if (fs.exists(bulkloadOutPath))
			{
				/**
				 * 获取实际文件地址(也就是bulkloadInPath)
				 */
				Path existBulkLoadPath = new Path(bulkloadFiles[0].replace(
						rule.getDestPath(), bulkloadInPathName));
				/**
				 * 如果existBulkLoadPath存在，则说明，输入文件存在，因为在文件移动的时候，是整体移动，出现数据没有输入的情况，可以不予考虑
				 */
				if (fs.exists(existBulkLoadPath))
				{
					LOG.debug("This FileList Already do Bulkload，Ignore it");
					// Inputs already staged and an existing out directory mean the earlier run
					// finished, so only cleanup remains.
					fs.delete(bulkloadInPath, true);
					fs.delete(bulkloadOutPath, true);
					bulkloader.setFileList("");
					return;
				}
			}
			
			LoaderUtil.ensureHdfsPathExists(fs, bulkloadInPath);

			for (String filename : bulkloadFiles)
			{
				Path fileOutPath = new Path(filename);
				Path bulkLoadPath = new Path(filename.replace(
						rule.getDestPath(), bulkloadInPathName));
				// deleteSource decides whether each file is moved or copied.
				FileUtil.copy(fs, fileOutPath, fs, bulkLoadPath, deleteSource,
						conf);
			}

			// stdout is not read, so it goes to /dev/null; stderr is read to its end before the
			// wait, so a full pipe cannot stall the command.
			Process process = new ProcessBuilder("/bin/sh", "-c", bulkloadCmd)
					.redirectOutput(new File("/dev/null")).start();
			ir = new InputStreamReader(process.getErrorStream());
			input = new BufferedReader(ir);
			String errorLog = IOUtils.toString(input);
			process.waitFor();
			// On success the staged inputs are dropped; otherwise they are kept in the wrong
			// directory.
			if (process.exitValue() == 0)
			{
				fs.delete(bulkloadInPath, true);
			}
			else
			{
				LOG.error("Bulkload Failed，backup file to "
						+ bulkloadWrongPathName);
				LOG.error("-------------------Hbase Bulkload LOG-------------------");
				LOG.error("IOUtils::::" + errorLog);
				LOG.error("-------------------Hbase Bulkload LOG-------------------");

				Path bulkloadWrongPath = new Path(bulkloadWrongPathName);
				LoaderUtil.ensureHdfsPathExists(fs, bulkloadWrongPath);
				Path[] inPaths = FileUtil.stat2Paths(fs.listStatus(bulkloadInPath));
				for (Path path : inPaths)
				{
					// The wrong path name ends with a slash, so appending the file name gives a
					// child path.
					Path wrongPath = new Path(bulkloadWrongPathName + path.getName());
					fs.rename(path, wrongPath);
				}
				
			}
			// Reached after either outcome; the cleared list makes BulkLoadThread collect a new
			// one.
			fs.delete(bulkloadOutPath, true);
			bulkloader.setFileList("");
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
					LOG.error(e.getMessage(), e);
				}
			}
			if (ir != null)
			{
				try
				{
					ir.close();
				}
				catch (Exception e)
				{
					LOG.error(e.getMessage(), e);
				}
			}
		}
	}

}
