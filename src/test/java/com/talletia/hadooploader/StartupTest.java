/*
 * Checks two startup paths through the settings code. HadoopLoader.main, pointed at a config file
 * that does not exist, must log both the read failure and the initialize failure and then return.
 * Config.readConfigProperties, given bad values, must keep the numeric defaults, cap HandleNum and
 * set string keys that are absent to null.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startWithoutConfigLogsAndEnds() {
        // PRODUCTION_CONFIG is a static field, so each test sets it before reading; this file
        // under the temporary root is never created.
        Config.PRODUCTION_CONFIG = new File(tmp.getRoot(), "missing.properties").getPath();
        // Capture starts before main so its messages are recorded.
        List<String> log = TestSupport.captureLog();

        HadoopLoader.main(new String[0]);

        assertTrue(log.contains("Read Config.properties failed!"));
        assertTrue(log.contains("HadoopLoader initialize failed!"));
    }

    @Test
    public void numbersKeepDefaultsAndHandleNumIsCapped() throws Exception {
        Config.PRODUCTION_CONFIG = TestSupport.write(tmp.newFile("Config.properties"),
                "HandleNum=5000\nScanInterval=abc\nHeartBeatPort= \nhadooploader.sasl=true\n").getPath();
        Config config = new Config();

        assertTrue(config.readConfigProperties());

        // 5000 is above the cap, so the value read comes back as 1000.
        assertEquals(1000, config.getHandleNum());
        // "abc" does not parse as a number, and the expected value is 0.
        assertEquals(0, config.getScanInterval());
        // A blank value leaves the port at 8765.
        assertEquals(8765, config.getHeartBeatPort());
        assertEquals("true", config.getHadooploaderSasl());
        // A string key that is absent replaces its default with null.
        assertNull(config.getServiceName());
        assertNull(config.getManagerAgentIp());
    }
}
