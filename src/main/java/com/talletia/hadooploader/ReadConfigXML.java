package com.talletia.hadooploader;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the load and download config XML files and evaluates XPath expressions on them. Failures
 * are logged and give null, so a bad file contributes nothing.
 */
public class ReadConfigXML {
    private static final Log LOG = LogFactory.getLog(ReadConfigXML.class);

    private ReadConfigXML() {
    }

    /**
     * External entities are off, as in OkFile.getDoc.
     */
    public static Document getDocument(String file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder().parse(new File(file));
        } catch (ParserConfigurationException e) {
            LOG.error(e.getMessage(), e);
        } catch (SAXException e) {
            LOG.error(e.getMessage(), e);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns null for a null document, a failing expression or no match.
     */
    public static NodeList selectNodes(String xpath, Document document) {
        if (null == document) {
            return null;
        }
        try {
            NodeList nodeList = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document,
                    XPathConstants.NODESET);
            if (nodeList.getLength() == 0) {
                return null;
            }
            return nodeList;
        } catch (XPathExpressionException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The string value of a relative expression, "" when it selects nothing. Not trimmed.
     */
    public static String getStringFromNode(Node node, String xpath) {
        try {
            return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            LOG.error(e.getMessage(), e);
            return "";
        }
    }
}
