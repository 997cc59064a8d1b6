/*
 * Holds one download rule: where request files are found and how they are named, where they go
 * afterwards, the destination and temporary directories, whether a request line may override them,
 * how many loop passes to skip between runs, and an optional named pool. DownloadProcess copies
 * the rule for each request line and fills the per-line destination fields on the copy, so a
 * request never changes the configured rule.
 */
package com.talletia.hadooploader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownLoadRule {
    private static final Log LOG = LogFactory.getLog(DownLoadRule.class);

    private String reqFilePath = "";
    private String reqFileName = "";
    private String reqFileBackupPath = "";
    private String destTemp = "";
    private String dest = "";
    /**
     * When true, parseReqLine stores the second and third space-separated tokens of a request line
     * in destInReq and destTempInReq on the per-line copy.
     */
    private boolean destInReqEnable = false;
    private String destTempInReq = "";
    private String destInReq = "";
    /**
     * Counts passes of the one-second download loop, not seconds. With 0 the rule runs every pass,
     * and with 3 it skips three passes and runs on the fourth. checkValid rejects negative values.
     */
    private int scanInterval;
    private String poolIndex;
    /**
     * DownloadProcess looks the named pool up by this key, not by poolIndex. checkValid requires
     * it to be a key of DownLoadConfig.rulePoolMap whenever poolIndex is non-blank.
     */
    private String poolIndexKey;

    /**
     * Copies the path settings and the in-request flag. The two in-request destinations keep their
     * empty initial values, and the interval and pool fields stay unset. DownloadProcess reads the
     * pool settings from the original rule.
     */
    DownLoadRule(DownLoadRule rule) {
        this.reqFilePath = rule.reqFilePath;
        this.reqFileName = rule.reqFileName;
        this.reqFileBackupPath = rule.reqFileBackupPath;
        this.destTemp = rule.destTemp;
        this.dest = rule.dest;
        this.destInReqEnable = rule.destInReqEnable;

    }

    public DownLoadRule() {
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

    int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public void setReqFilePath(String reqFilePath) {
        this.reqFilePath = reqFilePath;
    }

    public void setReqFileName(String reqFileName) {
        this.reqFileName = reqFileName;
    }

    public void setReqFileBackupPath(String reqFileBackupPath) {
        this.reqFileBackupPath = reqFileBackupPath;
    }

    public void setDestTemp(String destTemp) {
        this.destTemp = destTemp;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    String getDestTemp() {
        return destTemp;
    }

    String getReqFileBackupPath() {
        return reqFileBackupPath;
    }

    String getReqFileName() {
        return reqFileName;
    }

    String getReqFilePath() {
        return reqFilePath;
    }

    public String getDest() {
        return dest;
    }

    public void setDestInReqEnable(boolean destInReqEnable) {
        this.destInReqEnable = destInReqEnable;
    }

    boolean getDestInReqEnable() {
        return destInReqEnable;
    }

    void setDestTempInReq(String destTempInReq) {
        this.destTempInReq = destTempInReq;
    }

    void setDestInReq(String destInReq) {
        this.destInReq = destInReq;
    }

    String getDestTempInReq() {
        return destTempInReq;
    }

    String getDestInReq() {
        return destInReq;
    }

    /**
     * Returns false and logs the reason for a negative interval, or for a non-blank poolIndex
     * whose poolIndexKey is not a configured pool. A blank poolIndex skips the pool check, and
     * such a rule uses the shared download pool.
     */
    boolean checkValid() {
        if (scanInterval < 0) {
            LOG.error("DownLoadRule failed: scanInterval<0");
            return false;
        }

        if (!StringUtils.isBlank(poolIndex) && !DownLoadConfig.rulePoolMap.keySet().contains(poolIndexKey)) {
            LOG.error("DownLoadRule failed: poolIndex is Wrong");
            return false;
        }
        return true;
    }

    public void log() {
        LOG.debug("downrule reqFilePath: " + this.reqFilePath);
        LOG.debug("downrule reqFileName: " + this.reqFileName);
        LOG.debug("downrule reqFileBackupPath: " + this.reqFileBackupPath);
        LOG.debug("downrule destTemp: " + this.destTemp);
        LOG.debug("downrule dest: " + this.dest);
        LOG.debug("downrule destInReqEnable: " + this.destInReqEnable);
        LOG.debug("downrule destTempInReq: " + this.destTempInReq);
        LOG.debug("downrule destInReq: " + this.destInReq);
        LOG.debug("downrule scanInterval: " + this.scanInterval);
        LOG.debug("downrule poolIndex: " + this.poolIndex);
        LOG.debug("downrule poolIndexKey: " + this.poolIndexKey);
        LOG.debug("*********************************************************************************************************************");
    }
}
