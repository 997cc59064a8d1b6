/*
 * Loads loader settings from a properties file into typed fields. readConfigProperties reads the
 * whole file first, then calls one setter per key and finally logs every value at debug level. The
 * getters only return what those setters left behind. Integer settings keep their field default
 * when the key is blank or missing, or when the value is not a number; in that last case the parse
 * error is logged. String settings are copied straight from the properties, so a missing key sets
 * them to null even where the field has a non-empty default.
 */
package com.talletia.hadooploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

public class Config {
    private static final Log	LOG						= LogFactory.getLog(Config.class);

    private static final int	MAX_HANDLE_NUM			= 1000;
    /**
     * Resolved against the process working directory. It is a non-final static, so it can be
     * pointed elsewhere before readConfigProperties runs.
     */
    static String				PRODUCTION_CONFIG		= "./conf/Config.properties";

    /**
     * Filled by readConfigProperties. The same instance is reused, so a second call loads on top
     * of the keys from the first call instead of replacing them.
     */
    private Properties			prop					= new Properties();

    /**
     * Falls back to the processor count the JVM reports when HandleNum is absent or unparsable.
     */
    int handleNum 		= Runtime.getRuntime().availableProcessors();
    int scanInterval 	= 0;
    private int checkOkFileEnable 	= 0;
    int compressedByLzoEnable 		= 0;
    private int regionType 			= 0;
    private String serviceName		= "HadoopLoader";
	private String managerAgentIp	= "localhost";
	private int managerAgentPort	= 8988;
	private int countLineByNEnable	= 0;
	private int heartBeatEnable	 	= 1;
	private int heartBeatPort	 	= 8765;
	private String mountZipDir = "";
	private String recordDir = "";
	private String hadooploaderSasl = "";
    private String principal = "";
    private String keytabParth = "";
    private String keytabName = "";
    private String userName = "";
    private String defaultNameservice = "";

    /**
     * Returns false when the file is missing or cannot be read. In that case no setter runs and
     * every field keeps its default. The stream is closed in finally in both outcomes, and
     * IOUtils.cleanup only logs any close error.
     */
    boolean readConfigProperties() {

        FileInputStream fileStream = null;
        try {
            File f = new File(PRODUCTION_CONFIG);
            fileStream = new FileInputStream(f);

            prop.load(fileStream);
        } catch (FileNotFoundException e) {
            LOG.error(e.getMessage(), e);
            return false;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return false;
        } finally {
            IOUtils.cleanup(LOG, fileStream);
        }

        // The setters run after load, so each one sees the full property set. Each reads a single
        // key, so their relative order does not change the result.
        setHandleNum();
        setScanInterval();
        setCheckOkFileEnable();
        setCompressedByLzoEnable();
        setRegionType();
        setServiceName();
        setManagerAgentIp();
        setManagerAgentPort();
		setMountZipDir();
		setCountLineByNEnable();
		setHeartBeatEnable();
		setHeartBeatPort();
		setRecordDir();
		setHadooploaderSasl();
		setPrincipal();
		setKeytabParth();
		setKeytabName();
        setUserName();
        setDefaultNameservice();

        log();

        return true;
    }

    public String getDefaultNameservice() {
        return defaultNameservice;
    }

    /**
     * Public, unlike the other setters, so it can be re-run to read hdfs.nameservice again from
     * the properties already loaded.
     */
    public void setDefaultNameservice() {
        this.defaultNameservice = prop.getProperty("hdfs.nameservice");
    }

    public String getUserName() {
        return userName;
    }

    private void setUserName() {
        this.userName = prop.getProperty("hadooploader.user.name");
    }

