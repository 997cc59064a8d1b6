/*
 * Publishes fixed heartbeat facts about this loader process through JMX: version, a reformatted
 * build date, service name, role, a constant status and a one-entry process list. The MXBean
 * getters read static version data and the shared HadoopLoader.CONFIG_PROPERTIES, so nothing here
 * holds state between calls. ProcessInfo is an inner class and fills its fields from the enclosing
 * instance's private helpers, so it can only be created through a HadoopLoaderHeartBeat.
 */
package com.talletia.hadooploader.jmx;

import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.version.VersionInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HadoopLoaderHeartBeat implements HadoopLoaderHeartBeatMXBean 
{
	// 服务角色
	public static final String HADOOP_LOADER = "HadoopLoader";

	// 探测服务状态
	private static final String SERVICE_AVALIABLE = "1";

	/**
	 * Package-private, so only code in this package, such as the JMX registration class, can
	 * create the bean.
	 */
	HadoopLoaderHeartBeat()
	{
	}

	public String getversion()
	{
		return VersionInfo.getVersion();
	}

	public String getcompileinfo()
	{
		return formatDate(VersionInfo.getDate(), Locale.US);
	}

	public String getservice()
	{
		return HadoopLoader.CONFIG_PROPERTIES.getServiceName();
	}

	public String getrole()
	{
		// 固定返回“HadoopLoader”
		return HADOOP_LOADER;
	}

	public String getservicestatus()
	{
		// 服务状态
		return SERVICE_AVALIABLE;
	}

	/**
	 * Builds a new one-element array on every call, so each JMX read re-evaluates the pid and name
	 * rather than returning a cached object.
	 */
	public ProcessInfo[] getprocess()
	{
		ProcessInfo[] procInfos = new ProcessInfo[1];
		procInfos[0] = new ProcessInfo();

		return procInfos;
	}

	/** 获取pid */
	private String getPid()
	{
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// The runtime name is cut at the first '@' and the prefix is parsed as an int, so a name
		// without '@' or with a non-numeric prefix throws instead of returning.
		int pid = Integer.parseInt(runtime.getName().substring(0, runtime.getName().indexOf('@')));

		return String.valueOf(pid);
	}

	/** 获取进程名称 */
	private String getProcName()
	{
		return HADOOP_LOADER;
	}

	public class ProcessInfo
	{
		private String procName;

		private String pid;

		private String status;

		public ProcessInfo()
		{
			procName = getProcName();
			pid = getPid();
			status = "running";
		}

		/**
		 * The setters take no arguments; each one recomputes its field from the same source the
		 * constructor uses.
		 */
		public void setprocName()
		{
			procName = getProcName();
		}

		public String getprocName()
		{
			return procName;
		}

		public void setPID()
		{
			pid = getPid();
		}

		public String getPID()
		{
			return pid;
		}

		public void setstatus()
		{
			status = "running";
		}

		public String getstatus()
		{
			return status;
		}
	}

	/**
	 * <p>
	 * Parse the date string to a new format.
	 * </p>
	 * 
	 * @param dateString date string.
	 * @param constructionLocale input date format locale.
	 * @return output data string.
	 */
	private static String formatDate(String dateString, Locale constructionLocale)
	{
		// The input is parsed with the long Date.toString-style layout in the given locale and
		// reprinted as year-month-day hour:minute; the output has no zone, so it is rendered in
		// the JVM default time zone.
		DateFormat constructionFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", constructionLocale);
		DateFormat recommendedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", constructionLocale);
		try
		{
			Date constructionDate = constructionFormat.parse(dateString);
			return recommendedFormat.format(constructionDate);
		}
		catch (ParseException ex)
		{
			// Any text that does not match the input layout is returned unchanged rather than
			// failing the JMX read.
			return dateString;
		}
	}

}
