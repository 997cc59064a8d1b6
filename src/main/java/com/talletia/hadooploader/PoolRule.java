/*
 * Holds one entry of a filter rule pool: a position, a handling count, a priority from 1 to 10,
 * and an index key assigned after construction. checkValid enforces those ranges, and log dumps
 * the fields at debug level.
 */
package com.talletia.hadooploader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 过滤规则数组中每个具体规则元素
 */
public class PoolRule {
    private static final Log LOG = LogFactory.getLog(PoolRule.class);

    private int index;
    /**
     * Not set by the constructor; it stays null until setIndexKey is called, and checkValid does
     * not examine it.
     */
    private String indexKey;
    private int handleNumber;
    private int priority;

    public PoolRule(int index, int handleNumber, int priority) {
        this.index = index;
        this.handleNumber = handleNumber;
        this.priority = priority;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    void setIndexKey(String indexKey) {
        this.indexKey = indexKey;
    }

    String getIndexKey() {
        return indexKey;
    }

    int getHandleNumber() {
        return handleNumber;
    }

    int getPriority() {
        return priority;
    }

    /**
     * Checks index, then handleNumber, then priority, and stops at the first failure; e.g. index
     * 3, handleNumber 2, priority 11 passes the first two checks and fails the 1..10 range.
     */
    boolean checkValid() {
        if (index < 1) {
            LOG.error("checkPoolRuleValid failed: index is Wrong");
            return false;
        }
        if (handleNumber < 1) {
            LOG.error("checkPoolRuleValid failed: handleNumber is Wrong");
            return false;
        }
        if (priority < 1 || priority > 10) {
            LOG.error("checkPoolRuleValid failed: priority is Wrong");
            return false;
        }
        return true;
    }

    public void log() {
        LOG.debug("PoolRule index: " + index);
        LOG.debug("PoolRule indexKey: " + indexKey);
        LOG.debug("PoolRule handleNumber: " + handleNumber);
        LOG.debug("PoolRule priority: " + priority);
        LOG.debug("*********************************************************************************************************************");
    }
}
