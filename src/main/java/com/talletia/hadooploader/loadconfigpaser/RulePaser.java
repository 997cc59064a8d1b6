/*
 * Builds a Rule from one XML rule element by reading child text values through ReadConfigXML XPath
 * lookups, and falls back to HadoopLoader.CONFIG_PROPERTIES when a value is blank or is neither Y
 * nor N. getRule is the only public entry point: it parses the numeric fields and returns null if
 * any fails, then runs the read helpers in a fixed order. That order matters because later helpers
 * read fields that earlier ones set on the Rule. The checker and the post-processor are created by
 * class name through reflection, and the bulkload section is parsed only when it is enabled.
 */
package com.talletia.hadooploader.loadconfigpaser;

import com.talletia.hadooploader.BulkloadRule;
import com.talletia.hadooploader.HadoopLoader;
import com.talletia.hadooploader.ReadConfigXML;
import com.talletia.hadooploader.Rule;
import com.talletia.hadooploader.checker.Checker;
import com.talletia.hadooploader.checker.DefaultChecker;
import com.talletia.hadooploader.postprocessor.PostProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

// 解析Rule
public class RulePaser {
    
    /**
     * Shared by every helper; parse and reflection failures are logged here and never rethrown.
     */
    private static final Log LOG = LogFactory.getLog(RulePaser.class);
    
    /**
     * Only static helpers exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private RulePaser() {
        
    }
    
    /**
     * Returns null when path, scaninterval or, with bulkload enabled, maxinterval or filesize is
     * not a valid number, so callers must check for null before using the result.
     */
    public static Rule getRule(Node ruleNode) {
        String name = RulePaser.getName(ruleNode);
        int index;
        try {
            // The index comes from the path element's text; blank or non-numeric text throws
            // NumberFormatException, which aborts the whole rule.
            index = RulePaser.getIndex(ruleNode);
        } catch (NumberFormatException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
        String poolIndex = RulePaser.getPoolIndex(ruleNode);
        String strScanInterval = RulePaser.getScanInterval(ruleNode);
        int scanInterval;
        // Blank text (empty or whitespace) falls back to the global scan interval. Text with
        // surrounding spaces such as " 30 " is not blank, and Integer.parseInt rejects it, so the
        // rule comes back null.
        if (StringUtils.isBlank(strScanInterval)) {
            scanInterval = HadoopLoader.CONFIG_PROPERTIES.getScanInterval();
        } else {
            try {
                scanInterval = Integer.parseInt(strScanInterval);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
                return null;
            }
        }
        String file = RulePaser.getFile(ruleNode);
        String type = RulePaser.getType(ruleNode);
        // Type must be on the Rule before readHdfsNameService and readDestInfo run, because both
        // branch on rule.getType().
        Rule rule = new Rule(name, index, file, type);
        rule.setPoolIndex(poolIndex);
        rule.setScanInterval(scanInterval);
        // Order is required: readChecker reads checkOkFileEnable set by readCheckOkFileEnable, and
        // readDestInfo reads the name service set by readHdfsNameService.
        RulePaser.readHdfsNameService(ruleNode, rule);
        RulePaser.readExtractEnable(ruleNode, rule);
        RulePaser.readCheckOkFileEnable(ruleNode, rule);
        RulePaser.readCompressedByLzoEnable(ruleNode, rule);
        RulePaser.readChecker(ruleNode, rule);
        RulePaser.readPostProcessor(ruleNode, rule);
        RulePaser.readOkFilePathAndRegion(ruleNode, rule);
        RulePaser.readCheckFailOkFile(ruleNode, rule);
        RulePaser.readDestInfo(ruleNode, rule);
        
        // bulkload配置
        boolean bulkloadEnable = RulePaser.getBulkloadEnable(ruleNode, rule);
        // getBulkloadEnable has already stored the flag on the rule, so a disabled rule still
        // carries false and simply gets no BulkloadRule.
        if (bulkloadEnable) {
            long bulkloadInterval;
            try {
                // Interval is parsed before file size, so when both are bad only the interval
                // error is logged before returning null.
                bulkloadInterval = RulePaser.getBulkLoadInterval(ruleNode);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
                return null;
            }
            long bulkloadFileSize;
            try {
                bulkloadFileSize = RulePaser.getBulkLoadFilesize(ruleNode);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
                return null;
            }
            RulePaser.readBulkLoadConfig(ruleNode, rule, bulkloadInterval, bulkloadFileSize);
        }
        
        return rule;
    }
    
    private static String getBulkLoadSeparator(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "bulkload/separator/text()");
    }
    
