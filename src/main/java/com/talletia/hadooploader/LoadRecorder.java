/*
 * Buffers per-file load record lines in memory and writes them to a CSV file in the record
 * directory each time the hour of day changes. The singleton's constructor starts a Timer that
 * runs every 60 seconds after a 60-second delay. Each tick compares the current hour with lastHour
 * and, on a change, moves the buffer out under recordListLock and writes it to a file whose name
 * spans the last and current hour.
 */
package com.talletia.hadooploader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

/**
 * Record the loading data processing details in a period and write into disk.
 */
class LoadRecorder {

	private final static Log LOG = LogFactory.getLog(LoadRecorder.class);
	/**
	 * Guards recordListInPeriod, which loader threads fill while the timer thread drains it.
	 */
	private static final Object recordListLock = new Object();
	private static final String RECORD_DIR = HadoopLoader.CONFIG_PROPERTIES
			.getRecordDir();
	private static LoadRecorder instance = null;

	private List<String> recordListInPeriod = new ArrayList<String>();// loading
																		// details
	private List<String> recordListInPeriodTmp = new ArrayList<String>();
	private int lastHour;
	private int currHour = 0;
	private String recordDir = "./record";
	private String lastDateString;
	private String currDateString;

	private class RecordToDisk extends TimerTask {

		@Override
		public void run() {
			try {
				LoadRecorder.getInstance().recordPersistence();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private LoadRecorder() {
		Timer timer = new Timer();
		timer.schedule(new RecordToDisk(), 60000, 60000);
		// The first interval starts when the singleton is created.
		this.lastHour = this.getCurrentHour();
		this.lastDateString = this.getCurrentDateString();
		if (StringUtils.isNotBlank(RECORD_DIR)) {
			this.recordDir = RECORD_DIR;
		}
	}

	static LoadRecorder getInstance() {
		synchronized (LoadRecorder.class) {
			if (instance == null) {
				instance = new LoadRecorder();
			}
			return instance;
		}
	}

	/**
	 * add initial file loading details
	 */
	void addRecord(String singleRecord) {
		synchronized (recordListLock) {
			this.recordListInPeriod.add(singleRecord);
		}
	}

	private void recordPersistence() throws IOException {
		this.currHour = getCurrentHour();
		// Only the hour is compared, so records are written within about a minute after each hour
		// turns, for example when lastHour is 9 and currHour is 10.
		if (this.currHour != this.lastHour) {
			this.currDateString = getCurrentDateString();
			writeRecordListToFile();
			this.lastHour = this.currHour;
			this.lastDateString = this.currDateString;
		}
	}

	/**
	 * move recordListInPeriod to a temp list then write into disk for a period
	 * of time, giving up operating on this list.
	 */
	private void writeRecordListToFile() throws IOException {
		// Holding the lock only for the copy keeps addRecord callers from waiting on disk I/O.
		synchronized (recordListLock) {
			for (final String singleRecord : this.recordListInPeriod) {
				recordListInPeriodTmp.add(singleRecord);
			}
			this.recordListInPeriod.clear();
		}

		BufferedWriter bufferWriter = null;
		try {
			String fileName = getFileName();
			File dir = new File(recordDir);
			LoaderUtil.ensurePathExists(dir);
			File recordFile = new File(recordDir+"/"+fileName);
			LoaderUtil.ensureFileExists(recordFile);

			LOG.debug("begin to writeRecordListToFile: " + recordDir+"/"+fileName);

			// FileWriter opened without append replaces any earlier content of this file.
			FileWriter fileWriter = new FileWriter(recordFile.getPath());
			bufferWriter = new BufferedWriter(fileWriter);
			for (final String singleRecord : recordListInPeriodTmp) {
				bufferWriter.append(singleRecord);
				bufferWriter.newLine();
			}
		} finally {
			// The temporary list is emptied even when the write fails, so those records are not
			// written later.
			IOUtils.cleanup(LOG, bufferWriter);
			recordListInPeriodTmp.clear();
		}

		LOG.debug("end to writeRecordListToFile: " + this.getFileName());
	}

	private int getCurrentHour() {
		Date currentTime = new Date();
		Calendar cl = Calendar.getInstance();
		cl.setTime(currentTime);
		return cl.get(Calendar.HOUR_OF_DAY);
	}

	private String getCurrentDateString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(new Date());
	}

	/**
	 * lastHour 9 and currHour 10 give "Hadooploader_<lastDate>0900-<currDate>1000.csv", with both
	 * dates in yyyyMMdd form.
	 */
	private String getFileName() {
		String lastHourStr = this.lastDateString
				+ String.format("%02d", this.lastHour) + "00";
		String currHourStr = this.currDateString
				+ String.format("%02d", this.currHour) + "00";
		return "Hadooploader_" + lastHourStr + "-" + currHourStr + ".csv";
	}
}
