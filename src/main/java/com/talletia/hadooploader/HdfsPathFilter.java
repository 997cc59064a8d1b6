package com.talletia.hadooploader;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Accepts a path whose name matches the regex as a whole, as LoaderUtil.getAllFiles matches names.
 */
class HdfsPathFilter implements PathFilter {
    private final String regex;

    HdfsPathFilter(String regex) {
        this.regex = regex;
    }

    @Override
    public boolean accept(Path path) {
        return path.getName().matches(regex);
    }
}
