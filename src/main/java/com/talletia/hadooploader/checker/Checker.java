/*
 * Contract for deciding, from an ok-file path, whether its data passes.
 */
package com.talletia.hadooploader.checker;

public interface Checker {
    /**
     * 检查是否满足加入需求
     */
    boolean check(String okFilePathName);
}
