/*
 * Runs an embedded Jetty server on the configured heartbeat port. It serves JMX beans as JSON and
 * a log-level servlet. start runs run on a new thread, where the server starts and then blocks
 * until it stops. A startup failure is logged and ends that thread.
 */
package com.talletia.hadooploader.webapp;

import com.talletia.hadooploader.HadoopLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.HttpServer2;
import org.apache.hadoop.jmx.JMXJsonServlet;
import org.apache.hadoop.log.LogLevel;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebServer implements Runnable {
    private static final Log LOG = LogFactory.getLog(WebServer.class);

    @Override
    public void run() {
        int heartBeatPort = HadoopLoader.CONFIG_PROPERTIES.getHeartBeatPort();

        Server server = new Server(heartBeatPort);

        ServletContextHandler jmxContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The servlet is also mapped to /jmx, so its full path is /jmx/jmx, the context path plus
        // the mapping.
        jmxContext.setContextPath("/jmx");
        jmxContext.setResourceBase(".");
        jmxContext.setClassLoader(Thread.currentThread().getContextClassLoader());
        // The Hadoop servlets read a Configuration from this context attribute, so each context is
        // given one.
        jmxContext.setAttribute(HttpServer2.CONF_CONTEXT_ATTRIBUTE, new Configuration());
        jmxContext.addServlet(new ServletHolder(new JMXJsonServlet()), "/jmx");

        ServletContextHandler logLevelContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // With the root context path, the log-level servlet answers at /logLevel, and the
        // collection sends /jmx paths to the JMX context.
        logLevelContext.setContextPath("/");
        logLevelContext.setResourceBase(".");
        logLevelContext.setClassLoader(Thread.currentThread().getContextClassLoader());
        logLevelContext.setAttribute(HttpServer2.CONF_CONTEXT_ATTRIBUTE, new Configuration());
        logLevelContext.addServlet(new ServletHolder(new LogLevel.Servlet()), "/logLevel");

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.setHandlers(new Handler[] { jmxContext, logLevelContext });
        server.setHandler(contexts);

        try {
            server.start();
            // join blocks until the server stops, so run does not return while the server is
            // serving.
            server.join();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Running run on its own thread lets start return at once while the server blocks in join.
     */
    public void start() {
        Thread webThread = new Thread(this);
        webThread.start();
    }
}
