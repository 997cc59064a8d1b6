/*
 * Keeps the current download rules and pools in static collections shared by every caller.
 * readDownLoadConfig empties both collections and rebuilds them from each file that
 * LoaderUtil.getAllFiles returns for downLoadConfigPattern under downLoadConfigDir. Within each
 * file, pools are read before rules. Both get keys prefixed with the file path, so a rule resolves
 * its pool only among the pools of its own file. Entries that the parser returns as null, or that
 * fail checkValid, are left out.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.loadconfigpaser.DownLoadRulePaser;
import com.talletia.hadooploader.loadconfigpaser.PoolPaser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DownLoadConfig {
    private static final Log		LOG = LogFactory.getLog(DownLoadConfig.class);

    static String					downLoadConfigDir		= "./conf";
    static String					downLoadConfigPattern	= "downloadConfig.*.xml";

    /**
     * Holds only rules that passed checkValid, in the order the files and their nodes are visited.
     */
    static List<DownLoadRule>		ruleList 			= new ArrayList<DownLoadRule>();
    /**
     * Keyed by file path, "_" and pool index. A later pool with the same key replaces the earlier
     * one.
     */
    static Map<String, PoolRule>	rulePoolMap 		= new HashMap<String, PoolRule>();

    private DownLoadConfig() {
    }
    
    static void readDownLoadConfig() {
        ruleList.clear();
        rulePoolMap.clear();

        List<String> allDownLoadConfigFiles = getDownLoadConfig();
        for (String file : allDownLoadConfigFiles) {
            processDownLoadConfigfile(file);
            LOG.info("File " + file + " read finished in download.");
        }
    }

    private static void processDownLoadConfigfile(String file) {
        Document document = ReadConfigXML.getDocument(file);

        NodeList downLoadRuleNodeList = ReadConfigXML.selectNodes("//config/downloadRule", document);

        NodeList poolNodeList = ReadConfigXML.selectNodes("//config/poolList/pool", document);
        
        if (poolNodeList != null) {
            readPoolList(poolNodeList, file);
        }

        if (downLoadRuleNodeList != null) {
            processDownLoadRule(downLoadRuleNodeList, file);
        }
    }

    private static boolean readPoolList(NodeList poolNodeList, String filePathName) {
        for (int i = 0; i < poolNodeList.getLength(); i++) {
            Node poolNode = poolNodeList.item(i);
            
            PoolRule poolRule = PoolPaser.getPool(poolNode);
            
            if (poolRule != null){
                // Prefixing with the file path lets two files reuse the same pool index without
                // clashing. savePoolIndexKey builds the same form on the rule side.
                poolRule.setIndexKey(filePathName + "_" + poolRule.getIndex());

                poolRule.log();

                if (poolRule.checkValid()) {
                    rulePoolMap.put(poolRule.getIndexKey(), poolRule);
                }
            }
        }

        return true;
    }

    private static void processDownLoadRule(NodeList downLoadRuleNodeList, String filePathName) {
        for (int i = 0; i < downLoadRuleNodeList.getLength(); i++) {
            Node downLoadRuleNode = downLoadRuleNodeList.item(i);
            DownLoadRule downLoadRule = DownLoadRulePaser.getDownLoadRule(downLoadRuleNode);
            
            if (downLoadRule != null){
                savePoolIndexKey(downLoadRule, filePathName);
                downLoadRule.log();
    
                if (downLoadRule.checkValid()) {
                    ruleList.add(downLoadRule);
                }
            }
        }
    }

    private static void savePoolIndexKey(DownLoadRule downLoadRule, String filePathName) {
        String poolIndex = downLoadRule.getPoolIndex();
        // Trims the rule's index, so " 1 " read from file F yields F + "_1". A null pool index
        // throws NullPointerException here.
        downLoadRule.setPoolIndexKey(filePathName + "_" + poolIndex.trim());
    }

    private static List<String> getDownLoadConfig() {
        File configFile = new File(downLoadConfigDir);
        List<String> downLoadConfigFiles = new ArrayList<String>();

        LoaderUtil.getAllFiles(configFile, downLoadConfigPattern, downLoadConfigFiles);

        return downLoadConfigFiles;
    }

}
