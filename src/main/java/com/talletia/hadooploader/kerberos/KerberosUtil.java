/*
 * Logs the process into Kerberos from a keytab through Hadoop's UserGroupInformation, at most once
 * per JVM. The arguments are checked in order: a non-empty keytab path, an existing file, then a
 * non-empty principal. Only after those checks does it take the class lock for the login. A static
 * Boolean marks a finished login, so later calls return true without logging in again.
 */
package com.talletia.hadooploader.kerberos;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * 
 * Kerberos登录类
 * 
 */
public class KerberosUtil
{
	/**
	 * hadoop中keytab的配置键
	 */
	private static final String KERBEROS_KEYTAB = "hadooploader.keytab.parth";

	/**
	 * hadoop中启用Kerberos的配置键
	 */
	private static final String KERBEROS_ENABLED = "hadooploader.sasl";

	/**
	 * hadoop principal的配置键
	 */
	private static final String KERBEROS_PRINCIPAL = "hadooploader.kerberos.principal";

	/**
	 * Kerberos是否已登录标识符
	 */
	private static Boolean kerberosEnable;

	private static final Log LOG = LogFactory.getLog(KerberosUtil.class);

	/**
	 * 
	 * Kerberos登录
	 * 
	 * @param principal 登录用的principal
	 * @param keytabFile keytab文件路径
	 */
	public static boolean kerberosLogin(String principal, String keytabFile)
	{
		// A null path or principal throws a NullPointerException here, since length() is called
		// before any null check.
		if (keytabFile.length() == 0)
		{
			LOG.error(KERBEROS_KEYTAB + " required because " + KERBEROS_ENABLED + " set to true");
			return false;
		}

		File realKeytabFile = new File(keytabFile);
		if (!realKeytabFile.exists())
		{
			LOG.error("keytabFile is not exists");
			return false;
		}

		if (principal.length() == 0)
		{
			LOG.error(KERBEROS_PRINCIPAL + " required because " + KERBEROS_ENABLED + " set to true");
			return false;
		}

		// The class lock keeps two threads from logging in at once; the arguments are still
		// checked before it on every call, even after a login has succeeded.
		synchronized (KerberosUtil.class)
		{
			if (kerberosEnable == null)
			{
	            Configuration conf = new Configuration();
                // Authentication is set to kerberos and installed into UserGroupInformation before
                // the keytab login, so the login uses that mode.
                conf.set("hadoop.security.authentication", "kerberos");

                UserGroupInformation.setConfiguration(conf);
                //从KeyTab登入
	            LOG.debug("Get ticket with keytabFile{" + keytabFile + "}" + "principal{" + principal + "}");
	            try
	            {
	                UserGroupInformation.loginUserFromKeytab(principal, keytabFile);
	            }
	            catch (IOException e)
	            {
	                LOG.error(e.getMessage(),e);
		                return false;
	            }
				// 仅在登录成功后标记，失败时下次调用会重新登录
				kerberosEnable = true;
	            LOG.debug("Login successfully！");
		        return true;
	        }
		}
		// Reached when an earlier call already logged in; the current principal and keytab are
		// ignored.
		return true;
	}
}
