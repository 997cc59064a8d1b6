package com.talletia.hadooploader;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the load and download config XML files and evaluates XPath expressions on them. Failures
 * are logged and give null, so a bad file contributes nothing.
 */
public class ReadConfigXML {
    private static final Log LOG = LogFactory.getLog(ReadConfigXML.class);

    private ReadConfigXML() {
    }

    /**
     * Parsed with external entities off, as ok files are; null (logged) when unreadable.
     */
    public static Document getDocument(String file) {
        return new OkFile().getDoc(file);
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
