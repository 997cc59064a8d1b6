/*
 * Turns one XML path node into a LoadPath by reading index, type, name and backup settings through
 * ReadConfigXML. Only the index is parsed as a number. If it fails to parse, the error is logged
 * and null is returned instead of a path; the other fields are passed through as text.
 */
package com.talletia.hadooploader.loadconfigpaser;

import com.talletia.hadooploader.LoadPath;
import com.talletia.hadooploader.ReadConfigXML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class PathPaser
{
    
    private static final Log LOG = LogFactory.getLog(PathPaser.class);
    
    private PathPaser()
    {
        
    }
    
    public static LoadPath getPath(Node pathNode)
    {
        int pathIndex;
        
        try
        {
            // Integer.parseInt rejects padded or non-numeric text, so " 3" or "a" yields a null
            // LoadPath rather than an exception.
            pathIndex = getIndex(pathNode);
        }
        catch (NumberFormatException e)
        {
            LOG.error(e.getMessage(), e);
            return null;
        }
        
        String type = getType(pathNode);
        String name = getName(pathNode);
        
        boolean isBackup = getIsBackUp(pathNode);
        
        // The backup path is read even when the backup flag is off, and is then passed along
        // as-is.
        String backPath = getBackupPath(pathNode);
        
        return new LoadPath(pathIndex, type, name, isBackup, backPath);
    }
    
    private static int getIndex(Node pathNode)
    {
        
        return Integer.parseInt(ReadConfigXML.getStringFromNode(pathNode, "index/text()"));
    }
    
    private static String getBackupPath(Node pathNode)
    {
        
        return ReadConfigXML.getStringFromNode(pathNode, "backup/path/text()");
    }
    
    private static boolean getIsBackUp(Node pathNode)
    {
        
        // True only for "Y" or "y"; a missing or different flag means no backup.
        return "Y".equalsIgnoreCase(ReadConfigXML.getStringFromNode(pathNode, "backup/flag/text()"));
    }
    
    private static String getName(Node pathNode)
    {
        
        return ReadConfigXML.getStringFromNode(pathNode, "name/text()");
    }
    
    private static String getType(Node pathNode)
    {
        
        return ReadConfigXML.getStringFromNode(pathNode, "type/text()");
    }
    
}
