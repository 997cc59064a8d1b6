package com.talletia.hadooploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 提供一些文件名和时间相关的公共方法
 */
class FileTime {
    // the date format of YEAR_MON_DAY
    private static final String YEAR_MON_DAY = "yyyyMMdd";

    // the date format of YEAR_MON
    private static final String YEAR_MON = "yyyyMM";

    // the date format of YEAR
    private static final String YEAR = "yyyy";

    private String fileName;

    FileTime(String fileName) {
        this.fileName = fileName;
    }

    /**
     * get the last modify time of the file
     *
     * @param region is the time granularity of the file.it may be:day,week,month,year,days
     * @return the last modify time of the file
     */
    String getLastModTime(String region) {
        File file = new File(fileName);
        // File.lastModified returns 0 for a missing file, so a missing file yields the 1970 epoch
        // date in the default time zone.
        long modifiedTime = file.lastModified();

        Date currentTime = new Date(modifiedTime);

        String dateString = "";
        // All formats use the default time zone. "days" turns yyyyMMdd into yyyyMM/dd, a month
        // directory with a day subdirectory. An unknown region returns "".
        if ("day".equalsIgnoreCase(region)) {
            SimpleDateFormat formatter = new SimpleDateFormat(YEAR_MON_DAY);
            dateString = formatter.format(currentTime);
        } else if ("month".equalsIgnoreCase(region)) {
            SimpleDateFormat formatter = new SimpleDateFormat(YEAR_MON);
            dateString = formatter.format(currentTime);
        } else if ("year".equalsIgnoreCase(region)) {
            SimpleDateFormat formatter = new SimpleDateFormat(YEAR);
            dateString = formatter.format(currentTime);
        } else if ("week".equalsIgnoreCase(region)) {
            Calendar cl = Calendar.getInstance();
            cl.setTime(currentTime);
            // Year and week number are joined without padding, so week 5 gives yyyy5 and week 15
            // gives yyyy15. Week numbering follows the default locale. The year is the week's own
            // year, so late December days in week 1 go to the next year.
            dateString = Integer.toString(cl.getWeekYear()) + Integer.toString(cl.get(Calendar.WEEK_OF_YEAR));
        } else if ("days".equalsIgnoreCase(region)) {
            SimpleDateFormat formatter = new SimpleDateFormat(YEAR_MON_DAY);
            String timeString = formatter.format(currentTime);
            dateString = timeString.substring(0, 6) + "/" + timeString.substring(6, 8);
        }
        return dateString;
    }

    String getTimeFromName(String regionVal) {
        // Expects the 8 characters before the last "." to be yyyyMMdd, as in name_yyyyMMdd.ext.
        // Fewer than 8 characters there makes substring throw.
        int index = fileName.lastIndexOf(".");
        String timeInFileName = "";
        if (index > -1) {
            timeInFileName = fileName.substring(index - 8, index);
        }

        String dateString = "";
        // "week" has no branch here and yields "". Without a dot, "day" gives "" while month, year
        // and days throw StringIndexOutOfBoundsException.
        if ("day".equalsIgnoreCase(regionVal)) {
            dateString = timeInFileName;
        } else if ("month".equalsIgnoreCase(regionVal)) {
            dateString = timeInFileName.substring(0, 6);
        } else if ("year".equalsIgnoreCase(regionVal)) {
            dateString = timeInFileName.substring(0, 4);
        } else if ("days".equalsIgnoreCase(regionVal)) {
            dateString = timeInFileName.substring(0, 6) + "/" + timeInFileName.substring(6, 8);
        }
        return dateString;
    }
}
