/*
 * Builds and reads an XML manifest that describes one data file: its name, row count, byte size,
 * send time and replace flag. On write, init gathers these from the data file, counting rows with
 * an external wc -l. OkFileWriter then writes the XML to a temporary path, and FileBackuper moves
 * it to the destination. On read, the manifest is parsed with XPath and refills the name, row
 * count, size and replace flag, but not the send time. The getters expose whichever set of values
 * was filled last.
 */
package com.talletia.hadooploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OkFile {
    private static final Log LOG = LogFactory.getLog(OkFile.class);
    /**
     * After write, the data file's own path. After read, the manifest's directory joined with the
     * manifest's node name.
     */
    private String dataFilePathName;
    private long sendRows;
    private long sendSize;
    private String sendTime;
    private boolean replaceFlag = false;

    /**
     * sendTime uses the JVM's default time zone. For a missing file, lastModified and length
     * return 0, so sendTime is the epoch instant and sendSize is 0.
     */
    private void init(String dataFilePathName) {
        this.dataFilePathName = dataFilePathName;
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        File dataFile = new File(dataFilePathName);
        sendTime = formatter.format(dataFile.lastModified());
        sendSize = dataFile.length();
        sendRows = getDataFileRows(dataFilePathName);
    }

    /**
     * False when the XML cannot be parsed or a number field is absent or malformed.
     */
    public boolean read(String filePath) {
        //read okFile.
        return readOkXml(filePath);

    }

    /**
     * Writes the XML as <name>.xml.tmp under the temp path, then hands it to FileBackuper with the
     * ".tmp" dropped. Returns null when the XML could not be written.
     */
    public String write(String dataFilePathName, String tempFilePath,
                        String destFilePath) {
        // initialize okfile with sendtime, sendsize and sendrows.
        init(dataFilePathName);

        // Absolute forms are needed because getTempOKFilePathName cuts dataFilePathName by the
        // dest path's length. dataFilePathName must therefore begin with the absolute destination
        // path.
        String absoluteTempPath = new File(tempFilePath)
                .getAbsolutePath();
        String absoluteDestPath = new File(destFilePath)
                .getAbsolutePath();
        // get the ok temp file pathname.
        String tempOkFilePathName = getTempOKFilePathName(absoluteTempPath,
                absoluteDestPath, dataFilePathName);

        // write xml to ok temp file.
        if (OkFileWriter.writeOKFile(this, tempOkFilePathName) == null) {
            return null;
        }

        // get ok file pathname.
        String tempOkFileName = new File(tempOkFilePathName).getName();
        // Drops TMP_FILE_SUFFIX, so /t/r/a.xml.tmp-style names become a.xml at the destination.
        String destFileName = tempOkFileName.substring(0,
                tempOkFileName.length() - LoaderUtil.TMP_FILE_SUFFIX.length());

        // move ok temp file to destination path.
        return FileBackuper.backupFile(tempOkFilePathName, destFileName,
                absoluteTempPath, absoluteDestPath, true);
    }

    /**
     * The data file's suffix becomes .xml plus the temp suffix. For example, dest /d, data
     * /d/r/a.txt and temp /t give /t/r/a.xml + TMP_FILE_SUFFIX. A name with no dot keeps its full
     * length.
     */
    private String getTempOKFilePathName(String tempFilePath,
                                         String destFilePath, String dataFilePathName) {
        String regionFilePathName = dataFilePathName
                .substring(destFilePath.length());
        int regionFileWithoutSuffixLength;
        if (regionFilePathName.lastIndexOf(".") != -1) {
            regionFileWithoutSuffixLength = regionFilePathName.lastIndexOf(".");
        } else {
            regionFileWithoutSuffixLength = regionFilePathName.length();
        }
        return tempFilePath
                + regionFilePathName.substring(0,
                regionFileWithoutSuffixLength) + ".xml" + LoaderUtil.TMP_FILE_SUFFIX;
    }

    /**
     * All output lines are joined without separators, and the text before the first space is
     * parsed. wc -l prints "42 /d/a.txt", which gives 42. Any read or parse failure leaves 0.
     */
    private long getRowFromProcess(Process process) {
        long rowCount = 0;
        BufferedReader reader = null;
        String strLine;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            while ((strLine = reader.readLine()) != null) {
                stringBuilder.append(strLine);
            }

            String result = stringBuilder.toString();
            String[] results = result.split(" ");
            rowCount = Long.parseLong(results[0]);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            IOUtils.cleanup(LOG, reader);
        }
        return rowCount;
    }

    private long getDataFileRows(String dataFilePathName) {
        long dataFileRows = 0;
        Process execResult = null;
        try {
            // Passing an argument array runs wc directly, without a shell parsing the path. wc -l
            // counts newline characters, so a final line lacking one is not counted.
            execResult = Runtime.getRuntime().exec(
                    new String[] { "wc", "-l", dataFilePathName });
            dataFileRows = getRowFromProcess(execResult);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            if (execResult != null) {
                // destroy ends the child process even when reading its output failed.
                execResult.destroy();
            }
        }
        return dataFileRows;
    }

    private boolean readOkXml(String okFilePathName) {
        Document doc = getDoc(okFilePathName);
        if (doc == null) {
            return false;
        }
        try {
            int index = okFilePathName.lastIndexOf("/");
            String dataFilePath = "";
            // A manifest at the root (/m.xml, index 0) yields an empty directory and so /name. A
            // path with no slash (index -1) yields the bare node name.
            if (index > 0) {
                dataFilePath = okFilePathName.substring(0, index);
            }
            String dataFileName = getStringByXpath(doc,
                    "//dataquality/datapaths/datapath/fromnode/nodename/text()");
            dataFilePathName = index < 0 ? dataFileName : dataFilePath + "/" + dataFileName;

            // A missing element evaluates to "", so parseLong throws, the remaining fields keep
            // their earlier values and false is returned. parseBoolean yields true only for
            // "true", ignoring case.
            sendRows = Long
                    .parseLong(getStringByXpath(doc,
                            "//dataquality/datapaths/datapath/sendrows/text()"));
            sendSize = Long.parseLong(getStringByXpath(
                    doc, "//dataquality/datapaths/datapath/sendsize/text()"));
            replaceFlag = Boolean.parseBoolean(getStringByXpath(doc,
                    "//dataquality/datapaths/datapath/replace/text()"));
            return true;
        } catch (XPathExpressionException e) {
            LOG.error(e.getMessage(), e);
        } catch (NumberFormatException e) {
            LOG.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns null on any parse or IO failure, which readOkXml reports as a failed read.
     */
    Document getDoc(String okFilePathName) {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // External entities are switched off and secure processing on, so parsing does not
            // fetch outside resources.
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
            DocumentBuilder db = factory.newDocumentBuilder();
            doc = db.parse(new File(okFilePathName));
        } catch (ParserConfigurationException e) {
            LOG.error(e.getMessage(), e);
        } catch (SAXException e) {
            LOG.error(e.getMessage(), e);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return doc;
    }

    private String getStringByXpath(Document doc, String expression)
            throws XPathExpressionException {
        // A new XPath factory and compiled expression are made on each call; nothing is cached
        // between fields.
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression compiledExpression = xpath.compile(expression);
        return (String) compiledExpression.evaluate(doc,
                XPathConstants.STRING);
    }

    public long getSendRows() {
        return sendRows;
    }

    public long getSendSize() {
        return sendSize;
    }

    public String getDataFileNameWithPath() {
        return dataFilePathName;
    }

    String getSendTime() {
        return sendTime;
    }

    boolean getReplaceFlag() {
        return replaceFlag;
    }
}
