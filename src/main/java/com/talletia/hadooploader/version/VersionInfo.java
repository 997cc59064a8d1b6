/*
 * Reads this package's VersionAnnotation once when the class loads and hands out its version and
 * date through static getters.
 */
package com.talletia.hadooploader.version;

/**
 * Reads the VersionAnnotation of this package.
 */
public class VersionInfo {
    private static final VersionAnnotation VERSION = VersionInfo.class.getPackage()
            .getAnnotation(VersionAnnotation.class);

    private VersionInfo() {
    }

    public static String getVersion() {
        return VERSION.version();
    }

    public static String getDate() {
        return VERSION.date();
    }
}
