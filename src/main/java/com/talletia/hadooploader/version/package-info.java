/**
 * Gives the version package its build metadata through a package-level annotation.
 */
@VersionAnnotation(version = "7.4.1", revision = "Unknown", user = "builder", date = "Mon Jul 31 17:00:23 CST 2017", url = "file:///home/builder/jenkins/workspace/HadoopLoader")
package com.talletia.hadooploader.version;
