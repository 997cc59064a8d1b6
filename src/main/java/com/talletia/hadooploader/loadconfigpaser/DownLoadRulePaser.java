/*
 * Builds a DownLoadRule from one XML rule node by reading child text values through ReadConfigXML.
 * Paths, names and the pool index are copied as text. The destInReqFlag text becomes a boolean. A
 * scan interval is parsed as an int, and when it is blank the global default from
 * HadoopLoader.CONFIG_PROPERTIES is used. The only rejection is a non-numeric scan interval: it is
 * logged and null is returned, so callers must handle null as an invalid rule.
 */
package com.talletia.hadooploader.loadconfigpaser;

import com.talletia.hadooploader.DownLoadRule;
import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.ReadConfigXML;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class DownLoadRulePaser
{
    
    private static final Log LOG = LogFactory.getLog(DownLoadRulePaser.class);
    
    private DownLoadRulePaser()
    {
        
    }
    
    public static DownLoadRule getDownLoadRule(Node downLoadRuleNode)
    {
        
        String reqFilePath = ReadConfigXML.getStringFromNode(downLoadRuleNode, "reqFilePath/text()");
        String reqFileName = ReadConfigXML.getStringFromNode(downLoadRuleNode, "reqFileName/text()");
        String reqFileBackupPath = ReadConfigXML.getStringFromNode(downLoadRuleNode, "reqFileBackupPath/text()");
        String reqFileDestTemp = ReadConfigXML.getStringFromNode(downLoadRuleNode, "destTemp/text()");
        String reqFileDest = ReadConfigXML.getStringFromNode(downLoadRuleNode, "dest/text()");
        
        String destInReqFlag = ReadConfigXML.getStringFromNode(downLoadRuleNode, "destInReqFlag/text()");
        
        // Only "Y" in either case enables this; a missing, blank or any other value gives false.
        boolean destInReqEnable = "Y".equalsIgnoreCase(destInReqFlag);
        
        String strScanInterval = getScanInterval(downLoadRuleNode);
        int scanInterval;
        
        // isBlank treats null, empty and whitespace-only text alike. For example, "30" gives 30, a
        // missing or "  " value falls back to the configured default, and "30s" makes the whole
        // rule null.
        if (StringUtils.isBlank(strScanInterval))
        {
            scanInterval = HadoopLoader.CONFIG_PROPERTIES.getScanInterval();
        }
        else
        {
            try
            {
                scanInterval = Integer.parseInt(strScanInterval);
            }
            catch (NumberFormatException e)
            {
                LOG.error(e.getMessage(), e);
                return null;
            }
        }
        
        // The pool index is not parsed or checked here, so a non-numeric value reaches the rule
        // unchanged and is matched to a pool later, if at all.
        String poolIndex = getPoolIndex(downLoadRuleNode);
        
        // The rule is built only after every parse has passed, so no half-filled rule is ever
        // returned.
        DownLoadRule downLoadRule = new DownLoadRule();
        downLoadRule.setReqFilePath(reqFilePath);
        downLoadRule.setReqFileName(reqFileName);
        downLoadRule.setReqFileBackupPath(reqFileBackupPath);
        downLoadRule.setDest(reqFileDest);
        downLoadRule.setDestTemp(reqFileDestTemp);
        downLoadRule.setDestInReqEnable(destInReqEnable);
        downLoadRule.setScanInterval(scanInterval);
        downLoadRule.setPoolIndex(poolIndex);
        
        return downLoadRule;
    }
    
    private static String getPoolIndex(Node downLoadRuleNode)
    {
        
        return ReadConfigXML.getStringFromNode(downLoadRuleNode, "poolIndex/text()");
    }
    
    private static String getScanInterval(Node downLoadRuleNode)
    {
        
        return ReadConfigXML.getStringFromNode(downLoadRuleNode, "scanInterval/text()");
    }
    
}
