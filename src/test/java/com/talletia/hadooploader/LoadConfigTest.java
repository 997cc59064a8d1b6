/*
 * Reads upload and download config XML into the static LoadConfig and DownLoadConfig state and
 * checks what is kept. One test runs UploadConfigScan as a daemon to see rules read, and read
 * again, when a file changes or disappears. The other tests call the readers directly on files
 * that mix valid and invalid entries, or check the change tests of bulkload rules and config
 * files. All tests share the loader config from setup, and each points the static config directory
 * at its own folder.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadConfigTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void readConfig() throws Exception {
        // Defaults the rules fall back on: scan interval 1, 3 handlers per pool, and ns1 as the
        // HDFS nameservice.
        TestSupport.readConfig(tmp.getRoot(), "ScanInterval=1", "HandleNum=3", "hdfs.nameservice=ns1");
    }

    /**
     * A minimal hdfs rule: path is an index into loadPath, and the dest and temp paths are /data
     * and /tmp plus the name, by day.
     */
    private static String rule(String name, String path, String extra) {
        return "<rule><name>" + name + "</name><path>" + path + "</path><file>.*</file><type>hdfs</type>" + extra
                + "<dest><path>/data/" + name + "</path><pathTmp>/tmp/" + name + "</pathTmp><region>day</region></dest></rule>";
    }

    private static String bulkload(String table, String rowKey) {
        return "<bulkload><enable>Y</enable><tablename>" + table + "</tablename><ruletag>a</ruletag><columns>f:c</columns>"
                + "<rowkey>" + rowKey + "</rowkey><columnsexpression>$1</columnsexpression><timeunit>M</timeunit>"
                + "<maxinterval>5</maxinterval><filesize>1</filesize><sizeunit>G</sizeunit></bulkload>";
    }

    private static List<String> ruleNames() {
        List<String> names = new ArrayList<>();
        for (Rule rule : LoadConfig.ruleList) {
            names.add(rule.getName());
        }
        return names;
    }

    @Test
    public void uploadRulesAreReadAndRereadOnChange() throws Exception {
        File dir = tmp.newFolder("scan");
        LoadConfig.loadConfigDir = dir.getPath();
        String paths = "<loadPath><path><index>1</index><name>in</name></path></loadPath>";
        File file = TestSupport.write(new File(dir, "loadConfig.a.xml"),
                "<config>" + paths + "<loadRule>" + rule("first", "1", "") + "</loadRule></config>");
        // other.xml does not match the config file pattern and must add no rules.
        TestSupport.write(new File(dir, "other.xml"), "<config/>");
        TestSupport.startDaemon(new UploadConfigScan());

        assertTrue(TestSupport.waitFor(UploadConfigScan::getConfigChangeFlag));
        assertEquals(Arrays.asList("first"), ruleNames());

        // The flag is cleared by hand after each change, so the next wait sees only the next
        // scan's change.
        UploadConfigScan.setConfigChangeFlag(false);
        TestSupport.write(file, "<config>" + paths + "<loadRule>" + rule("first", "1", "") + rule("second", "1", "")
                + "</loadRule></config>");
        // Moves the modification time 2 seconds ahead so the rewrite shows as a change even when
        // both writes fall within the same timestamp.
        file.setLastModified(file.lastModified() + 2000);
        assertTrue(TestSupport.waitFor(UploadConfigScan::getConfigChangeFlag));
        assertEquals(Arrays.asList("first", "second"), ruleNames());

        UploadConfigScan.setConfigChangeFlag(false);
        // Deleting the only config file also counts as a change and empties the rule list.
        assertTrue(file.delete());
        assertTrue(TestSupport.waitFor(UploadConfigScan::getConfigChangeFlag));
        assertTrue(LoadConfig.ruleList.isEmpty());
    }

    @Test
    public void invalidRulesPathsAndPoolsAreLeftOut() throws Exception {
        File dir = tmp.newFolder("rules");
        LoadConfig.loadConfigDir = dir.getPath();
        // Only pool 1 is kept: pool 2 has priority 11 and pool 3 has handlenumber four. Only path
        // 1 is kept; path 2 sets a backup flag with no backup path and path x has a non-numeric
        // index. Rules naming a dropped pool or path are left out, as are those with a bad or
        // negative interval, an empty row key, a bulkload flag already taken, type ftp, or the
        // ok-file check.
        File file = TestSupport.write(new File(dir, "loadConfig.rules.xml"), "<config><poolList>"
                + "<pool><index>1</index><priority>7</priority></pool>"
                + "<pool><index>2</index><handlenumber>2</handlenumber><priority>11</priority></pool>"
                + "<pool><index>3</index><handlenumber>four</handlenumber></pool></poolList>"
                + "<loadPath><path><index>1</index><name>in</name></path>"
                + "<path><index>2</index><name>in2</name><backup><flag>Y</flag></backup></path>"
                + "<path><index>x</index><name>in3</name></path></loadPath><loadRule>"
                + rule("valid", "1", "<poolindex>1</poolindex>")
                + rule("invalidPool", "1", "<poolindex>2</poolindex>")
                + rule("invalidPath", "2", "")
                + rule("okWithoutDest", "1", "<checkokfileflag>Y</checkokfileflag>")
                + rule("badInterval", "1", "<scaninterval>30s</scaninterval>")
                + rule("negativeInterval", "1", "<scaninterval>-1</scaninterval>")
                + rule("emptyRowKey", "1", bulkload("t0", ""))
                + rule("bulk", "1", "<nameservice>ns2</nameservice><extractflag>n</extractflag>" + bulkload("t1", "$1"))
                + rule("sameFlag", "1", bulkload("t1", "$2"))
                + "<rule><name>ftp</name><path>1</path><file>.*</file><type>ftp</type></rule>"
                + "</loadRule></config>");

        assertTrue(LoadConfig.readLoadConfig());

        assertEquals(Arrays.asList("valid", "bulk"), ruleNames());
        assertEquals(1, LoadConfig.pathMap.size());
        assertEquals(new File("in").getAbsolutePath(), LoadConfig.pathMap.get(LoadConfig.ruleList.get(0).getSrcPathKey()).getPath());
        // Pool keys are the config file's absolute path, an underscore and the pool index.
        PoolRule pool = LoadConfig.rulePoolMap.get(file.getAbsolutePath() + "_1");
        assertEquals(1, LoadConfig.rulePoolMap.size());
        // Pool 1 gives no handlenumber, so it takes HandleNum=3 from the loader config.
        assertEquals(3, pool.getHandleNumber());
        assertEquals(7, pool.getPriority());

        Rule valid = LoadConfig.ruleList.get(0);
        assertEquals(1, valid.getScanInterval());
        assertTrue(valid.isExtractEnable());
        assertFalse(valid.getCheckOkFileEnable());
        assertEquals("hdfs://ns1/data/valid", valid.getDestPath());
        assertEquals("hdfs://ns1/tmp/valid", valid.getDestPathTmp());

        Rule bulk = LoadConfig.ruleList.get(1);
        assertFalse(bulk.isExtractEnable());
        // A rule's nameservice replaces the default, and extractflag n turns extraction off.
        assertEquals("hdfs://ns2/data/bulk", bulk.getDestPath());
        // The bulkload flag joins table and rule tag with an underscore, t1_a, and maps back to
        // its rule; sameFlag would have reused it.
        assertEquals("t1_a", bulk.getBulkLoadRuleFlag());
        assertEquals(bulk, LoadConfig.newBulkloadRuleMap.get("t1_a"));
        assertEquals(1024 * 1024 * 1024, bulk.getBulkLoadRule().getSizeUnit());
        assertEquals("\\<\\\\\\$1\\>", bulk.getBulkLoadRule().getRowKey());
    }

    @Test
    public void bulkloadIntervalInAnotherTimeUnitIsATimeChange() {
        BulkloadRule minutes = new BulkloadRule("t", "a", "f:c", "$1", "$1", "M", 5, 1, "G");
        BulkloadRule hours = new BulkloadRule("t", "a", "f:c", "$1", "$1", "H", 5, 1, "G");
        assertTrue(minutes.checkValue() && hours.checkValue());

        // The same values in a different time unit count as a time change but not as a config
        // change.
        assertFalse(hours.isConfigChange(minutes));
        assertTrue(hours.isTimeChange(minutes));
    }

    @Test
    public void downloadRulesAreValidatedWithDefaults() throws Exception {
        File dir = tmp.newFolder("download");
        DownLoadConfig.downLoadConfigDir = dir.getPath();
        // Of five download rules, only req and pooled are kept. The lower-case y counts as
        // destInReqFlag, a missing scanInterval becomes 1, and poolIndex is trimmed so it matches
        // pool 1. Rules with a non-numeric or negative scanInterval, or naming the undefined pool
        // 9, are dropped.
        TestSupport.write(new File(dir, "downloadConfig.a.xml"), "<config>"
                + "<poolList><pool><index>1</index><handlenumber>2</handlenumber></pool></poolList>"
                + "<downloadRule><reqFilePath>req</reqFilePath><destInReqFlag>y</destInReqFlag></downloadRule>"
                + "<downloadRule><reqFilePath>pooled</reqFilePath><poolIndex> 1 </poolIndex><scanInterval>4</scanInterval></downloadRule>"
                + "<downloadRule><reqFilePath>badInterval</reqFilePath><scanInterval>x</scanInterval></downloadRule>"
                + "<downloadRule><reqFilePath>negative</reqFilePath><scanInterval>-2</scanInterval></downloadRule>"
                + "<downloadRule><reqFilePath>badPool</reqFilePath><poolIndex>9</poolIndex></downloadRule></config>");

        DownLoadConfig.readDownLoadConfig();

        assertEquals(2, DownLoadConfig.ruleList.size());
        DownLoadRule plain = DownLoadConfig.ruleList.get(0);
        assertEquals("req", plain.getReqFilePath());
        assertTrue(plain.getDestInReqEnable());
        assertEquals(1, plain.getScanInterval());
        DownLoadRule pooled = DownLoadConfig.ruleList.get(1);
        assertEquals(4, pooled.getScanInterval());
        assertTrue(DownLoadConfig.rulePoolMap.containsKey(pooled.getPoolIndexKey()));
    }

    @Test
    public void unchangedOrUnmatchedFilesAreNoChange() throws Exception {
        File dir = tmp.newFolder("unchanged");
        TestSupport.write(new File(dir, "loadConfig.a.xml"), "<config/>");
        Map<String, Long> prev = new HashMap<>();
        Map<String, Long> current = new HashMap<>();
        // A new matching file is a change. The same file unchanged is not, nor is an added file
        // that misses the pattern, since both maps carry the state between calls.
        assertTrue(LoaderUtil.confModifiedProcess(dir.getPath(), LoadConfig.loadConfigPattern, prev, current));

        assertFalse(LoaderUtil.confModifiedProcess(dir.getPath(), LoadConfig.loadConfigPattern, prev, current));
        TestSupport.write(new File(dir, "loadConfig.xml.bak"), "<config/>");
        assertFalse(LoaderUtil.confModifiedProcess(dir.getPath(), LoadConfig.loadConfigPattern, prev, current));
    }
}
