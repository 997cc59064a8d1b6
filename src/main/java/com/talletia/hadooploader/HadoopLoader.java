/*
 * Entry point: reads Config.properties into the shared CONFIG_PROPERTIES, logs into Kerberos when
 * enabled, optionally starts the heartbeat JMX bean and web server, then starts downloading and
 * uploading. Download configuration scanning and downloading run on two named threads and upload
 * configuration scanning on a third, while UploadProcess.upload runs on the main thread. A failed
 * config read or Kerberos login stops startup before any thread is created.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.jmx.HadoopLoaderHeartBeatJmxMain;
import com.talletia.hadooploader.kerberos.KerberosUtil;
import com.talletia.hadooploader.webapp.WebServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HadoopLoader {
    private static final Log LOG = LogFactory.getLog(HadoopLoader.class);

    public static final Config CONFIG_PROPERTIES = new Config();

    public static void main(final String[] args) {
        LOG.info("**************************** HadoopLoader start ****************************");
        HadoopLoader hadoopLoader = new HadoopLoader();

        if (!hadoopLoader.init()) {
            LOG.error("HadoopLoader initialize failed!");
            return;
        }

        if (!hadoopLoader.ifDoKerberos()) {
            LOG.error("Login Kerberos failed!");
            return;
        }

        hadoopLoader.startHeartBeatService();

        hadoopLoader.download();

        hadoopLoader.upload();
    }

    private void startHeartBeatService() {
        // Any non-zero value enables both the JMX heartbeat and the web server.
        if (CONFIG_PROPERTIES.getHeartBeatEnable() != 0) {
            HadoopLoaderHeartBeatJmxMain heartBeatJmxMain = new HadoopLoaderHeartBeatJmxMain();
            heartBeatJmxMain.initHadoopLoaderHeartBeatJmx();

            WebServer webServer = new WebServer();
            webServer.start();
        }
    }

    private boolean init() {
        if (!CONFIG_PROPERTIES.readConfigProperties()) {
            LOG.error("Read Config.properties failed!");
            return false;
        }

        return true;
    }

    private void download() {
        new Thread(new DownloadConfigScan(), "Thread-DownloadConfigScan").start();

        new Thread(new DownloadProcess(), "Thread-Download").start();
    }

    private void upload() {
        new Thread(new UploadConfigScan(), "Thread-UploadConfigScan").start();

        new UploadProcess().upload();
    }

    private boolean ifDoKerberos() {
        // Only the exact lowercase string "true" enables login. The keytab path is the configured
        // directory and file name joined with "/".
        if ("true".equals(CONFIG_PROPERTIES.getHadooploaderSasl())) {
            String principal = CONFIG_PROPERTIES.getPrincipal();
            String keytabFile = CONFIG_PROPERTIES.getKeytabParth() + "/" + CONFIG_PROPERTIES.getKeytabName();
            if (!KerberosUtil.kerberosLogin(principal, keytabFile)) {
                LOG.error("Do kerberosLogin failed");
                return false;
            }
        }

        return true;
    }

}