    private static String getBulkLoadDeleteSource(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "bulkload/deletesource/text()");
    }
    
    private static long getBulkLoadInterval(Node ruleNode) {
        // Long.parseLong with no trimming, so whitespace around the number counts as a parse
        // failure.
        return Long.parseLong(ReadConfigXML.getStringFromNode(ruleNode, "bulkload/maxinterval/text()"));
    }
    
    private static long getBulkLoadFilesize(Node ruleNode) {
        return Long.parseLong(ReadConfigXML.getStringFromNode(ruleNode, "bulkload/filesize/text()"));
    }
    
    /**
     * Combines the two pre-parsed numbers with the remaining bulkload text fields, which are
     * passed to BulkloadRule unvalidated.
     */
    private static void readBulkLoadConfig(Node ruleNode, Rule rule, long bulkloadInterval, long bulkloadFileSize) {
        String hbasename = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/tablename/text()");
        String bulkloadruletag = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/ruletag/text()");
        String columns = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/columns/text()");
        String rowkeyfield = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/rowkey/text()");
        String columnsexpression = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/columnsexpression/text()");
        String timeinfile = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/timeunit/text()");
        String sizeunit = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/sizeunit/text()");
        BulkloadRule bulkloadRule = new BulkloadRule(hbasename, bulkloadruletag, columns, rowkeyfield,
                columnsexpression, timeinfile, bulkloadInterval, bulkloadFileSize, sizeunit);
        String sepStr = RulePaser.getBulkLoadSeparator(ruleNode);
        // A blank separator leaves whatever separator BulkloadRule already has.
        if (!StringUtils.isBlank(sepStr)) {
            bulkloadRule.setSeparator(sepStr);
        }
        String isDeleteSourceStr = RulePaser.getBulkLoadDeleteSource(ruleNode);
        if (!StringUtils.isBlank(isDeleteSourceStr)) {
            // Only "true" in any case turns deletion on; "false", "yes" or anything else keeps
            // BulkloadRule's own default.
            if ("true".equalsIgnoreCase(isDeleteSourceStr)) {
                bulkloadRule.setDeleteSource(true);
            }
        }
        // Flag is tablename and ruletag joined by an underscore, e.g. table "t1" and tag "a" give
        // "t1_a".
        rule.setBulkLoadRuleFlag(hbasename + "_" + bulkloadruletag);
        rule.setBulkLoadRule(bulkloadRule);
    }

    private static boolean getBulkloadEnable(Node ruleNode, Rule rule) {
        String bulkLoadFlag = ReadConfigXML.getStringFromNode(ruleNode, "bulkload/enable/text()");
        // Only "Y" or "y" enables bulkload; blank, "N" or "true" all disable it.
        boolean bulkloadEnable = "Y".equalsIgnoreCase(bulkLoadFlag);
        rule.setBulkloadEnable(bulkloadEnable);
        return bulkloadEnable;
    }
    
    private static String getScanInterval(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "scaninterval/text()");
    }
    
    private static String getPoolIndex(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "poolindex/text()");
    }

    private static void readExtractEnable(Node ruleNode, Rule rule) {
        String extractFlag = ReadConfigXML.getStringFromNode(ruleNode, "extractflag/text()");
        // Opposite default to bulkload: only "N" or "n" disables, so a blank or misspelled flag
        // leaves extraction on.
        boolean extractEnable = !"N".equalsIgnoreCase(extractFlag);
        rule.setExtractEnable(extractEnable); // 默认是true，有extract
    }

    private static String getType(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "type/text()");
    }

    private static String getFile(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "file/text()");
    }

    private static String getName(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "name/text()");
    }

    private static int getIndex(Node ruleNode) {
        // Reads the path element, not an element named index.
        return Integer.parseInt(ReadConfigXML.getStringFromNode(ruleNode, "path/text()"));
    }

    // 定义是否使用ok文件校验机制:
    // 1.rule配置优先，Y为真，N为假，否则随全局属性。
    // 2.全局属性可控制默认情况的开启或关闭。
    private static void readCheckOkFileEnable(Node ruleNode, Rule rule) {
        String checkOkFileFlag = ReadConfigXML.getStringFromNode(ruleNode, "checkokfileflag/text()");
        // Trace: "y" gives true, "n" gives false, and blank gives true only when the global
        // setting equals 1; any other global value such as 0 or 2 gives false.
        boolean checkOkFileEnable = "Y".equalsIgnoreCase(checkOkFileFlag) || (!"N".equalsIgnoreCase(checkOkFileFlag)
                && HadoopLoader.CONFIG_PROPERTIES.getCheckOkFileEnable() == 1);
        rule.setCheckOkFileEnable(checkOkFileEnable);
    }
    
    // 定义被校验文件是用Lzo压缩过的:
    // 1.rule配置优先，Y为真，N为假，否则随全局属性。
    // 2.全局属性可控制默认情况的开启或关闭。
    private static void readCompressedByLzoEnable(Node ruleNode, Rule rule) {
        String compressedByLzoFlag = ReadConfigXML.getStringFromNode(ruleNode, "compressedbylzoflag/text()");
        // Same three-way rule as the ok-file flag, using the global LZO setting as the default.
        boolean compressedByLzoEnable = "Y".equalsIgnoreCase(compressedByLzoFlag) || (!"N".equalsIgnoreCase(compressedByLzoFlag)
                && HadoopLoader.CONFIG_PROPERTIES.getCompressedByLzoEnable() == 1);
        rule.setCompressedByLzoEnable(compressedByLzoEnable);
    }
    
    // 定义读取的数据文件校验类
    private static void readChecker(Node ruleNode, Rule rule) {
        Checker checker = null;
        String checkfileclass = ReadConfigXML.getStringFromNode(ruleNode, "checkfileclass/text()");
        // A checker is built only when ok-file checking is on; otherwise null is stored, so users
        // of the checker must check the enable flag first. Class.newInstance needs an accessible
        // no-argument constructor, and its failures fall back to DefaultChecker.
        if (rule.getCheckOkFileEnable() && StringUtils.isNotBlank(checkfileclass)) {
            try {
                checker = (Checker) Class.forName(checkfileclass).newInstance();
            } catch (ClassNotFoundException e) {
                LOG.error("CheckFileClass was not found, use the default checker.");
                checker = new DefaultChecker();
            } catch (InstantiationException e) {
                LOG.error(e.getMessage(), e);
                checker = new DefaultChecker();
            } catch (IllegalAccessException e) {
                LOG.error(e.getMessage(), e);
                checker = new DefaultChecker();
            }
        } else if (rule.getCheckOkFileEnable() && StringUtils.isBlank(checkfileclass)) {
            LOG.info("CheckFileClass is blank, use the default checker.");
            checker = new DefaultChecker();
        }
        rule.setCheckFileClassInstance(checker);
    }

    // 定义传输完成后的后期处理类
    private static void readPostProcessor(Node ruleNode, Rule rule) {
        PostProcessor postProcessor = null;
        String fileOkClass = ReadConfigXML.getStringFromNode(ruleNode, "fileokclass/text()");
        // Unlike the checker, there is no default: a blank class name or any caught reflection
        // failure leaves null on the rule.
        if (StringUtils.isNotBlank(fileOkClass)) {
            try {
                postProcessor = (PostProcessor) Class.forName(fileOkClass).newInstance();
            } catch (ClassNotFoundException e) {
                LOG.error("FileOkClass was not found, will do nothing after upload.");
            } catch (InstantiationException e) {
                LOG.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        rule.setFileOkClassInstance(postProcessor);
    }

    // 定义目的数据存放的地址信息
    private static void readDestInfo(Node ruleNode, Rule rule) {
        // Only "hdfs" in any case fills destination info; other types are logged, but getRule
        // still returns the rule with the destination unset.
        String type = rule.getType();
        if ("hdfs".equalsIgnoreCase(type)) {
            RulePaser.readHdfsDestInfo(ruleNode, rule);
        } else {
            LOG.error("Rule type is wrong!");
        }
    }

    // rule中配置的HdfsNameService优先，未配置时使用全局默认的HdfsNameService
    private static void readHdfsNameService(Node ruleNode, Rule rule) {
        // Precedence is the rule's nameservice element, then the global default; if both are blank
        // the rule's name service is not set. Non-hdfs types skip this entirely.
        String type = rule.getType();
        if ("hdfs".equalsIgnoreCase(type)) {
            String nameservice = RulePaser.getHdfsNameService(ruleNode);
            if (!StringUtils.isBlank(nameservice)) {
                rule.setHdfsNameService(nameservice);
            } else {
                nameservice = HadoopLoader.CONFIG_PROPERTIES.getDefaultNameservice();
                if (!StringUtils.isBlank(nameservice)) {
                    rule.setHdfsNameService(nameservice);
                }
            }
        }
    }

    private static String getHdfsNameService(Node ruleNode) {
        return ReadConfigXML.getStringFromNode(ruleNode, "nameservice/text()");
    }

    private static void readHdfsDestInfo(Node ruleNode, Rule rule) {
        String path = ReadConfigXML.getStringFromNode(ruleNode, "dest/path/text()");
        String pathTmp = ReadConfigXML.getStringFromNode(ruleNode, "dest/pathTmp/text()");
        String region = ReadConfigXML.getStringFromNode(ruleNode, "dest/region/text()");
        // Depends on readHdfsNameService having run earlier in getRule; when no name service was
        // set, the paths are stored exactly as read.
        String nameservice = rule.getHdfsNameService();
        if (!StringUtils.isBlank(nameservice)) {
            // Only path and pathTmp get the prefix; region is stored unchanged.
            path = RulePaser.addNameService(path, nameservice);
            pathTmp = RulePaser.addNameService(pathTmp, nameservice);
        }
        rule.setDestPath(path);
        rule.setDestPathTmp(pathTmp);
        rule.setRegion(region);
    }
    
    // 给以/开头的路径加上hdfs:/和nameservice组成的前缀
    private static String addNameService(String path, String nameservice) {
        // Only absolute paths are prefixed. Rule stores nameservice "ns1" as "/ns1", so "/data"
        // becomes "hdfs://ns1/data".
        if (path.startsWith("/")) {
            // Plain concatenation with "hdfs:/", so the slashes between scheme and path come only
            // from the nameservice value and the path itself; paths not starting with "/" are
            // returned unchanged.
            path = "hdfs:/" + nameservice + path;
        }
        return path;
    }
    
    // 定义被校验失败数据文件的ok文件路径
    private static void readCheckFailOkFile(Node ruleNode, Rule rule) {
        String checkFailOkFileDest = ReadConfigXML.getStringFromNode(ruleNode,
                "checkfailfiledest/path/text()");
        String checkFailOkFileRegion = ReadConfigXML.getStringFromNode(ruleNode,
                "checkfailfiledest/region/text()");
        // Stored exactly as read, with no name-service prefix even for hdfs rules.
        rule.setCheckFailOkFileDestPath(checkFailOkFileDest);
        rule.setCheckFailOkFileRegion(checkFailOkFileRegion);
    }

    // 定义okfile放置的目录
    private static void readOkFilePathAndRegion(Node ruleNode, Rule rule) {
        String okFileDestPath = ReadConfigXML.getStringFromNode(ruleNode, "okfiledest/path/text()");
        String okFileRegion = ReadConfigXML.getStringFromNode(ruleNode, "okfiledest/region/text()");
        // Also stored without the name-service prefix that destination paths receive.
        rule.setOkFileDestPath(okFileDestPath);
        rule.setOkFileRegion(okFileRegion);
    }
}
