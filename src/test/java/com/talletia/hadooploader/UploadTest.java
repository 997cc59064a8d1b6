/*
 * Runs the upload side end to end inside one JVM. Class setup starts a local HTTP server that
 * records every alarm body, reads the main settings so that alarms go to that server, writes one
 * load config with five load folders and one rule for each, and starts UploadConfigScan and
 * UploadProcess on daemon threads. Each test then drops files into a folder in one move and polls
 * with TestSupport.waitFor until the expected files appear or vanish under the temporary root. All
 * tests share the running loops, the alarm list and the static settings, so they use distinct file
 * names and folders. A few tests call private methods by reflection to force a step instead of
 * waiting for it.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hadoop.compression.lzo.LzopCodec;
import com.sun.net.httpserver.HttpServer;
import com.talletia.hadooploader.bulkLoad.BulkLoadThread;
import com.talletia.hadooploader.reporter.AlarmReporter;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the upload side as HadoopLoader.upload joins it (UploadConfigScan and UploadProcess) on one
 * load config with a rule for each kind of upload, and drops files into its folders.
 */
public class UploadTest {
    /**
     * A class rule, so the folder outlives each test while the background loops keep working in
     * it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final long FIXED_TIME = 1577966400000L; // 2020-01-02 12:00 UTC
    /**
     * Every request body the local agent receives, added from the HTTP server's threads.
     */
    private static final List<String> ALARMS = new CopyOnWriteArrayList<>();
    private static HttpServer agent;
    private static File root;
    private static File configFile;

    /**
     * The rule name doubles as its load path index; rule("1", ...) uploads to dest/hdfs/1 with
     * temporary files under dest/hdfs/tmp1, split by day.
     */
    private static String rule(String name, String file, String extra, String dest) {
        return "<rule><name>" + name + "</name><path>" + name + "</path><file>" + file + "</file><type>hdfs</type>"
                + "<scaninterval>0</scaninterval>" + extra + "<dest><path>" + dest + "/hdfs/" + name + "</path><pathTmp>"
                + dest + "/hdfs/tmp" + name + "</pathTmp><region>day</region></dest></rule>";
    }

