/*
 * Holds the settings of one load rule: the source path key, the filename pattern to match,
 * destination and temporary paths, and ok-file handling. It also carries a checker and
 * post-processor, a scan interval, an optional rule pool reference and optional bulkload settings.
 * Only name, pathIndex, filePattern and type come through the constructor; everything else is
 * filled in through setters. checkValid and checkBulkloadValid then compare these values against
 * maps held in LoadConfig.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.checker.Checker;
import com.talletia.hadooploader.postprocessor.PostProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

public class Rule {

    private static final Log LOG = LogFactory.getLog(Rule.class);
    /**
     * Final and assigned only in the constructor.
     */
    private final String type;
    private String name;
    private int pathIndex = 0;
    /**
     * Package-private, like destPath and fileSystem, so classes in this package can read or
     * replace it without accessors.
     */
    String filePattern;
    //标记是否需要检验输出文件是否正确生成
    private boolean checkOkFileEnable = false;
    //标记是否需要lzo压缩
    private boolean compressedByLzoEnable = false;
    /**
     * Must be non-blank, or checkValid rejects the rule.
     */
    String destPath;
    private String region;
    /**
     * Must be non-blank when checkOkFileEnable is true; otherwise checkValid fails.
     */
    private String okFileDestPath;
    private String okFileRegion;
    private String checkFailOkFileDestPath;
    private String checkFailOkFileDestRegion;
    FileSystem fileSystem;
    private Configuration configuration;

    //该规则需要校验文件和处理的过程
    private Checker checker;
    private PostProcessor postProcessor;

    /**
     * Set only through the package-private setter; log prints it under the label "path".
     */
    private String srcPathKey;
    /**
     * Required by checkValid: a blank value rejects the rule.
     */
    private String destPathTmp;

    //标记是否在上传之前解压缩
    private boolean extractEnable = true;

    //该规则的扫描间隔
    private int scanInterval;

    //过滤条件的matchNumber
    private String poolIndex;
    //转换成 RulePool 这个相应的 matchNumber 时候返回的索引
    private String poolIndexKey;

    /**
     * Starts empty, but setHdfsNameService always stores a value beginning with a slash.
     */
    private String hdfsNameService = "";

    //标记是否在上传之后进行bulkload
    private boolean bulkloadEnable = false;

    //该规则对应的bulkload处理
    private BulkloadRule bulkloadRule;

    //bulkload规则的标识
    private String bulkLoadRuleFlag;


    /**
     * 构造函数
     *
     * @param name      处理规则
     * @param pathIndex 路径索引
     * @param file      文件名正则表达式
     * @param type      异常重做or日常处理
     */
    public Rule(String name, int pathIndex, String file, String type) {
        this.name = name;
        this.pathIndex = pathIndex;
        this.filePattern = file;
        this.type = type;
    }

    /**
     * 判断指定的处理规则是否合法
     */
    boolean checkValid() {
        if (StringUtils.isBlank(filePattern)) {
            LOG.error("checkValid failed: file pattern is null");
            return false;
        }
        // pathIndex must already be a key of LoadConfig.pathMapApp, so that map has to be
        // populated before this check runs.
        if (!LoadConfig.pathMapApp.containsKey(pathIndex)) {
            LOG.error("checkValid failed: path index is invalid");
            return false;
        }
        if (StringUtils.isBlank(destPathTmp)) {
            LOG.error("checkValid failed: pathTmp is null");
            return false;
        }
        if (StringUtils.isBlank(destPath)) {
            LOG.error("checkValid failed: path is null");
            return false;
        }

        // The ok-file destination is only demanded when ok-file checking is enabled; the region
        // fields are not checked.
        if (checkOkFileEnable && StringUtils.isBlank(okFileDestPath)) {
            LOG.error("checkValid failed: checkokfileflag is Y but okFileDestPath is null");
            return false;
        }

        // Zero passes; only negative intervals are rejected.
        if (scanInterval < 0) {
            LOG.error("checkValid failed: scanInterval<0");
            return false;
        }

        // A pool reference is optional. When poolIndex is non-blank, it is poolIndexKey, set
        // separately through setPoolIndexKey, that must be present in LoadConfig.rulePoolMap.
        if (!StringUtils.isBlank(poolIndex))
            if (!(LoadConfig.rulePoolMap.keySet().contains(poolIndexKey))) {
                LOG.error("checkValid failed: poolIndex is Wrong");
                return false;
            }
        return true;
    }

    /**
     * 判断指定的bulkload处理规则是否合法
     */
    boolean checkBulkloadValid() {
        // Refuses a flag that is already present in LoadConfig.newBulkloadRuleMap, so a duplicate
        // bulkload flag fails validation.
        if (LoadConfig.newBulkloadRuleMap.keySet().contains(bulkLoadRuleFlag)) {
            LOG.error("checkValid failed: bulkLoadRuleFlag " + bulkLoadRuleFlag +" already existed");
            return false;
        }

        // checkValue is called directly on bulkloadRule, so setBulkLoadRule must have supplied a
        // rule before this check.
        if (!bulkloadRule.checkValue()) {
            LOG.error("checkValid failed: bulkLoadRule is wrong");
            return false;
        }

        return true;
    }

    public String getBulkLoadRuleFlag() {
        return bulkLoadRuleFlag;
    }

    public void setBulkLoadRuleFlag(String bulkLoadRuleFlag) {
        this.bulkLoadRuleFlag = bulkLoadRuleFlag;
    }

    public BulkloadRule getBulkLoadRule() {
        return bulkloadRule;
    }

    public void setBulkLoadRule(BulkloadRule bulkloadRule) {
        this.bulkloadRule = bulkloadRule;
    }

    boolean isBulkloadEnable() {
        return bulkloadEnable;
    }

    public void setBulkloadEnable(boolean bulkloadEnable) {
        this.bulkloadEnable = bulkloadEnable;
    }

    String getPoolIndex() {
        return poolIndex;
    }

    public void setPoolIndex(String poolIndex) {
        this.poolIndex = poolIndex;
    }

    String getPoolIndexKey() {
        return poolIndexKey;
    }

    void setPoolIndexKey(String poolIndexKey) {
        this.poolIndexKey = poolIndexKey;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public String getName() {
        return name;
    }

    int getPathIndex() {
        return pathIndex;
    }

    String getFilePattern() {
        return filePattern;
    }

    public String getType() {
        return type;
    }

    public boolean getCheckOkFileEnable() {
        return checkOkFileEnable;
    }

    public void setCheckOkFileEnable(boolean checkokfileenable) {
        this.checkOkFileEnable = checkokfileenable;
    }

    boolean getCompressedByLzoEnable() {
        return compressedByLzoEnable;
    }

    public void setCompressedByLzoEnable(boolean compressedbylzoflag) {
        this.compressedByLzoEnable = compressedbylzoflag;
    }

    public String getDestPathTmp() {
        return destPathTmp;
    }

    public void setDestPathTmp(String pathTmp) {
        this.destPathTmp = pathTmp;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String path) {
        this.destPath = path;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    String getOkFileDestPath() {
        return okFileDestPath;
    }

    public void setOkFileDestPath(String path) {
        this.okFileDestPath = path;
    }

    String getOkFileRegion() {
        return okFileRegion;
    }

    public void setOkFileRegion(String region) {
        this.okFileRegion = region;
    }

    String getCheckFailOkFileDestPath() {
        return checkFailOkFileDestPath;
    }

    public void setCheckFailOkFileDestPath(String path) {
        this.checkFailOkFileDestPath = path;
    }

    String getCheckFailOkFileRegion() {
        return checkFailOkFileDestRegion;
    }

    public void setCheckFailOkFileRegion(String region) {
        this.checkFailOkFileDestRegion = region;
    }

    /**
     * Returns the checker field; log reports its class name as the "check file class".
     */
    Checker getCheckFileClassInstance() {
        return checker;
    }

    public void setCheckFileClassInstance(Checker checker) {
        this.checker = checker;
    }

    PostProcessor getFileOkClassInstance() {
        return postProcessor;
    }

    public void setFileOkClassInstance(PostProcessor postProcessor) {
        this.postProcessor = postProcessor;
    }

    String getSrcPathKey() {
        return srcPathKey;
    }

    void setSrcPathKey(String srcPathKey) {
        this.srcPathKey = srcPathKey;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration conf) {
        this.configuration = conf;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    void setFileSystem(FileSystem fs) {
        this.fileSystem = fs;
    }

    boolean isExtractEnable() {
        return extractEnable;
    }

    public void setExtractEnable(boolean extractflag) {
        this.extractEnable = extractflag;
    }

    public String getHdfsNameService() {
        return hdfsNameService;
    }

    /**
     * Normalises to a leading slash: ns1 becomes /ns1, /ns1 is kept, and an empty string becomes
     * /. The argument must not be null, because startsWith is called on it.
     */
    public void setHdfsNameService(String hdfsNameService) {
        if (!hdfsNameService.startsWith("/"))
                hdfsNameService = "/" + hdfsNameService;
        this.hdfsNameService = hdfsNameService;
    }

    /**
     * Writes most fields at debug level; fileSystem, configuration, bulkloadRule and
     * bulkLoadRuleFlag are not printed.
     */
    public void log() {
        LOG.debug("rule name: " + this.name);
        LOG.debug("path index: " + this.pathIndex);
        LOG.debug("path: " + this.srcPathKey);
        LOG.debug("file: " + this.filePattern);
        LOG.debug("type: " + this.type);
        LOG.debug("extractflag: " + this.extractEnable);
        LOG.debug("checkokfileflag: " + this.checkOkFileEnable);
        LOG.debug("compressedbylzoflag: " + this.compressedByLzoEnable);
        // Checker and post-processor are optional, so each is null-checked before getClass is used
        // to log its class name.
        if (this.checker == null) {
            LOG.debug("check file class: null");
        } else {
            LOG.debug("check file class: " + this.checker.getClass().getName());
        }
        if (this.postProcessor == null) {
            LOG.debug("file ok class: null");
        } else {
            LOG.debug("file ok class: " + this.postProcessor.getClass().getName());
        }
        LOG.debug("dest tmp path: " + this.destPathTmp);
        LOG.debug("dest path: " + this.destPath);
        LOG.debug("region: " + this.region);
        LOG.debug("okfile dest path: " + this.okFileDestPath);
        LOG.debug("okfile region: " + this.okFileRegion);
        LOG.debug("check fail file dest path: " + this.checkFailOkFileDestPath);
        LOG.debug("check fail file region: " + this.checkFailOkFileDestRegion);
        LOG.debug("scanInterval: " + this.scanInterval);
        LOG.debug("poolIndex: " + this.poolIndex);
        LOG.debug("poolIndexKey: " + this.poolIndexKey);
        LOG.debug("bulkloadEnable: " + this.bulkloadEnable);
        LOG.debug("hdfsNameService: " + this.hdfsNameService);
        LOG.debug("*********************************************************************************************************************");
    }
}
