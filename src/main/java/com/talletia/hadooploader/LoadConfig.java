/*
 * Reads every loader configuration XML file into static tables shared by the loader: valid source
 * paths, rules, pools and bulkload rules. readLoadConfig clears the tables, reads each matching
 * file in turn and then reports whether at least one path and one rule survived. Within a file,
 * pools are read first, then paths, then rules, and this order matters because a rule resolves its
 * path index through pathMapApp, which readPathList fills for that file only. Every key is
 * prefixed with the config file name, so equal indexes in different files do not collide.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.loadconfigpaser.PathPaser;
import com.talletia.hadooploader.loadconfigpaser.PoolPaser;
import com.talletia.hadooploader.loadconfigpaser.RulePaser;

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

class LoadConfig {
	private final static Log LOG = LogFactory.getLog(LoadConfig.class);
	static String loadConfigDir = "./conf";
	static String loadConfigPattern = "loadConfig.*.xml";
	/**
	 * Key is file name, path index and absolute path; a later entry with the same key replaces the
	 * earlier one.
	 */
	static Map<String, LoadPath> pathMap = new HashMap<String, LoadPath>(); // <Path+Index, LoadPath>
	static List<Rule> ruleList = new ArrayList<Rule>();
	/**
	 * Per-file scratch table from path index to path; a later path with the same index in the same
	 * file wins.
	 */
	static Map<Integer, LoadPath> pathMapApp = new HashMap<Integer, LoadPath>(); // <Index,
																				// Path>
	static Map<String, PoolRule> rulePoolMap = new HashMap<String, PoolRule>(); // <index,
																				// pool>
	static Map<String, Rule> newBulkloadRuleMap = new HashMap<String, Rule>();

	private LoadConfig() {

	}

	/**
	 * pathMapApp is not cleared here because readLoadConfigFile clears it before each file.
	 */
	static boolean readLoadConfig() {
		pathMap.clear();
		ruleList.clear();
		rulePoolMap.clear();
		newBulkloadRuleMap.clear();
		List<String> allLoadConfigFiles = getAllLoadConfigFiles();

		for (String file : allLoadConfigFiles) {
			readLoadConfigFile(file);
			LOG.info("File "+file+" read finished in upload.");
		}

		return checkValid();
	}

	private static void readLoadConfigFile(String file) {
		// Cleared per file so a rule's path index only resolves against paths declared in the same
		// file.
		pathMapApp.clear();
		Document document = ReadConfigXML.getDocument(file);

		NodeList ruleNodeList = ReadConfigXML
				.selectNodes("//config/loadRule/rule", document);
		NodeList pathNodeList = ReadConfigXML.selectNodes(
				"//config/loadPath/path", document);
		NodeList poolNodeList = ReadConfigXML.selectNodes(
				"//config/poolList/pool", document);
		// A file missing either its path or its rule section is skipped entirely, pools included;
		// pools alone are optional.
		if ((null == pathNodeList) || (null == ruleNodeList)) {
			return;
		}

		if (null != poolNodeList) {
			readPoolList(poolNodeList, file);
		}
		readPathList(pathNodeList, file);
		readRuleList(ruleNodeList, file);
	}

	private static boolean readPoolList(NodeList poolNodeList,
			String filePathName) {
		for (int i = 0; i < poolNodeList.getLength(); i++) {
			Node poolNode = poolNodeList.item(i);
			PoolRule poolRule = PoolPaser.getPool(poolNode);
			if (null == poolRule) {
				continue;
			}
			// Same key format as savePoolIndexKey, so a rule in this file finds its pool by file
			// name and pool index.
			poolRule.setIndexKey(filePathName + "_" + poolRule.getIndex());

			poolRule.log();
			if (poolRule.checkValid()) {
				rulePoolMap.put(poolRule.getIndexKey(), poolRule);
			}
		}
		return true;
	}

	private static boolean readPathList(NodeList pathNodeList,
			String filePathName) {
		for (int i = 0; i < pathNodeList.getLength(); i++) {
			Node pathNode = pathNodeList.item(i);

			LoadPath loadPath = PathPaser.getPath(pathNode);
			if (null == loadPath) {
				continue;
			}
			loadPath.log();

			// checkValid makes the path absolute, so the key below uses the absolute form.
			if (loadPath.checkValid()) {
				pathMap.put(
						filePathName + "_" + loadPath.index + "_"
								+ loadPath.path, loadPath);
				pathMapApp.put(loadPath.index, loadPath);
			}
		}
		return true;
	}

	private static boolean readRuleList(NodeList ruleNodeList, String filePathName) {
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			Node ruleNode = ruleNodeList.item(i);

			Rule rule = RulePaser.getRule(ruleNode);

			if (null == rule) {
				continue;
			}
			savePoolIndexKey(rule, filePathName);

			if (rule.checkValid()) {
				saveSrcPath(rule, filePathName);

				rule.log();

				if (rule.isBulkloadEnable()) {
					// A bulkload rule that fails its bulkload check is dropped completely and
					// never reaches ruleList.
					if (!rule.checkBulkloadValid()) {
						continue;
					}
					rule.getBulkLoadRule().log();

					// Rules sharing a bulkload flag overwrite each other, so the last one read
					// wins.
					newBulkloadRuleMap.put(rule.getBulkLoadRuleFlag(), rule);
				}

				ruleList.add(rule);
			}
		}
		return true;
	}

	private static List<String> getAllLoadConfigFiles() {
		File file = new File(loadConfigDir);
		List<String> list = new ArrayList<String>();
		LoaderUtil.getAllFiles(file, loadConfigPattern, list);
		return list;
	}

	private static void savePoolIndexKey(Rule rule, String filePathName) {
		String poolIndex = rule.getPoolIndex();
		rule.setPoolIndexKey(filePathName + "_" + poolIndex.trim());
	}

	/**
	 * For file "./conf/loadConfig.a.xml", index 1 and path "/data/in", the key is
	 * "./conf/loadConfig.a.xml_1_/data/in", matching the pathMap key built in readPathList.
	 */
	private static void saveSrcPath(Rule rule, String filePathName) {
		int pathIndex = rule.getPathIndex();
		String srcPath = pathMapApp.get(pathIndex).getPath();
		rule.setSrcPathKey(filePathName + "_" + pathIndex + "_" + srcPath);
	}

	private static boolean checkValid() {
		if (pathMap.isEmpty()) {
			LOG.fatal("checkValid failed: load path is null");
			return false;
		}

		if (ruleList.isEmpty()) {
			LOG.fatal("checkValid failed: rule is null");
			return false;
		}

		return true;}
}
