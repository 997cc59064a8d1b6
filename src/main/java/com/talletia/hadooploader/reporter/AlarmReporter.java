/*
 * Builds an alarm from a code and message, the local host name, the configured service name and
 * fixed process, role and user values. It then posts the alarm through a REST client to the
 * manager agent address read from the loader configuration. Any exception is logged, not thrown.
 */
package com.talletia.hadooploader.reporter;

import com.talletia.anyservice.zdh.omm.rest.client.Alarm;
import com.talletia.anyservice.zdh.omm.rest.client.RestClient;
import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.LoaderUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmReporter {
    private static final Log LOG = LogFactory.getLog(AlarmReporter.class);

    /**
     * The private constructor means the class is used only through its static method.
     */
    private AlarmReporter() {

    }

    public static void sendAlarm(String code, String msg) {
        String managerAgentIp = HadoopLoader.CONFIG_PROPERTIES.getManagerAgentIp();
        int managerAgentPort = HadoopLoader.CONFIG_PROPERTIES.getManagerAgentPort();
        LOG.debug("Start to send alarm { " + msg + " } to " + managerAgentIp+" : "+managerAgentPort);
        try {
            Alarm alarm = new Alarm();
            alarm.setCode(code);
            alarm.setContent(msg);
            alarm.setHostName(LoaderUtil.getHostName());
            alarm.setProcess("HadoopLoader");
            alarm.setRole("HadoopLoader");
            alarm.setService(HadoopLoader.CONFIG_PROPERTIES.getServiceName());
            alarm.setStatus("0");
            alarm.setUser("loader");

            // A new client is built on every call from the address read at the top of the method.
            RestClient restClient = new RestClient(managerAgentIp, managerAgentPort);
            restClient.send(alarm);

        } catch (Exception e) {
            // Catching every exception keeps a failed alarm send from reaching the caller.
            LOG.error(e.getMessage(), e);
        }
        LOG.debug("Finish sending alarm { " + msg + " } to " + managerAgentIp+" : "+managerAgentPort);
    }
}