    private void setHandleNum() {
        String handleNumVal = prop.getProperty("HandleNum");
        if (StringUtils.isNotBlank(handleNumVal)) {
            try {
                // Caps the parsed value with MAX_HANDLE_NUM, so "5000" yields 1000 while "8" stays
                // 8.
                handleNum = Math.min(Integer.parseInt(handleNumVal), MAX_HANDLE_NUM);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public int getHandleNum() {
        return handleNum;
    }

    private void setScanInterval() {
        String scanIntervalVal = prop.getProperty("ScanInterval");
        if (StringUtils.isNotBlank(scanIntervalVal)) {
            try {
                scanInterval = Integer.parseInt(scanIntervalVal);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public int getScanInterval() {
        return scanInterval;
    }

    private void setCheckOkFileEnable() {
        String checkOkFileEnableVal = prop.getProperty("CheckOkFileEnable");
        if (StringUtils.isNotBlank(checkOkFileEnableVal)) {
            try {
                checkOkFileEnable = Integer.parseInt(checkOkFileEnableVal);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public int getCheckOkFileEnable() {
        return checkOkFileEnable;
    }

    private void setCompressedByLzoEnable() {
        String compressedByLzoEnableVal = prop.getProperty("CompressedByLzoEnable");
        if (StringUtils.isNotBlank(compressedByLzoEnableVal)) {
            try {
                compressedByLzoEnable = Integer.parseInt(compressedByLzoEnableVal);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public int getCompressedByLzoEnable() {
        return compressedByLzoEnable;
    }
    
    private void setRegionType() {
        String regionTypeVal = prop.getProperty("RegionType");
        if (StringUtils.isNotBlank(regionTypeVal)) {
            try {
                regionType = Integer.parseInt(regionTypeVal);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    int getRegionType() {
        return regionType;
    }
    
    private void setServiceName() {
        // Overwrites the "HadoopLoader" default even when ServiceName is absent, because
        // getProperty then returns null.
        serviceName = prop.getProperty("ServiceName");
    }

    public String getServiceName() {
        return serviceName;
    }
    
    private void setManagerAgentIp() {
        managerAgentIp = prop.getProperty("ManagerAgentIp");
    }

    public String getManagerAgentIp() {
        return managerAgentIp;
    }
    
    private void setManagerAgentPort() {
        // Only a value that parses as an integer replaces 8988. Anything else is logged and
        // ignored.
        String managerAgentPortVal = prop.getProperty("ManagerAgentPort");
        if (StringUtils.isNotBlank(managerAgentPortVal)) {
            try {
            	managerAgentPort = Integer.parseInt(managerAgentPortVal);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public int getManagerAgentPort() {
        return managerAgentPort;
    }

    private void setCountLineByNEnable() {
        String countLineByNEnableVal = prop.getProperty("CountLineByNEnable");
        if (StringUtils.isNotBlank(countLineByNEnableVal)) {
            try {
            	countLineByNEnable = Integer.parseInt(countLineByNEnableVal);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public int getCountLineByNEnable() {
        return countLineByNEnable;
    }

	private void setMountZipDir() {
		mountZipDir = prop.getProperty("MountZipDir");
	}

	private void setRecordDir() {
		recordDir = prop.getProperty("RecordDir");
	}

	String getRecordDir() {
		return recordDir;
	}

	String getMountZipDir() {
		return mountZipDir;
	}

	int getHeartBeatEnable() {
		return heartBeatEnable;
	}

	private void setHeartBeatEnable() {
		String heartBeatEnableVal = prop.getProperty("HeartBeatEnable");
		if (StringUtils.isNotBlank(heartBeatEnableVal)) {
			try {
				heartBeatEnable = Integer.parseInt(heartBeatEnableVal);
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private void setHeartBeatPort() {
		String heartBeatPortVal = prop.getProperty("HeartBeatPort");
		if (StringUtils.isNotBlank(heartBeatPortVal)) {
			try {
				heartBeatPort = Integer.parseInt(heartBeatPortVal);
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	public int getHeartBeatPort() {
		return heartBeatPort;
	}

	/**
	 * hadooploader.sasl is stored exactly as written, with no blank check or parsing.
	 */
	private void setHadooploaderSasl(){ hadooploaderSasl = prop.getProperty("hadooploader.sasl"); }

	String getHadooploaderSasl() { return hadooploaderSasl; }

	private void setPrincipal(){ principal = prop.getProperty("hadooploader.kerberos.principal"); }

	String getPrincipal() { return principal; }

	/**
	 * The key is spelled parth and must appear that way in the properties file.
	 */
	private void setKeytabParth(){ keytabParth = prop.getProperty("hadooploader.keytab.parth"); }

	String getKeytabParth() { return keytabParth; }

	private void setKeytabName(){ keytabName = prop.getProperty("hadooploader.keytab.name"); }

	String getKeytabName() { return keytabName; }

    /**
     * Called only at the end of a successful readConfigProperties, so it prints the values the
     * setters produced, including null for absent string keys.
     */
    private void log() {
        LOG.debug("*********************************************************************************************************************");
        LOG.debug("Read Config.properties");
        LOG.debug("handle num: " + handleNum);
        LOG.debug("scan interval: " + scanInterval);
        LOG.debug("check ok file enable: " + checkOkFileEnable);
        LOG.debug("compressed by lzo enable: " + compressedByLzoEnable);
        LOG.debug("region type: " + regionType);
        LOG.debug("service name: " + serviceName);
        LOG.debug("manager agent ip: " + managerAgentIp);
        LOG.debug("manager agent port: " + managerAgentPort);
		LOG.debug("mount zip dir: " + mountZipDir);
		LOG.debug("count lines by \\n enable: " + countLineByNEnable);
		LOG.debug("heartbeat enable: " + heartBeatEnable);
		LOG.debug("heartbeat port: " + heartBeatPort);
		LOG.debug("RecordDir: " + recordDir);
		LOG.debug("hadooploaderSasl: " + hadooploaderSasl);
		LOG.debug("principal: " + principal);
		LOG.debug("keytabParth: " + keytabParth);
		LOG.debug("keytabName: " + keytabName);
        LOG.debug("userName: " + userName);
        LOG.debug("defaultNameservice: " + defaultNameservice);
        LOG.debug("*********************************************************************************************************************");
    }
}
