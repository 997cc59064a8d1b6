/*
 * Unit checks of the file-level helpers that the jobs use, each on a fresh temporary folder.
 * FileTime gives date regions from a name or a modification time, and OkFile writes and reads the
 * ok XML beside a data file. DefaultChecker compares an ok file's counts with its data file, the
 * extractors unpack archives, and LoaderUtil hands out the bulkload list one line at a time. Some
 * tests change the global loader config through TestSupport.readConfig, or write a list file under
 * the working directory.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import com.talletia.hadooploader.bulkLoad.BulkLoadThread;
import com.talletia.hadooploader.checker.DefaultChecker;
import com.talletia.hadooploader.decompression.DecompressionFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file rules the jobs rest on: time regions, ok files and their check, extraction and the
 * bulkload list file.
 */
public class FilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fixed modification time, so the expected regions do not depend on when the test runs.
     */
    private static final long FIXED_TIME = 1577966400000L; // 2020-01-02 12:00 UTC

    @Test
    public void timeRegionsFromNameAndModificationTime() throws Exception {
        // Regions come from the digits in the name. Day gives all eight digits, and month and year
        // give the leading six and four, with the region name matched in any case. Days splits
        // month and day with a slash, and week has no value from a name.
        FileTime fromName = new FileTime("/in/x_20200102.txt");
        assertEquals("20200102", fromName.getTimeFromName("day"));
        assertEquals("202001", fromName.getTimeFromName("MONTH"));
        assertEquals("2020", fromName.getTimeFromName("year"));
        assertEquals("202001/02", fromName.getTimeFromName("days"));
        assertEquals("", fromName.getTimeFromName("week"));

        File file = tmp.newFile("anything.txt");
        file.setLastModified(FIXED_TIME);
        FileTime modified = new FileTime(file.getPath());
        assertEquals("20200102", modified.getLastModTime("day"));
        assertEquals("202001/02", modified.getLastModTime("days"));
        assertEquals("202001", modified.getLastModTime("month"));
        // From the modification time, week gives the year followed by the week number, without
        // padding.
        assertEquals("20201", modified.getLastModTime("week"));
        assertEquals("", modified.getLastModTime("hour"));

        file.setLastModified(FIXED_TIME - 2 * 24 * 3600 * 1000L); // 2019-12-31, in the first week of 2020
        assertEquals("20201", modified.getLastModTime("week"));
    }

    @Test
    public void okFileWrittenForADataFileReadsBack() throws Exception {
        File data = TestSupport.write(new File(tmp.getRoot(), "out/r1/f 20200102.csv"), "a\nb\nc\n");
        // Only tmp/r1 is made, matching out/r1, because the ok file is staged under the temp root
        // at the data file's relative folder.
        tmp.newFolder("tmp", "r1");

        String okPath = new OkFile().write(data.getPath(), tmp.getRoot() + "/tmp", tmp.getRoot() + "/out");

        // The ok file takes the data file's name with .xml in place of the extension, in the same
        // folder, and the staged .xml.tmp is gone afterwards.
        assertEquals(new File(tmp.getRoot(), "out/r1/f 20200102.xml").getPath(), okPath);
        assertFalse(new File(tmp.getRoot(), "tmp/r1/f 20200102.xml.tmp").exists());
        OkFile okFile = new OkFile();
        okFile.read(okPath);
        assertEquals(data.getPath(), okFile.getDataFileNameWithPath());
        assertEquals(3, okFile.getSendRows());
        assertEquals(6, okFile.getSendSize());
        assertFalse(okFile.getReplaceFlag());
        assertTrue(TestSupport.read(new File(okPath)).contains("busndate=\"20200102\""));

        // No tmp/r2 folder exists for this file, so staging fails, write returns null and no ok
        // file is left in out/r2.
        File unwritable = TestSupport.write(new File(tmp.getRoot(), "out/r2/g.csv"), "g\n");
        assertNull(new OkFile().write(unwritable.getPath(), tmp.getRoot() + "/tmp", tmp.getRoot() + "/out"));
        assertFalse(new File(tmp.getRoot(), "out/r2/g.xml").exists());
    }

    /**
     * Writes d.xml naming d.dat with the given row and size counts, and returns the checker's
     * verdict on it.
     */
    private boolean check(long rows, long size) throws IOException {
        File ok = TestSupport.write(new File(tmp.getRoot(), "d.xml"), "<dataquality><datapaths><datapath><fromnode>"
                + "<nodename>d.dat</nodename></fromnode><sendrows>" + rows + "</sendrows><sendsize>" + size + "</sendsize>"
                + "</datapath></datapaths></dataquality>");
        return new DefaultChecker().check(ok.getPath());
    }

    @Test
    public void defaultCheckerComparesSizeThenLinesByEitherCount() throws Exception {
        // d.dat holds 3 bytes: two lines, but only one newline. With CountLineByNEnable=0 the
        // check passes for 2 rows; with 1 it passes for 1 row. A size of 4 fails either way.
        TestSupport.write(new File(tmp.getRoot(), "d.dat"), "a\nb");
        TestSupport.readConfig(tmp.getRoot(), "CountLineByNEnable=0");
        assertTrue(check(2, 3));
        assertFalse(check(1, 3));
        assertFalse(check(2, 4));

        TestSupport.readConfig(tmp.getRoot(), "CountLineByNEnable=1");
        assertTrue(check(1, 3));
        assertFalse(check(2, 3));

        TestSupport.write(new File(tmp.getRoot(), "e.dat"), "");
        // An ok file without sendrows, and one that is not well-formed XML, both fail the check.
        File noRows = TestSupport.write(new File(tmp.getRoot(), "e.xml"), "<dataquality><datapaths><datapath><fromnode>"
                + "<nodename>e.dat</nodename></fromnode><sendsize>0</sendsize></datapath></datapaths></dataquality>");
        assertFalse(new DefaultChecker().check(noRows.getPath()));
        assertFalse(new DefaultChecker().check(TestSupport.write(new File(tmp.getRoot(), "f.xml"), "<data").getPath()));
    }

    /**
     * Picks the extractor by file name and unpacks into tmp/x. Plain files are added to the given
     * list, and the returned list holds extracted archives that still need unpacking.
     */
    private List<String> extract(String name, List<String> plainFiles) throws Exception {
        return new DecompressionFactory().getDecompression(name).deCompression(name, tmp.getRoot() + "/x", plainFiles);
    }

    @Test
    public void extractorsListNestedArchivesAndRefuseEntriesOutsideTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "a.zip");
        try (OutputStream out = new FileOutputStream(zip)) {
            out.write(TestSupport.zip("inner/b.tar", "t", "c.txt", "c"));
        }
        File gz = new File(tmp.getRoot(), "d.txt.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("d".getBytes());
        }
        // One list collects plain files across both calls. The zip yields x/c.txt as a plain file
        // and returns x/inner/b.tar unopened; the gzip yields x/d.txt and returns nothing.
        List<String> plain = new ArrayList<>();
        assertEquals(Arrays.asList(tmp.getRoot() + "/x/inner/b.tar"), extract(zip.getPath(), plain));
        assertEquals(new ArrayList<String>(), extract(gz.getPath(), plain));
        assertEquals(Arrays.asList(tmp.getRoot() + "/x/c.txt", new File(tmp.getRoot(), "x/d.txt").getPath()), plain);
        assertEquals("d", TestSupport.read(new File(tmp.getRoot(), "x/d.txt")));

        // Three archives whose entry names climb out of the target folder, directly or through a
        // subfolder. Each extractor must throw IOException and leave no evil.txt at the temporary
        // root.
        File evilZip = new File(tmp.getRoot(), "evil.zip");
        try (OutputStream out = new FileOutputStream(evilZip)) {
            out.write(TestSupport.zip("../evil.txt", "e"));
        }
        File evilTar = new File(tmp.getRoot(), "evil.tar");
        TestSupport.tar(new FileOutputStream(evilTar), Collections.singletonMap("../evil.txt", "e".getBytes()));
        File evilTgz = new File(tmp.getRoot(), "evil.tar.gz");
        TestSupport.tar(new GZIPOutputStream(new FileOutputStream(evilTgz)),
                Collections.singletonMap("sub/../../evil.txt", "e".getBytes()));
        for (File evil : new File[] { evilZip, evilTar, evilTgz }) {
            try {
                extract(evil.getPath(), plain);
                fail(evil + " was extracted");
            } catch (IOException expected) {
                assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
            }
        }
    }

    @Test
    public void bulkloadListIsTakenABatchALine() throws Exception {
        TestSupport.readConfig(tmp.getRoot(), "hadooploader.user.name=loader");
        com.talletia.hadooploader.Rule rule = new com.talletia.hadooploader.Rule("r", 1, ".*", "hdfs");
        // The flag names the list file bulkload/list_test.txt, which sits relative to the working
        // directory.
        rule.setBulkLoadRuleFlag("list_test");
        BulkloadRule bulkloadRule = new BulkloadRule("t", "a", "f:c", "$1", "$1", "S", 1, 1, "K");
        assertTrue(bulkloadRule.checkValue());
        rule.setBulkLoadRule(bulkloadRule);
        BulkLoadThread thread = new BulkLoadThread(rule);
        // fileList is private, so it is read through reflection after each updateFileList call.
        Field fileList = BulkLoadThread.class.getDeclaredField("fileList");
        fileList.setAccessible(true);
        new File("bulkload").mkdirs();
        File list = TestSupport.write(new File("bulkload/list_test.txt"), "a,b,\n,c,");
        UploadProcess.totalUploadFileSize.put("list_test", 5L);

        // The list has two lines and the total size is preset to 5. updateFileList puts the first
        // line into fileList and keeps the total while lines remain; deleteUploadFileList then
        // removes that line from the file.
        LoaderUtil.updateFileList(thread, rule);
        assertEquals("a,b,", fileList.get(thread));
        assertEquals(5L, (long) UploadProcess.totalUploadFileSize.get("list_test"));
        assertTrue(LoaderUtil.deleteUploadFileList(rule));
        assertEquals(",c,", TestSupport.read(list));

        // Taking the last line sets the total to 0, and deleting it leaves an empty file.
        LoaderUtil.updateFileList(thread, rule);
        assertEquals(",c,", fileList.get(thread));
        assertEquals(0L, (long) UploadProcess.totalUploadFileSize.get("list_test"));
        assertTrue(LoaderUtil.deleteUploadFileList(rule));
        assertEquals("", TestSupport.read(list));

        // A missing list gives false, and a rewritten list again loses only its first line.
        assertTrue(list.delete());
        assertFalse(LoaderUtil.deleteUploadFileList(rule));
        TestSupport.write(list, "d,\ne,");
        assertTrue(LoaderUtil.deleteUploadFileList(rule));
        assertEquals("e,", TestSupport.read(list));

        // A list_test.tmp beside the list makes deleteUploadFileList return false; the file is
        // removed afterwards so later runs start clean.
        File leftover = TestSupport.write(new File("bulkload/list_test.tmp"), "");
        assertFalse(LoaderUtil.deleteUploadFileList(rule));
        leftover.delete();
    }
}
