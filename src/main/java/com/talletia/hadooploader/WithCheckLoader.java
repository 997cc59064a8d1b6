/*
 * Wraps another Loader so that it runs only after a check on the named ok-file passes; the checker
 * is AlwaysTrueChecker unless setChecker replaces it before load is called.
 */
package com.talletia.hadooploader;

import com.talletia.hadooploader.checker.AlwaysTrueChecker;
import com.talletia.hadooploader.checker.Checker;

import java.io.IOException;
import java.util.zip.DataFormatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WithCheckLoader implements Loader
{
    private static final Log LOG = LogFactory.getLog(WithCheckLoader.class);
    private Loader loader;

    private Checker checker = new AlwaysTrueChecker();

    private String okFilePathName;

    WithCheckLoader(Loader loader,String okFilePathName)
    {
        this.loader = loader;
        this.okFilePathName = okFilePathName;

    }

    @Override
    public void load() throws DataFormatException, IOException, ClassNotFoundException
    {
        LOG.info("Start to check file "+okFilePathName);
        // When the check fails, the wrapped loader is never called and a DataFormatException is
        // thrown instead.
        if (checker.check(okFilePathName))
        {
            LOG.info("File "+okFilePathName+" check successful.");
            loader.load();
            return;
        }
        LOG.error("File "+okFilePathName+" check failed!");
        throw new DataFormatException("check file failed");
    }



    void setChecker(Checker checker)
    {
        this.checker = checker;
    }


}
