/*
 * Moves or copies a local file into a backup tree, building the target path from the source path,
 * the configured source root and the backup root. The target directory is created first, and an
 * existing target is replaced. Callers get the absolute target path, or null when the move or copy
 * failed.
 */
package com.talletia.hadooploader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FileBackuper {
    private static final Log LOG = LogFactory.getLog(FileBackuper.class);

    private FileBackuper() {
    }

    static String backupFile(String srcFileNameWithPath, String srcRootPathByConfig, String destPathToBackup, boolean delSrcFile) {
        return backupFile(srcFileNameWithPath, "", srcRootPathByConfig, destPathToBackup, delSrcFile);
    }

    /**
     * With an empty destFileName, the whole source path is mapped through
     * LoaderUtil.replaceAtBeginning against the configured root and appended to the backup root.
     * Otherwise only the source directory is mapped, and destFileName replaces the file name. That
     * second form needs a "/" in the source path: without one, lastIndexOf returns -1 and
     * substring(0, -1) throws.
     */
    static String backupFile(String srcFileNameWithPath, String destFileName, String srcRootPathByConfig, String destPathToBackup, boolean delSrcFile) {
        File srcFile = new File(srcFileNameWithPath);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Start to backup file " + srcFileNameWithPath + ". File Length is " + srcFile.length());
        }
        File destFile;
        if (destFileName.isEmpty()) {
            destFile = new File(destPathToBackup + "/" + LoaderUtil.replaceAtBeginning(srcFileNameWithPath, srcRootPathByConfig));
        } else {
            destFile = new File(
                    destPathToBackup + "/" + LoaderUtil.replaceAtBeginning(srcFileNameWithPath.substring(0, srcFileNameWithPath.lastIndexOf("/")),
                            srcRootPathByConfig) + "/" + destFileName);
        }

        File destPath = new File(destFile.getParent());
        Path source = Paths.get(srcFile.getPath());
        Path target = Paths.get(destFile.getPath());
        // Files.move and Files.copy do not create parent directories, so they must exist first.
        LoaderUtil.ensurePathExists(destPath);
        boolean done;
        if (delSrcFile) {
            done = moveFile(source, target);
        } else {
            done = copyFile(source, target);
        }

        LOG.debug("Finish backuping file " + srcFileNameWithPath);
        // null is returned when the move or copy failed; those errors are logged.
        return done ? destFile.getAbsolutePath() : null;
    }

    /**
     * Same as backupFile, one directory deeper: files land under destPathToBackup/regionPathName.
     */
    static void backupFileWithRegion(String srcFileNameWithPath, String srcRootPathByConfig, String destPathToBackup, String regionPathName,
            boolean delSrcFile) {
        backupFile(srcFileNameWithPath, srcRootPathByConfig, destPathToBackup + "/" + regionPathName, delSrcFile);
    }

    private static boolean moveFile(Path srcPath, Path destPath) {
        try {
            Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("Move " + srcPath + " to " + destPath + " successfully.");
            return true;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    private static boolean copyFile(Path srcPath, Path destPath) {
        try {
            Files.copy(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("Copy " + srcPath + " to " + destPath + " successfully.");
            return true;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }
}
