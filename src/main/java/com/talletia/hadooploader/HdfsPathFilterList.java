/*
 * Expands an HDFS path or glob into the string forms of the matching paths, optionally narrowed by
 * an HdfsPathFilter built from a regex. The file system is resolved once from the URL's scheme and
 * authority with a default Configuration.
 */
package com.talletia.hadooploader;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

class HdfsPathFilterList {
    private static final Log LOG = LogFactory.getLog(HdfsPathFilterList.class);

    private final FileSystem fs;
    private String url;

    HdfsPathFilterList(String url) throws IOException {
        this.url = url;
        fs = FileSystem.get(URI.create(url), new Configuration());
    }

    public List<String> list(String regex) throws IOException {
        LOG.debug("search Hdfs path: " + url + " by " + regex);
        FileStatus[] statuses = fs.globStatus(new Path(url), new HdfsPathFilter(regex));
        // globStatus can return null, for example when a path without wildcards does not exist.
        // That case becomes an empty list, so callers need no null check.
        if (statuses == null) {
            return new ArrayList<>();
        }
        return getStrings(statuses);
    }

    public List<String> list() throws IOException {
        LOG.debug("search Hdfs path: " + url);
        FileStatus[] statuses = fs.globStatus(new Path(url));
        if (statuses == null) {
            return new ArrayList<>();
        } else {
            return getStrings(statuses);
        }
    }

    private List<String> getStrings(FileStatus[] statuses) {
        Path[] listPaths = FileUtil.stat2Paths(statuses);
        List<String> matchPaths = new ArrayList<>();
        for (Path path : listPaths) {
            matchPaths.add(path.toString());
        }
        return matchPaths;
    }
}