    @BeforeClass
    public static void startUpload() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for ManagerAgentPort.
        agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agent.createContext("/", exchange -> {
            ALARMS.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        agent.start();
        root = tmp.getRoot();
        TestSupport.readConfig(root, "ScanInterval=1", "HandleNum=2", "ManagerAgentIp=127.0.0.1",
                "ManagerAgentPort=" + agent.getAddress().getPort(), "ServiceName=HadoopLoader",
                "RecordDir=" + root + "/record", "hadooploader.user.name=loader");
        // The bulkload folder is relative to the working directory; the list file that the
        // bulkload test reads is removed first so an earlier run's contents cannot affect it.
        new File("bulkload").mkdirs();
        new File("bulkload/upload_test.txt").delete();
        String r = root.getPath();
        // Rule 1 backs up and calls RecordingPostProcessor on pool 1, rule 2 takes archives and
        // moves failures to fail, rule 3 needs an ok xml for each data file, rule 4 compresses
        // with LZO, and rule 5 bulkloads to a file: destination so those steps run on local files.
        configFile = TestSupport.write(new File(root, "conf/loadConfig.upload.xml"), "<config><poolList><pool>"
                + "<index>1</index><handlenumber>2</handlenumber><priority>7</priority></pool></poolList><loadPath>"
                + "<path><index>1</index><name>" + r + "/in/plain</name><backup><flag>Y</flag><path>" + r + "/backup</path></backup></path>"
                + "<path><index>2</index><name>" + r + "/in/archive</name></path>"
                + "<path><index>3</index><name>" + r + "/in/ok</name></path>"
                + "<path><index>4</index><name>" + r + "/in/lzo</name></path>"
                + "<path><index>5</index><name>" + r + "/in/bulk</name></path></loadPath><loadRule>"
                + rule("1", ".*\\.txt", "<poolindex>1</poolindex><fileokclass>" + RecordingPostProcessor.class.getName()
                        + "</fileokclass>", r)
                + rule("2", ".*\\.(gz|tar|zip)", "<checkfailfiledest><path>" + r + "/fail</path><region>day</region>"
                        + "</checkfailfiledest>", r)
                + rule("3", ".*\\.xml", "<checkokfileflag>Y</checkokfileflag><okfiledest><path>" + r + "/okfiles</path>"
                        + "<region>day</region></okfiledest><checkfailfiledest><path>" + r + "/fail</path><region>day</region>"
                        + "</checkfailfiledest>", r)
                + rule("4", ".*", "<compressedbylzoflag>Y</compressedbylzoflag>", r)
                + rule("5", ".*", "<nameservice>" + r + "/ns</nameservice><bulkload><enable>Y</enable><tablename>upload"
                        + "</tablename><ruletag>test</ruletag><columns>f:c</columns><rowkey>$1</rowkey><columnsexpression>$1"
                        + "</columnsexpression><timeunit>S</timeunit><maxinterval>1</maxinterval><filesize>1</filesize>"
                        + "<sizeunit>K</sizeunit></bulkload>", "file:" + r)
                + "</loadRule></config>");
        // Set before the threads start, so the first scan finds this config.
        LoadConfig.loadConfigDir = configFile.getParent();
        TestSupport.startDaemon(new UploadConfigScan());
        TestSupport.startDaemon(() -> new UploadProcess().upload());
    }

    @AfterClass
    public static void stopAgent() {
        // Only the HTTP server is stopped; the upload threads end with the JVM.
        agent.stop(0);
    }

    /** Puts a file into a load folder in one rename, so no scan sees it half written. */
    private static File drop(String path, byte[] content, long modified) throws Exception {
        // Staged in the temporary root, outside every load folder, so the atomic move below stays
        // on one file system.
        File staged = File.createTempFile("staged", ".part", tmp.getRoot());
        Files.write(staged.toPath(), content);
        // Zero keeps the write time; tests that pass FIXED_TIME expect the day folder of that
        // time.
        if (modified > 0) {
            staged.setLastModified(modified);
        }
        File target = new File(root, "in/" + path);
        target.getParentFile().mkdirs();
        Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    private static String day(long time) {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    }

    @Test
    public void plainFileGoesToItsTimeFolderOnThePoolAndIsBackedUp() throws Exception {
        // The subfolder sub is kept below the day folder in both the upload and the backup path.
        File source = drop("plain/sub/a.txt", "hello".getBytes(), FIXED_TIME);
        // .dat does not match rule 1's pattern .*\.txt, so this file must stay where it is.
        File skipped = drop("plain/a.dat", "skip".getBytes(), FIXED_TIME);
        File uploaded = new File(root, "hdfs/1/" + day(FIXED_TIME) + "/sub/a.txt");

        // Waits for the backup copy, then checks the upload, the removed source and the cleared
        // temporary file.
        assertTrue(TestSupport.waitFor(() -> new File(root, "backup/sub/a.txt").exists()));
        assertEquals("hello", TestSupport.read(uploaded));
        assertFalse(source.exists());
        assertTrue(skipped.exists());
        assertFalse(new File(root, "hdfs/tmp1/" + day(FIXED_TIME) + "/sub/a.txt.tmp").exists());

        // The post processor receives the destination with a doubled slash between the day folder
        // and the relative path, so the lookup string keeps it.
        int index = RecordingPostProcessor.PATHS.indexOf(root + "/hdfs/1/" + day(FIXED_TIME) + "//sub/a.txt");
        assertTrue(index >= 0);
        Thread worker = RecordingPostProcessor.THREADS.get(index);
        // The name starts with pool- and the pool key, the config path plus _1, and priority 7
        // comes from pool 1 in the config.
        assertTrue(worker.getName().startsWith("pool-" + configFile.getAbsolutePath() + "_1"));
        assertEquals(7, worker.getPriority());
    }

    @Test
    public void uploadsAreRecordedWhenTheHourChanges() throws Exception {
        File source = drop("plain/recorded.txt", "record me".getBytes(), FIXED_TIME);
        assertTrue(TestSupport.waitFor(() -> new File(root, "backup/recorded.txt").exists()));

        LoadRecorder recorder = LoadRecorder.getInstance();
        Field lastHour = LoadRecorder.class.getDeclaredField("lastHour");
        lastHour.setAccessible(true);
        // Setting lastHour to the hour after the current one makes recordPersistence see an hour
        // change; at 23 it becomes (23 + 1) % 24 = 0.
        lastHour.setInt(recorder, (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24);
        Method persist = LoadRecorder.class.getDeclaredMethod("recordPersistence");
        persist.setAccessible(true);
        // Called directly by reflection, so the test need not wait for a real hour boundary.
        persist.invoke(recorder);

        File[] records = new File(root, "record").listFiles();
        assertEquals(1, records.length);
        // The name is Hadooploader_ followed by two ten-digit stamps, each ending in 00, joined by
        // a dash.
        assertTrue(records[0].getName().matches("Hadooploader_\\d{10}00-\\d{10}00\\.csv"));
        // A record line starts with the source path, the destination with its doubled slash and
        // the byte count, 9 for "record me".
        String expected = source.getPath() + "," + root + "/hdfs/1/" + day(FIXED_TIME) + "//recorded.txt,9,";
        assertTrue(TestSupport.read(records[0]).contains(expected));
    }

    @Test
    public void nestedArchivesAreExtractedUploadedAndRemoved() throws Exception {
        // LinkedHashMap keeps the entries in this order inside the tar.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("inner.zip", TestSupport.zip("one.txt", "one"));
        entries.put("sub/two.txt", "two".getBytes());
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        // tar closes the gzip stream, which writes the gzip trailer before tgz is read.
        TestSupport.tar(new GZIPOutputStream(tgz), entries);
        // Taken before the drop because the archive gets no fixed time and the day may turn over
        // before the upload.
        long before = System.currentTimeMillis();
        File archive = drop("archive/outer.tar.gz", tgz.toByteArray(), 0);

        // Archives are unpacked under loaderextracttmp in the load folder; the upload is done once
        // the archive is gone and no regular file remains there.
        File extracted = new File(root, "in/archive/loaderextracttmp");
        assertTrue(TestSupport.waitFor(() -> !archive.exists()
                && Files.walk(extracted.toPath()).noneMatch(Files::isRegularFile)));
        File dest = new File(root, "hdfs/2/" + day(before));
        // Falls back to today's folder when the run crossed midnight after before was taken.
        if (!dest.exists()) {
            dest = new File(root, "hdfs/2/" + day(System.currentTimeMillis()));
        }
        // The nested inner.zip is unpacked too, so one.txt lands directly in the day folder while
        // sub/two.txt keeps its subfolder.
        assertEquals("one", TestSupport.read(new File(dest, "one.txt")));
        assertEquals("two", TestSupport.read(new File(dest, "sub/two.txt")));
    }

    @Test
    public void archiveWithABrokenNestedArchiveGoesToTheFailFolder() throws Exception {
        // The zip holds a plain text and a .gz entry that is not gzip data, so unpacking the
        // nested entry fails.
        File archive = drop("archive/mixed_20200102.zip",
                TestSupport.zip("kept.txt", "kept", "broken_20200102.gz", "not gzip"), 0);

        // The file carries the current time, yet the expected day folder matches the 20200102 in
        // its name.
        assertTrue(TestSupport.waitFor(() -> new File(root, "fail/20200102/mixed_20200102.zip").exists()));
        assertFalse(archive.exists());
        // kept.txt is not uploaded either, so the whole archive fails.
        assertFalse(new File(root, "hdfs/2/" + day(System.currentTimeMillis()) + "/kept.txt").exists());
    }

    /**
     * Builds an ok file that names one data file with its expected row count and byte size.
     */
    private static String okXml(String dataName, long rows, long size) {
        return "<dataquality><datapaths><datapath><fromnode><nodename>" + dataName + "</nodename></fromnode><sendrows>"
                + rows + "</sendrows><sendsize>" + size + "</sendsize></datapath></datapaths></dataquality>";
    }

    @Test
    public void checkedDataIsUploadedAndItsOkFileCopied() throws Exception {
        // "a\nb\n" is 2 rows and 4 bytes, which matches the ok file.
        File data = drop("ok/good_20200102.dat", "a\nb\n".getBytes(), FIXED_TIME);
        File ok = drop("ok/good_20200102.xml", okXml("good_20200102.dat", 2, 4).getBytes(), 0);

        assertTrue(TestSupport.waitFor(() -> !ok.exists() && !data.exists()));
        assertEquals("a\nb\n", TestSupport.read(new File(root, "hdfs/3/" + day(FIXED_TIME) + "/good_20200102.dat")));
        // The ok file is copied unchanged to okfiles, under the date from its name.
        assertEquals(okXml("good_20200102.dat", 2, 4), TestSupport.read(new File(root, "okfiles/20200102/good_20200102.xml")));
    }

    @Test
    public void failedCheckMovesBothFilesAndSendsAlarms() throws Exception {
        // 1 row and 2 bytes against an ok file that claims 2 rows and 4 bytes, so the check fails.
        drop("ok/bad_20200103.dat", "a\n".getBytes(), 0);
        File ok = drop("ok/bad_20200103.xml", okXml("bad_20200103.dat", 2, 4).getBytes(), 0);
        // An ok file whose data file never arrives.
        File lonely = drop("ok/gone_20200103.xml", okXml("gone_20200103.dat", 1, 1).getBytes(), 0);

        // Both alarm codes must arrive; which code belongs to which case is not checked here.
        assertTrue(TestSupport.waitFor(() -> ALARMS.toString().contains("\"code\":\"30001\"")
                && ALARMS.toString().contains("\"code\":\"30002\"")));
        assertFalse(ok.exists() || lonely.exists());
        assertTrue(new File(root, "fail/20200103/bad_20200103.xml").exists());
        assertEquals("a\n", TestSupport.read(new File(root, "fail/20200103/bad_20200103.dat")));
        assertTrue(new File(root, "fail/20200103/gone_20200103.xml").exists());
    }

    @Test
    public void alarmIsPostedToTheManagerAgent() throws Exception {
        AlarmReporter.sendAlarm("39999", " : probe");

        assertTrue(TestSupport.waitFor(() -> ALARMS.toString().contains("39999")));
        // Bodies from other tests are in the list too, so only the one with code 39999 is checked.
        for (String body : ALARMS) {
            // Parsed as JSON, whose keys are the Alarm object's field names.
            Map<?, ?> alarm = new ObjectMapper().readValue(body, Map.class);
            if ("39999".equals(alarm.get("code"))) {
                assertEquals(" : probe", alarm.get("content"));
                assertEquals(LoaderUtil.getHostName(), alarm.get("hostName"));
                assertEquals("HadoopLoader", alarm.get("service"));
                assertEquals("HadoopLoader", alarm.get("process"));
            }
        }
    }

    @Test
    public void lzoUploadWritesLzopFileAndBlockIndex() throws Exception {
        StringBuilder text = new StringBuilder();
        // About 700000 bytes of distinct lines, so the LZO output spans several blocks and the
        // index gets more than one entry.
        for (int i = 0; text.length() < 700000; i++) {
            text.append("line ").append(i).append('\n');
        }
        drop("lzo/big.txt", text.toString().getBytes(), FIXED_TIME);
        File lzo = new File(root, "hdfs/4/" + day(FIXED_TIME) + "/big.txt.lzo");
        File index = new File(lzo.getPath() + ".index");

        // The index file appearing is taken as the end of the upload.
        assertTrue(TestSupport.waitFor(index::exists));
        LzopCodec codec = new LzopCodec();
        codec.setConf(new Configuration());
        try (InputStream in = codec.createInputStream(new FileInputStream(lzo))) {
            // The decompressed bytes must equal the input; US-ASCII fits because the text is all
            // ASCII.
            assertEquals(text.toString(), IOUtils.toString(in, StandardCharsets.US_ASCII));
        }
        // The first nine bytes are compared against the expected lzop header.
        byte[] magic = new byte[9];
        try (DataInputStream in = new DataInputStream(new FileInputStream(lzo))) {
            in.readFully(magic);
        }
        assertArrayEquals(new byte[] { (byte) 0x89, 'L', 'Z', 'O', 0, '\r', '\n', 0x1a, '\n' }, magic);
        // The index holds 8-byte longs, at least two of them.
        assertTrue(index.length() >= 16 && index.length() % 8 == 0);
        try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
            long previous = 0;
            for (long i = 0; i < index.length() / 8; i++) {
                long offset = in.readLong();
                // Offsets must rise strictly and stay inside the lzo file.
                assertTrue(offset > previous && offset < lzo.length());
                previous = offset;
            }
        }
    }

    @Test
    public void bulkloadCopiesUploadsInAndRunsTheImport() throws Exception {
        // 2048 bytes is 2 K, above the rule's filesize of 1 with unit K.
        byte[] content = new byte[2048];
        Arrays.fill(content, (byte) 'x');
        drop("bulk/b.txt", content, FIXED_TIME);
        // The flag folder lies under the rule's nameservice path and this host's name.
        File flagDir = new File(root, "ns/HadoopLoader/BulkLoad/" + LoaderUtil.getHostName() + "/upload_test");
        File list = new File("bulkload/upload_test.txt");

        // Done when the flag folder exists without its in entry and the list file no longer names
        // b.txt.
        assertTrue(TestSupport.waitFor(() -> flagDir.exists() && !new File(flagDir, "in").exists()
                && !TestSupport.read(list).contains("b.txt")));
        assertFalse(new File(flagDir, "wrong").exists());
        assertTrue(new File(root, "hdfs/5/" + day(FIXED_TIME) + "/b.txt").exists());
    }

    @Test(timeout = 30000)
    public void bulkloadCommandWithMuchOutputIsWaitedFor() throws Exception {
        Rule rule = new Rule("noisy", 5, ".*", "hdfs");
        rule.setDestPath(root + "/noisy");
        rule.setDestPathTmp("file:" + root + "/noisy");
        rule.setHdfsNameService(root + "/noisyns");
        rule.setBulkLoadRuleFlag("noisy");
        rule.setBulkLoadRule(new BulkloadRule("t", "a", "f:c", "$1", "$1", "S", 1, 1, "K"));
        File data = TestSupport.write(new File(root, "noisy/x.txt"), "x");
        // doBulkLoad is private and static, so it is reached by reflection and invoked with a null
        // target.
        Method doBulkLoad = Class.forName("com.talletia.hadooploader.bulkLoad.BulkLoad").getDeclaredMethod("doBulkLoad",
                Rule.class, BulkLoadThread.class, String.class, String.class, boolean.class);
        doBulkLoad.setAccessible(true);

        // The command writes about 200000 bytes each to stdout and stderr; the 30 second timeout
        // fails the test if doBulkLoad hangs instead of draining both.
        doBulkLoad.invoke(null, rule, new BulkLoadThread(rule), data.getPath(),
                "yes | head -c 200000; yes | head -c 200000 >&2", false);
        File flagDir = new File(root, "noisyns/HadoopLoader/BulkLoad/" + LoaderUtil.getHostName() + "/noisy");
        // The flag folder is left behind without its in entry, as in the configured bulkload.
        assertTrue(flagDir.exists());
        assertFalse(new File(flagDir, "in").exists());
    }
}
