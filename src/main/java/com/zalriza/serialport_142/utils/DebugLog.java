/*
 * Appends timestamped lines to a per-day log file in the log folder under MainHandler.CACHEPATH.
 * Each write checks the current date and switches to a new file when the day changes. After a
 * successful write it starts a LogCleaner thread, unless one is already running, and the shared
 * cleaning flag marks that state.
 */
package com.zalriza.serialport_142.utils;

import com.zalriza.serialport_142.MainHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DebugLog {
    /**
     * Set by startCleanup and cleared by LogCleaner when its sweep ends, so each write starts at
     * most one sweep.
     */
    boolean cleaning;
    private String logFileName;
    private File logFile;
    private String baseName;

    public DebugLog() {
        this("comm_debug.txt");
    }

    public DebugLog(String baseName) {
        this.baseName = baseName;
        this.logFileName = insertDateSuffix(dateString(0), this.baseName);
        this.logFile = getLogFile(logFileName);
        deleteOldLogs();
    }


    public File getLogFile(String fileName) {
        File dir = new File(MainHandler.CACHEPATH + "/log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // If file creation fails, the stack trace is printed and a non-existent File is still
        // returned, and write checks for that case.
        File file = new File(dir.getAbsolutePath() + "/" + fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    public void debug(final String msg) {
        if (MainHandler.isDebug()) {
            write(msg);
        }
    }

    public void write(final String msg) {
        BufferedOutputStream bw = null;

        // Rebuilding the dated name on every call is what rolls logging over to a new file after
        // midnight.
        if (!logFileName.equals(insertDateSuffix(dateString(0), baseName))) {
            this.logFileName = insertDateSuffix(dateString(0), baseName);
            this.logFile = getLogFile(logFileName);
        }

        try {
            if (!logFile.exists()) {
                this.logFile = getLogFile(logFileName);
                // When the file still cannot be created, the message is dropped without an error.
                if (!logFile.exists()) {
                    return;
                }
            }
            // Opening with append set to true keeps earlier lines, and the stream is closed in the
            // finally block after each message.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            bw = new BufferedOutputStream(fos);
            bw.write(new StringBuilder()
                    .append(ByteUtils.currentTimestampMillis())
                    .append(": ").append(msg).append("\r\n")
                    .toString().getBytes());
            bw.flush();

            if (!cleaning) {
                startCleanup();
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public void startCleanup() {
        cleaning = true;
        new LogCleaner(this).start();
    }

    /**
     * 根据offset平移返回yyyy-MM-dd形式的日期
     * @param offset 距离今天的天数
     * @return
     */
    public String dateString(int offset) {
        Calendar calendar = Calendar.getInstance();
        if (offset != 0) {
            calendar.add(Calendar.DATE, offset);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * The suffix goes before the first dot: with suffix D, "comm_debug.txt" becomes
     * "comm_debugD.txt" and "a.b.txt" becomes "aD.b.txt". A name with no dot, or starting with a
     * dot, gets the suffix at the end.
     */
    public String insertDateSuffix(String dateSuffix, String fileName) {
        int index = fileName.indexOf(".");
        if (index > 0) {
            fileName = fileName.substring(0, index) + dateSuffix + fileName.substring(index);
        } else {
            fileName += dateSuffix;
        }
        return fileName;
    }

    public void deleteOldLogs() {
        // Deletes only the files dated 7 to 12 days back, so files older than 12 days are left in
        // place.
        for (int i = -7; i >= -12; i--) {
            File oldLog = new File(MainHandler.CACHEPATH + "/log/" + insertDateSuffix(dateString(i), baseName));
            if (oldLog.exists()) {
                oldLog.delete();
            }
        }
    }

}
