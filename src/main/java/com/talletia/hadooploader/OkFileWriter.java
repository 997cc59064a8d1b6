/*
 * Builds an XML record describing one transferred data file and writes it to a local path.
 * writeOKFile creates an empty DOM and assembles a dataquality root holding one datapaths element
 * with a single datapath child. That child is filled from the OkFile's data file path, send time,
 * row count and size, then serialised with indentation. Failures in building or saving are logged
 * and turn into a null result rather than an exception. All methods are static and the constructor
 * is private, so the class is never instantiated.
 */
package com.talletia.hadooploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 专门负责写okFile文件的类,配合OkFile
 */
class OkFileWriter {

    private OkFileWriter(){
    }

    /**
     * Written as the XML version of every generated document through setXmlVersion.
     */
    private static final String VERSION = "1.0";

    private static final Log LOG = LogFactory.getLog(OkFileWriter.class);

    /**
     * Errors are logged and not rethrown; the result tells whether the file was written.
     */
    private static boolean saveDomToXml(Document document, final String okFilePathName) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // prevent external access
        FileOutputStream okFile = null;
        // Stays false unless transform returns normally; each caught failure leaves it false, so
        // the caller treats the file as not written.
        boolean saved = false;
        try{
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            // Enables JAXP secure processing on the factory before the transformer is created from
            // it.
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            // Opening the stream creates or truncates the target file; a missing parent directory
            // or an unwritable path surfaces here as FileNotFoundException.
            okFile = new FileOutputStream(okFilePathName);
            StreamResult result = new StreamResult(okFile);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Xalan property key for the indent width; INDENT alone leaves the width to the
            // transformer, so it is fixed here at two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            transformer.transform(source, result);
            saved = true;
        } catch (TransformerConfigurationException e) {
            LOG.error(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            LOG.error(e.getMessage(), e);
        } catch (TransformerException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, closing the stream and logging any close error
            // instead of throwing; a null stream, left when opening failed, is skipped.
            IOUtils.cleanup(LOG, okFile);
        }
        return saved;
    }

    /**
     * Returns an empty document, or null after logging when no DocumentBuilder can be configured;
     * writeOKFile checks for that null before using it.
     */
    private static Document createNewDom() {
        Document document = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            LOG.error(e.getMessage(), e);
        }
        return document;
    }

    /**
     * 将记录写入OkFile文件
     * @param okFile okfile
     * @param okFilePathName 保存的路径
     * @return okfile 文件
     */
    static File writeOKFile(OkFile okFile, final String okFilePathName) {
        // null is returned when the DOM could not be built or saving failed; both failures are
        // logged.
        Document document = createNewDom();
        if(document != null){
            document.setXmlVersion(VERSION);
            // Resulting layout is dataquality > datapaths > datapath, so each generated file
            // describes exactly one data file.
            Element dataQuality = createRoot(document);
            Element paths = createPathsNode(document);
            Element path = createPathNode(okFile, document);
            paths.appendChild(path);
            dataQuality.appendChild(paths);
            document.appendChild(dataQuality);
            if (saveDomToXml(document, okFilePathName)) {
                // The returned File only wraps the path that was just written; its contents are
                // not checked again.
                return new File(okFilePathName);
            }
        }
        return null;
    }

    private static Element createPathsNode(Document document) {
        return document.createElement("datapaths");
    }

    /**
     * Children are appended in a fixed order: fromnode, tonode, sendtime, sendrows, sendsize, then
     * the empty rectime, recrows and recsize elements.
     */
    private static Element createPathNode(OkFile okFile, Document document) {
        Element path = document.createElement("datapath");
        // The busndate attribute is whatever FileTime yields for the full data file path under the
        // "day" key.
        FileTime fileTime = new FileTime(okFile.getDataFileNameWithPath());
        String busndate = fileTime.getTimeFromName("day");
        path.setAttribute("busndate", busndate);
        path.appendChild(createFromNode(okFile, document));
        path.appendChild(createToNode(document));
        path.appendChild(createTimeNode(okFile, document));
        path.appendChild(createRowsNode(okFile, document));
        path.appendChild(createSizeNode(okFile, document));
        path.appendChild(createRecTimeNode(document));
        path.appendChild(createRecRowsNode(document));
        path.appendChild(createRecSizeNode(document));
        return path;
    }

    /**
     * Left without content, like recrows and rectime, so the element appears with no value in the
     * output.
     */
    private static Element createRecSizeNode(Document document) {
        return document.createElement("recsize");
    }

    private static Element createRecRowsNode(Document document) {
        return document.createElement("recrows");
    }

    private static Element createRecTimeNode(Document document) {
        return document.createElement("rectime");
    }

    /**
     * Root attributes are constants: sysname is always HadoopLoader and layercode is a single
     * space rather than an empty value.
     */
    private static Element createRoot(Document document) {
        Element dataQuality = document.createElement("dataquality");
        dataQuality.setAttribute("sysname", "HadoopLoader");
        dataQuality.setAttribute("layercode", " ");
        return dataQuality;
    }

    private static Element createSizeNode(OkFile okFile, Document document) {
        Element sendSize = document.createElement("sendsize");
        sendSize.setTextContent(String.valueOf(okFile.getSendSize()));
        return sendSize;
    }

    private static Element createRowsNode(OkFile okFile, Document document) {
        Element sendRows = document.createElement("sendrows");
        sendRows.setTextContent(String.valueOf(okFile.getSendRows()));
        return sendRows;
    }

    private static Element createTimeNode(OkFile okFile, Document document) {
        Element sendTime = document.createElement("sendtime");
        sendTime.setTextContent(okFile.getSendTime());
        return sendTime;
    }

    /**
     * Uses the same three child names as fromnode but leaves all of them empty, so both node
     * elements have the same structure.
     */
    private static Element createToNode(Document document) {
        Element to = document.createElement("tonode");
        Element toSystem = document.createElement("nodesystem");
        Element toLayer = document.createElement("nodelayer");
        Element toName = document.createElement("nodename");
        to.appendChild(toSystem);
        to.appendChild(toLayer);
        to.appendChild(toName);
        return to;
    }

    private static Element createFromNode(OkFile okFile, Document document) {
        Element from = document.createElement("fromnode");
        Element fromSystem = document.createElement("nodesystem");
        fromSystem.setTextContent("HadoopLoader");
        Element fromLayer = document.createElement("nodelayer");
        fromLayer.setTextContent(" ");
        Element fromName = document.createElement("nodename");
        // Keeps only the part after the last slash, e.g. /data/in/a.txt gives a.txt; with no
        // slash, lastIndexOf returns -1, so +1 yields 0 and the whole path is kept.
        fromName.setTextContent(okFile.getDataFileNameWithPath().substring(okFile.getDataFileNameWithPath().lastIndexOf("/") + 1));
        from.appendChild(fromSystem);
        from.appendChild(fromLayer);
        from.appendChild(fromName);
        return from;
    }
}
