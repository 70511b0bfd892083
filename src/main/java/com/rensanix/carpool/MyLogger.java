/*
 * Writes timestamped log lines to logcat and appends them to one file per day on external storage,
 * and prunes old day files. output builds the line, tagged with the last package segment, and
 * passes it to appendToLogfile when storage reports mounted. exception expands a stack trace into
 * one multi-line message that goes through the same path. appendToLogfile holds a partial wake
 * lock around each write and serializes writers on sync_obj, so two lines are never written to a
 * file at the same time. cleanLogfileDir keeps only the files named, with getLogfileName, for
 * today and the six days before.
 */
package com.rensanix.carpool;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MyLogger {
    /**
     * Shared monitor for the file appends; here it serves only as a lock object.
     */
    final private static Integer sync_obj = 0;
    /**
     * Created on the first keepAwake(true) and reused afterwards; it is read and written only
     * inside the synchronized keepAwake.
     */
    private static PowerManager.WakeLock wakelock = null;

    public static void output(String msg) {
        String app_package = MyApplication.getAppContext().getPackageName();
        String[] tokens = app_package.split("\\."); // escape regex special chars with \\
        // The last segment of the package name tags every line, e.g. "com.rensanix.carpool"
        // gives "carpool".
        String app_id = tokens[tokens.length-1];

        String ts_format = "yyyy-MM-dd HH:mm:ss:SSS";
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between callers.
        String ts = new SimpleDateFormat(ts_format).format(new Date());
        // Gives e.g. "[carpool <timestamp>] -- msg", and the same text goes to logcat under the
        // tag "carpool".
        String line = String.format("[%s %s] -- %s", app_id, ts, msg);
        Log.v(app_id, line);

        // When storage is not mounted the line still reaches logcat, but not the file.
        if (MyLogger.isExternalStorageWritable()) {
            appendToLogfile(line);
        }
    }

    public static void exception(Exception e) {
        StringBuilder sb = new StringBuilder();
        String ts_format = "yyyy.MM.dd.HH.mm.ss.SSS";
        String ts = new SimpleDateFormat(ts_format).format(new Date());
        // Every line of the block carries the same dotted timestamp: first the exception's
        // toString, then one indented line per stack frame, each ending in a newline; output then
        // adds its own prefix once, to the whole block.
        sb.append(String.format("%s -- %s\n", ts, e.toString()));
        StackTraceElement[] ste = e.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            sb.append(String.format("%s --      %s\n", ts, ste[i].toString()));
        }
        MyLogger.output(sb.toString());
    }


    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount or any other state returns false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private static String getSubdirName() {
        Context context = MyApplication.getAppContext();
        String package_name = context.getPackageName();
        // Path relative to the external storage root, e.g.
        // "/Android/data/com.rensanix.carpool/logs".
        String subdir_name = String.format("/Android/data/%s/logs", package_name);
        return subdir_name;
    }


    public static void appendToLogfile(String msg) {
        PrintWriter out = null;
        File logfileDir = new File(Environment.getExternalStorageDirectory().getPath(), getSubdirName());
        // mkdirs also returns false when the directory already exists, so false alone does not
        // mean failure; a directory that is really missing shows up as an IOException when the
        // file is opened, and that exception is caught below.
        boolean success = logfileDir.mkdirs();
        if (!success && !logfileDir.isDirectory()) {
            // do nothing
        }
        // Offset 0 selects today's file, so after local midnight lines go to a new file.
        File logfile = new File(logfileDir.getPath(), getLogfileName(0));
        // The wake lock is taken before waiting for sync_obj, so the device stays awake both while
        // queued behind another writer and during the write.
        keepAwake(true);
        synchronized(sync_obj) {
            try {
                // FileWriter in append mode adds to the day's file instead of truncating it; the
                // file is opened and closed again for every line.
                out = new PrintWriter(new FileWriter(logfile, true));
                out.println(msg);
            }
            catch (IOException e) {
                // do nothing
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        keepAwake(false);
    }


    /**
     * Synchronized on the class, so lazy creation, acquire and release cannot overlap across
     * threads; wake locks are reference-counted by default, so each keepAwake(true) needs its own
     * keepAwake(false).
     */
    private static synchronized void keepAwake(boolean b)
    {
        if (b) {
            if (wakelock == null) {
                PowerManager pm = (PowerManager) MyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyLoggerTag");
            }
            wakelock.acquire();
        } else {
            wakelock.release();
        }
    }


    public static String getLogfileName(int offset) {
        Calendar c = Calendar.getInstance();
        // The offset moves by calendar days from now in the default time zone: -1 gives
        // yesterday's name, 0 today's.
        c.add(Calendar.DATE, offset);
        Date d = c.getTime();
        SimpleDateFormat myDateFormatter = new SimpleDateFormat("yyyyMMdd");
        // The name is the eight-digit date followed by ".log", in the form "yyyyMMdd.log".
        String filename = String.format("%s.log", myDateFormatter.format(d));
        return filename;
    }


    public static void cleanLogfileDir() {
        File logfileDir = new File(Environment.getExternalStorageDirectory().getPath(), getSubdirName());
        File[] file = logfileDir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read; there is
        // nothing to clean then.
        if (file == null) {
            return;
        }

        Set<String> recent_files = new HashSet<>();
        // Offsets -6 to 0 give seven names: today and the six days before.
        for (int i = -6; i <= 0; i++) {
            String logfile_name = getLogfileName(i);
            recent_files.add(logfile_name);
        }

        for (int i = 0; i < file.length; i++) {
            String fileName = file[i].getName();
            // Any entry whose name is not one of those seven is deleted, whatever created it.
            if (!recent_files.contains(fileName)) {
                file[i].delete();
            }
        }
    }
}
