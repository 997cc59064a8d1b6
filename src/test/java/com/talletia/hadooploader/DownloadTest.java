/*
 * Drives the download side end to end in a temporary folder. Setup writes the loader config, a
 * plain and a gzip source file and one download config, then runs the config scanner and the
 * download process as daemons. Each test drops a request file into a watched folder and waits for
 * data and ok files to appear under the destination. The daemons and the static config stay up
 * across tests, so rules and files added by one test remain for the others.
 */
package com.talletia.hadooploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the download side as HadoopLoader.download joins it (DownloadConfigScan and DownloadProcess).
 */
public class DownloadTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File root;
    private static File confDir;

    /**
     * Builds one downloadRule. Requests ending in .req are read from root/req, and the destination
     * and its temp folder sit under root. The flag argument becomes destInReqFlag, and an empty
     * backup argument gives an empty reqFileBackupPath.
     */
    private static String downloadRule(String req, String backup, String dest, String flag) {
        return "<config><downloadRule><reqFilePath>" + root + "/" + req + "</reqFilePath><reqFileName>.*\\.req</reqFileName>"
                + "<reqFileBackupPath>" + backup + "</reqFileBackupPath><destTemp>" + root + "/" + dest + "tmp</destTemp>"
                + "<dest>" + root + "/" + dest + "</dest><destInReqFlag>" + flag + "</destInReqFlag>"
                + "<scanInterval>0</scanInterval></downloadRule></config>";
    }

    @BeforeClass
    public static void startDownload() throws Exception {
        root = tmp.getRoot();
        TestSupport.readConfig(root, "ScanInterval=1", "HandleNum=2");
        TestSupport.write(new File(root, "src/a.txt"), "alpha\n");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(root, "src/z.txt.gz")))) {
            out.write("zed\nzed\n".getBytes());
        }
        confDir = tmp.newFolder("conf");
        TestSupport.write(new File(confDir, "downloadConfig.a.xml"), downloadRule("req", root + "/reqbak", "dl", "Y"));
        // The static config directory is set before the scanner starts, so the scanner reads this
        // folder.
        DownLoadConfig.downLoadConfigDir = confDir.getPath();
        TestSupport.startDaemon(new DownloadConfigScan());
        TestSupport.startDaemon(new DownloadProcess());
    }

    /**
     * Writes the lines beside the folder and then moves the file in atomically, so the watched
     * folder never holds a partly written request.
     */
    private static File request(String folder, String lines) throws Exception {
        File staged = TestSupport.write(new File(root, "staged.part"), lines);
        File request = new File(root, folder + "/r.req");
        request.getParentFile().mkdirs();
        return Files.move(staged.toPath(), request.toPath(), StandardCopyOption.ATOMIC_MOVE).toFile();
    }

    @Test
    public void requestedFilesAreDecodedIntoTheRequestFoldersWithOkFiles() throws Exception {
        // The request has five lines: a glob into sub with temp subtmp, the gzip file into the
        // same place, a blank line, a glob that matches nothing, and a bare path with no
        // destination, which lands under dl in a folder that repeats the source path.
        File request = request("req", root + "/src/*.txt sub subtmp\n" + root + "/src/z.txt.gz sub subtmp\n\n"
                + root + "/src/none* sub\n" + root + "/src/a.txt\n");
        File dest = new File(root, "dl/sub");
        File sourceFolders = new File(root, "dl" + root + "/src");

        assertTrue(TestSupport.waitFor(() -> new File(dest, "a.xml").exists() && new File(dest, "z.xml").exists()
                && new File(sourceFolders, "a.xml").exists()));
        assertEquals("alpha\n", TestSupport.read(new File(sourceFolders, "a.txt")));
        assertEquals("alpha\n", TestSupport.read(new File(dest, "a.txt")));
        assertEquals("zed\nzed\n", TestSupport.read(new File(dest, "z.txt")));
        String ok = TestSupport.read(new File(dest, "z.xml"));
        assertTrue(ok.contains("<nodename>z.txt</nodename>"));
        assertTrue(ok.contains("<sendrows>2</sendrows>"));
        assertTrue(ok.contains("<sendsize>8</sendsize>"));
        // The served request leaves its folder and, because a backup path is configured, is kept
        // in reqbak; the temp folder is left empty.
        assertFalse(request.exists());
        assertTrue(new File(root, "reqbak/r.req").exists());
        assertEquals(0, new File(root, "dltmp/subtmp").list().length);
    }

    @Test
    public void aLineThatIsNoUriLeavesTheOtherLinesServed() throws Exception {
        // "/bad{5/x" hashes into the first bucket of the request set, so it is taken before the other line.
        request("req", "/bad{5/x\n" + root + "/src/a.txt after\n");

        assertTrue(TestSupport.waitFor(() -> new File(root, "dl/after/a.xml").exists()));
        assertEquals("alpha\n", TestSupport.read(new File(root, "dl/after/a.txt")));
    }

    @Test
    public void addedDownloadConfigIsReadAndServed() throws Exception {
        // The second config has no backup path, and its request is expected to be gone once it is
        // served.
        TestSupport.write(new File(confDir, "downloadConfig.b.xml"), downloadRule("req2", "", "dl2", "N"));
        File request = request("req2", root + "/src/a.txt\n");

        assertTrue(TestSupport.waitFor(() -> new File(root, "dl2/a.xml").exists()));
        assertEquals("alpha\n", TestSupport.read(new File(root, "dl2/a.txt")));
        assertFalse(request.exists());
        // The rule list now holds the rules of both config files.
        assertEquals(2, DownLoadConfig.ruleList.size());
    }
}
