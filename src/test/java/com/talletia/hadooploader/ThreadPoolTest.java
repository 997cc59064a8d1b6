/*
 * Checks how LoaderUtil.updateThreadPool keeps a map of executors in step with the pools of a load
 * config across rereads. Each reload writes the same config file with the given pool list, rereads
 * it through LoadConfig.readLoadConfig and passes LoadConfig.rulePoolMap to updateThreadPool
 * together with the same map, so the map carries over between steps. Keys are the config file's
 * absolute path plus an underscore and the pool index. The test expects that a changed thread
 * count resizes the same executor, that a changed priority replaces the executor and shuts down
 * the old one, and that a pool left out of the config leaves the map.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadPoolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File config;

    /** Rereads the load config with these pools and updates the pools the way UploadProcess does. */
    private void reload(Map<String, ExecutorService> pools, String poolXml) throws Exception {
        // Only the pool list varies between reloads; the single rule and load path stay fixed.
        TestSupport.write(config, "<config><poolList>" + poolXml + "</poolList><loadPath><path><index>1</index><name>in"
                + "</name></path></loadPath><loadRule><rule><name>r</name><path>1</path><file>.*</file><type>hdfs</type>"
                + "<poolindex>1</poolindex><dest><path>d</path><pathTmp>t</pathTmp></dest></rule></loadRule></config>");
        LoadConfig.readLoadConfig();
        LoaderUtil.updateThreadPool(pools, LoadConfig.rulePoolMap);
    }

    private static String pool(int index, int threads, int priority) {
        return "<pool><index>" + index + "</index><handlenumber>" + threads + "</handlenumber><priority>" + priority
                + "</priority></pool>";
    }

    @Test
    public void poolsAreBuiltResizedRebuiltAndShutDownOnReload() throws Exception {
        TestSupport.readConfig(tmp.getRoot(), "HandleNum=2");
        // The load config folder is the temporary root, where the config file below is written.
        LoadConfig.loadConfigDir = tmp.getRoot().getPath();
        config = new File(tmp.getRoot(), "loadConfig.pools.xml");
        String key1 = config.getAbsolutePath() + "_1";
        String key2 = config.getAbsolutePath() + "_2";
        Map<String, ExecutorService> pools = new HashMap<>();

        reload(pools, pool(1, 2, 7) + pool(2, 1, 3));
        // The task returns its own thread, which shows the name and priority of the pool's
        // workers.
        Thread worker = pools.get(key1).submit(Thread::currentThread).get();
        assertTrue(worker.getName().startsWith("pool-" + key1));
        assertEquals(7, worker.getPriority());
        ThreadPoolExecutor first = (ThreadPoolExecutor) pools.get(key1);
        ExecutorService second = pools.get(key2);

        // Pool 1 only grows from 2 to 4 threads, while pool 2 keeps 1 thread but changes priority
        // from 3 to 9.
        reload(pools, pool(1, 4, 7) + pool(2, 1, 9));
        assertSame(first, pools.get(key1));
        assertEquals(4, first.getCorePoolSize());
        assertEquals(4, first.getMaximumPoolSize());
        assertNotSame(second, pools.get(key2));
        assertTrue(second.isShutdown());
        assertEquals(9, pools.get(key2).submit(Thread::currentThread).get().getPriority());

        // Pool 2 is left out of the config and pool 1 shrinks to one thread.
        reload(pools, pool(1, 1, 7));
        assertEquals(1, first.getCorePoolSize());
        assertFalse(pools.containsKey(key2));
        assertEquals(1, pools.size());
    }
}
