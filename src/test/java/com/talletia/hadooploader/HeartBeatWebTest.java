/*
 * Starts the heartbeat MBean and the web server once, on a port found free at setup, and checks
 * both. The MBean's attributes are read straight from the platform MBean server. The web server's
 * JMX query and log-level pages are checked over HTTP. The config sets the service name that both
 * report.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import com.talletia.hadooploader.jmx.HadoopLoaderHeartBeatJmxMain;
import com.talletia.hadooploader.webapp.WebServer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeartBeatWebTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so the web server
        // can take that port as HeartBeatPort.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        TestSupport.readConfig(tmp.getRoot(), "ServiceName=LoaderUnderTest", "HeartBeatPort=" + port);
        new HadoopLoaderHeartBeatJmxMain().initHadoopLoaderHeartBeatJmx();
        new WebServer().start();
    }

    @Test
    public void heartbeatMBeanIsRegistered() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("Hadoop:service=HeartBeatService,name=Heartbeat");

        assertEquals("7.4.1", server.getAttribute(name, "version"));
        // compileinfo is checked only against a timestamp pattern, not an exact value.
        assertTrue(((String) server.getAttribute(name, "compileinfo")).matches("2017-0[78]-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("LoaderUnderTest", server.getAttribute(name, "service"));
        assertEquals("HadoopLoader", server.getAttribute(name, "role"));
        assertEquals("1", server.getAttribute(name, "servicestatus"));
        CompositeData process = ((CompositeData[]) server.getAttribute(name, "process"))[0];
        // The runtime name starts with the process id before the @, and the process entry must
        // report that id as PID.
        assertEquals(ManagementFactory.getRuntimeMXBean().getName().split("@")[0], process.get("PID"));
    }

    /**
     * Retries the GET every 100 ms while the connection is refused, for up to 30 seconds, since
     * the server may not be listening yet. Any status other than 200 fails at once.
     */
    private static String get(String path) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path)
                        .openConnection();
                assertEquals(200, connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    return IOUtils.toString(in, StandardCharsets.UTF_8);
                }
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void webServerAnswersJmxQueriesAndSetsLogLevels() throws Exception {
        String heartbeat = get("/jmx/jmx?qry=Hadoop:service=HeartBeatService,name=Heartbeat");
        assertTrue(heartbeat.contains("\"version\" : \"7.4.1\""));
        assertTrue(heartbeat.contains("\"service\" : \"LoaderUnderTest\""));
        // A query that matches no bean still answers, with an empty beans array once whitespace is
        // removed.
        assertTrue(get("/jmx/jmx?qry=Hadoop:service=NoSuchService,*").replaceAll("\\s", "").contains("\"beans\":[]"));

        get("/logLevel?log=com.talletia.hadooploader.LoadThread&level=DEBUG");
        // The page sets the level on the log4j logger itself, and asking without a level then
        // reports the effective level.
        assertEquals(Level.DEBUG, Logger.getLogger("com.talletia.hadooploader.LoadThread").getLevel());
        assertTrue(get("/logLevel?log=com.talletia.hadooploader.LoadThread").contains("Effective Level: <b>DEBUG</b>"));
    }
}
