/*
 * Registers one HadoopLoaderHeartBeat MBean on the platform MBean server under a fixed ObjectName
 * and later unregisters it. initHadoopLoaderHeartBeatJmx must run first, because it sets the
 * server and name fields that unRegisterHadoopLoaderHeartBeatMBS uses. The init flag is the state
 * the two share: it becomes true only after this instance's own registration succeeds, and
 * unregistering does nothing unless it is true.
 */
package com.talletia.hadooploader.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HadoopLoaderHeartBeatJmxMain
{

	private static final Log LOG = LogFactory.getLog(HadoopLoaderHeartBeatJmxMain.class);

	private static final String HADOOPLOADER_HEART_BEAT_OBJECT_NAME = "Hadoop:service=HeartBeatService,name=Heartbeat";

	private MBeanServer hlMbs;

	private ObjectName hlHeartBeatObjectName;

	/**
	 * Records whether this instance performed the registration, so that unregistering never
	 * removes a bean that was registered elsewhere.
	 */
	private boolean hlHeartBeatInitFlag;

	public HadoopLoaderHeartBeatJmxMain()
	{
		LOG.debug("Init HadoopLoader HeartBeat constructor,set InitFlag:false.");
		hlHeartBeatInitFlag = false;
	}

	public void initHadoopLoaderHeartBeatJmx()
	{
		LOG.debug("begin init HadoopLoader Jmx!");

		// 获取MBean操作服务[JMX]
		hlMbs = ManagementFactory.getPlatformMBeanServer();
		HadoopLoaderHeartBeat hadoopLoaderHeartBeat = new HadoopLoaderHeartBeat();
		try
		{
			hlHeartBeatObjectName = new ObjectName(HADOOPLOADER_HEART_BEAT_OBJECT_NAME);
			/*
			 * 为了避免多次注册MBServer 抛出异常，检查是否已经注册
			 */
			if (hlMbs.isRegistered(hlHeartBeatObjectName))
			{
				LOG.debug("HadoopLoader Jmx server has been registered! ");
				return;
			}

			/* 注册HeartBeat服务 */
			hlMbs.registerMBean(hadoopLoaderHeartBeat, hlHeartBeatObjectName);
			// This is set only after registerMBean returns normally; every failure path below
			// leaves the flag false.
			setHadoopLoaderHeartBeatInitFlag();
			LOG.debug("Registered HadoopLoader heart mbean server with object name:" + HADOOPLOADER_HEART_BEAT_OBJECT_NAME);
		}
		catch (MalformedObjectNameException e)
		{

			// Registration failures are logged and not rethrown, so the caller cannot tell from
			// the return whether the bean is live.
			LOG.error(e.getMessage(), e);
		}
		catch (InstanceAlreadyExistsException e)
		{

			LOG.error(e.getMessage(), e);
		}
		catch (MBeanRegistrationException e)
		{

			LOG.error(e.getMessage(), e);
		}
		catch (NotCompliantMBeanException e)
		{

			LOG.error(e.getMessage(), e);
		}

	}

	private void setHadoopLoaderHeartBeatInitFlag()
	{
		hlHeartBeatInitFlag = true;
	}

	public void unRegisterHadoopLoaderHeartBeatMBS()
	{
		// When the flag is false (init never ran, failed, or found an existing bean), the fields
		// may be null, so this guard also keeps the call from touching them.
		if (hlHeartBeatInitFlag)
		{
			try
			{
				hlMbs.unregisterMBean(hlHeartBeatObjectName);
				LOG.debug("Unregister HadoopLoader HeartBeat Mbean server." + HADOOPLOADER_HEART_BEAT_OBJECT_NAME);
			}
			catch (MBeanRegistrationException e)
			{
				// Unregister failures are only logged, and the flag stays true after a successful
				// unregister.
				LOG.warn(e.getMessage(), e);
			}
			catch (InstanceNotFoundException e)
			{
				LOG.warn(e.getMessage(), e);
			}

		}
	}

}
