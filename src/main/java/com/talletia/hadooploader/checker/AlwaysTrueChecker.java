package com.talletia.hadooploader.checker;

/**
 *
 * <b> 功能描述：不做检查，始终返回true</b>
 *
 */
public class AlwaysTrueChecker implements Checker{

    /**
     * 检查是否满足加入需求
     *
     * @param okFilePathName 文件ok路径名称
     * @return 始终返回true
     */
    @Override
    public boolean check(String okFilePathName) {
        // Ignores the path, so even a null or missing ok file passes.
        return true;
    }
}
