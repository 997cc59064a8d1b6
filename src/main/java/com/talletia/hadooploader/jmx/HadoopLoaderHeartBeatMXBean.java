package com.talletia.hadooploader.jmx;

/**
 * HadoopLoader Heart Beat
 * 
 */
public interface HadoopLoaderHeartBeatMXBean
{
	/** 服务名称 */
	String getservice();

	/** 服务角色 */
	String getrole();

	/** 进程信息 */
	HadoopLoaderHeartBeat.ProcessInfo[] getprocess();

	/** 版本 */
	String getversion();

	/** 编译信息 */
	String getcompileinfo();

	/** 服务状态 */
	String getservicestatus();

}
