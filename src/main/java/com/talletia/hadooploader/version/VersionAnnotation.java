package com.talletia.hadooploader.version;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Build information of this package, set in package-info.java and read by VersionInfo.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface VersionAnnotation {
    String version();

    String revision();

    String user();

    String date();

    String url();
}
