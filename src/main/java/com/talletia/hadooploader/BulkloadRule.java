/*
 * Holds one bulk-load rule: target table, tag, column list, row-key and column expressions, a size
 * limit and a time interval each given with a unit letter, a separator and a delete-source flag.
 * The constructor stores the values as given, except that it rewrites the row key and column
 * expression with changeFormat. checkValue must run before the units can be used, because only it
 * turns the unit letters into timeUnit and sizeUnit. isConfigChange and isTimeChange compare two
 * rules on separate groups of fields, so a caller can tell which kind of setting differs.
 */
package com.talletia.hadooploader;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkloadRule {
    private static final Log	LOG				= LogFactory.getLog(BulkloadRule.class);

    private String				tableName;
    private String				ruleTag;

    private String				columns;
    private String				rowKey;
    private String				columnsExpression;

    private long				maxFileSize;
    private String				strSizeUnit;
    /**
     * Bytes per unit letter: 1024 for K, 1048576 for M and 1073741824 for G. The G value still
     * fits in an int.
     */
    private int					sizeUnit;

    private long				maxInterval;
    private String				strTimeUnit;
    private TimeUnit			timeUnit;

    /**
     * Defaults to the empty string so that isConfigChange can call equals on it even if
     * setSeparator was never called.
     */
    private String				separator		= "";
    private Boolean				deleteSource	= false;

    public BulkloadRule(String tableName, String ruleTag, String columns, String rowKey, String columnsExpression, String strTimeUnit, long maxInterval, long maxFileSize, String strSizeUnit) {
        this.tableName = tableName;
        this.ruleTag = ruleTag;
        this.columns = columns;
        // A null rowKey or columnsExpression throws NullPointerException here, because
        // changeFormat splits its input.
        this.rowKey = changeFormat(rowKey);
        this.columnsExpression = changeFormat(columnsExpression);
        this.strTimeUnit = strTimeUnit;
        this.maxInterval = maxInterval;
        this.maxFileSize = maxFileSize;
        this.strSizeUnit = strSizeUnit;
    }

    /**
     * True when any of four fields differs: columns, the escaped row key, the escaped column
     * expression or the separator. Table name, tag, limits and deleteSource are not compared. A
     * null argument throws NullPointerException.
     */
    boolean isConfigChange(BulkloadRule bulkloadRule) {
        return !this.columns.equals(bulkloadRule.getColumns()) ||
                !this.rowKey.equals(bulkloadRule.getRowKey()) ||
                !this.columnsExpression.equals(bulkloadRule.getColumnsExpression()) ||
                !this.separator.equals(bulkloadRule.getSeparator());
    }

    /**
     * Looks at the interval, its time unit and the resolved byte multiplier. sizeUnit stays 0 and
     * timeUnit null until checkValue has run, so both rules should be validated before comparing.
     */
    boolean isTimeChange(BulkloadRule bulkloadRule) {
        return this.maxInterval != bulkloadRule.getMaxInterval() ||
                this.timeUnit != bulkloadRule.getTimeUnit() ||
                this.sizeUnit != bulkloadRule.getSizeUnit();
    }

    /**
     * Splits on commas and wraps each part as \<part\>, turning every $ in a part into three
     * backslashes followed by $. The parts are then joined again with commas. For example, "a,$b"
     * gives \<a\>,\<\\\$b\>. An empty input splits into one empty part and yields \<\>, which
     * checkValue treats as empty. Trailing empty parts are dropped by split, so "a," gives \<a\>.
     */
    private String changeFormat(String input) {
        StringBuilder strBuilder = new StringBuilder();

        String[] strs = input.split(",");
        for (String str : strs) {
            // \<columns\>
            strBuilder.append("\\<");
            strBuilder.append(str.replace("$", "\\\\\\$"));
            strBuilder.append("\\>");
            strBuilder.append(",");
        }
        // Removes only the comma that was appended after the last part.
        strBuilder.deleteCharAt(strBuilder.lastIndexOf(","));

        return strBuilder.toString();

    }

    /**
     * Letters match case-insensitively. A null or unknown letter returns false and leaves timeUnit
     * unchanged. Here M means minutes, while in checkSizeUnit it means 1024 * 1024.
     */
    private boolean checkTimeUnit() {
        if ("S".equalsIgnoreCase(this.strTimeUnit)) {
            timeUnit = TimeUnit.SECONDS;
            return true;
        } else if ("M".equalsIgnoreCase(this.strTimeUnit)) {
            timeUnit = TimeUnit.MINUTES;
            return true;
        } else if ("H".equalsIgnoreCase(this.strTimeUnit)) {
            timeUnit = TimeUnit.HOURS;
            return true;
        } else if ("D".equalsIgnoreCase(this.strTimeUnit)) {
            timeUnit = TimeUnit.DAYS;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkSizeUnit() {
        if ("K".equalsIgnoreCase(this.strSizeUnit)) {
            sizeUnit = 1024;
            return true;
        } else if ("M".equalsIgnoreCase(this.strSizeUnit)) {
            sizeUnit = 1024 * 1024;
            return true;
        } else if ("G".equalsIgnoreCase(this.strSizeUnit)) {
            sizeUnit = 1024 * 1024 * 1024;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order and stop at the first failure, logging which check failed. The unit
     * checks come last, so timeUnit and sizeUnit are set only when every earlier field passes.
     * Zero is accepted for both maxInterval and maxFileSize. A null tableName or columns throws
     * NullPointerException.
     */
    boolean checkValue() {
        if (tableName.isEmpty()) {
            LOG.error("checkValid failed: tableName is empty");
            return false;
        }

        if (columns.isEmpty()) {
            LOG.error("checkValid failed: columns is empty");
            return false;
        }

        // Compares against what changeFormat produces for an empty string, because the constructor
        // has already rewritten the raw value.
        if (rowKey.equals("\\<\\>")) {
            LOG.error("checkValid failed: rowKey is empty");
            return false;
        }

        if (columnsExpression.equals("\\<\\>")) {
            LOG.error("checkValid failed: columnsExpression is empty");
            return false;
        }

        if (maxInterval < 0) {
            LOG.error("checkValid failed: maxInterval is wrong");
            return false;
        }

        if (maxFileSize < 0) {
            LOG.error("checkValid failed: maxFileSize is wrong");
            return false;
        }

        if (!checkTimeUnit()) {
            LOG.error("checkValid failed: timeUnit is wrong");
            return false;
        }

        if (!checkSizeUnit()) {
            LOG.error("checkValid failed: sizeUnit is wrong");
            return false;
        }

        return true;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumns() {
        return columns;
    }

    public String getRowKey() {
        return rowKey;
    }

    public String getColumnsExpression() {
        return columnsExpression;
    }

    long getMaxFileSize() {
        return maxFileSize;
    }

    public long getMaxInterval() {
        return maxInterval;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    int getSizeUnit() {
        return sizeUnit;
    }

    public Boolean getDeleteSource() {
        return deleteSource;
    }

    public void setDeleteSource(Boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    /**
     * Writes every field at debug level and ends with a divider line, so consecutive rules stay
     * apart in the log.
     */
    public void log() {
        LOG.debug("tableName: " + tableName);
        LOG.debug("ruleTag: " + ruleTag);
        LOG.debug("columns: " + columns);
        LOG.debug("rowKey: " + rowKey);
        LOG.debug("columnsExpression: " + columnsExpression);

        LOG.debug("maxInterval: " + maxInterval);
        LOG.debug("strTimeUnit: " + strTimeUnit);
        LOG.debug("timeUnit: " + timeUnit);

        LOG.debug("maxFileSize: " + maxFileSize);
        LOG.debug("strSizeUnit: " + strSizeUnit);
        LOG.debug("sizeUnit: " + sizeUnit);

        LOG.debug("separator: " + separator);

        LOG.debug("deleteSource: " + deleteSource);
        LOG.debug("*********************************************************************************************************************");
    }
}
