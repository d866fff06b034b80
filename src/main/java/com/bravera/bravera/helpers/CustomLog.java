/*
 * Static logging front end: each of e, w, i, d and v passes a numeric level gate, sends the
 * message to the Stetho console when a console peer is attached or to logcat otherwise, and may
 * then append it to a per-day file under the app's files directory.
 * updateLogLevelFromAccountFeature sets the level and the file flag from account features; until
 * it runs, the level is 4 and file writing is off. The first file write of a day checks the logs
 * folder size and starts the day's file with a header entry. Further helpers log exceptions with
 * stack traces and name calling methods at verbose level.
 */
package com.bravera.bravera.helpers;

import android.util.Log;

import com.facebook.stetho.inspector.console.CLog;
import com.facebook.stetho.inspector.console.ConsolePeerManager;
import com.facebook.stetho.inspector.protocol.module.Console;
import com.bravera.bravera.BraveRaApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class CustomLog {
    public static final String LOG_TAG = "CustomLog";

    /**
     * 4 means debug: e, w, i and d pass their gates and v does not.
     */
    private static final int defaultLogLevel = 4;
    private static int logLevel = defaultLogLevel;

    /*
    Each level writes to the Stetho console when a peer is attached, otherwise to logcat,
    and also to the daily log file when logging to storage is enabled.
    Levels: 1 = error, 2 = warning, 3 = info, 4 = debug, 5 = verbose.
    */
    public static void e(String tag, String msg) {
        if (getLogLevel() >= 1) {
            ConsolePeerManager peerManager = ConsolePeerManager.getInstanceOrNull();
            if (peerManager != null && peerManager.hasRegisteredPeers()) {
                CLog.writeToConsole(
                        Console.MessageLevel.ERROR,
                        Console.MessageSource.JAVASCRIPT,
                        msg);
            } else {
                // The logcat tag is prefixed with the seconds and milliseconds of the current
                // time, e.g. "PF 07.123 MyTag", so close entries can be ordered.
                Log.e("PF " + new SimpleDateFormat("ss.SSS", Locale.ENGLISH).format(new Date()) + " " + tag, msg);
            }

            // The file write runs on both branches, whether the console or logcat took the
            // message.
            checkLogsFolderAndWriteLogEntry("E", tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (getLogLevel() >= 2) {
            ConsolePeerManager peerManager = ConsolePeerManager.getInstanceOrNull();
            if (peerManager != null && peerManager.hasRegisteredPeers()) {
                CLog.writeToConsole(
                        Console.MessageLevel.WARNING,
                        Console.MessageSource.JAVASCRIPT,
                        msg);
            } else {
                Log.w("PF " + new SimpleDateFormat("ss.SSS", Locale.ENGLISH).format(new Date()) + " " + tag, msg);
            }

            checkLogsFolderAndWriteLogEntry("W", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (getLogLevel() >= 3) {
            ConsolePeerManager peerManager = ConsolePeerManager.getInstanceOrNull();
            if (peerManager != null && peerManager.hasRegisteredPeers()) {
                CLog.writeToConsole(
                        Console.MessageLevel.LOG,
                        Console.MessageSource.JAVASCRIPT,
                        msg);
            } else {
                Log.i("PF " + new SimpleDateFormat("ss.SSS", Locale.ENGLISH).format(new Date()) + " " + tag, msg);
            }

            checkLogsFolderAndWriteLogEntry("I", tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (getLogLevel() >= 4) {
            ConsolePeerManager peerManager = ConsolePeerManager.getInstanceOrNull();
            if (peerManager != null && peerManager.hasRegisteredPeers()) {
                CLog.writeToConsole(
                        Console.MessageLevel.LOG,
                        Console.MessageSource.JAVASCRIPT,
                        msg);
            } else {
                Log.d("PF " + new SimpleDateFormat("ss.SSS", Locale.ENGLISH).format(new Date()) + " " + tag, msg);
            }

            checkLogsFolderAndWriteLogEntry("D", tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (getLogLevel() >= 5) {
            ConsolePeerManager peerManager = ConsolePeerManager.getInstanceOrNull();
            if (peerManager != null && peerManager.hasRegisteredPeers()) {
                // Verbose reaches the console at DEBUG level, while i and d both use LOG.
                CLog.writeToConsole(
                        Console.MessageLevel.DEBUG,
                        Console.MessageSource.JAVASCRIPT,
                        msg);
            } else {
                Log.v("PF " + new SimpleDateFormat("ss.SSS", Locale.ENGLISH).format(new Date()) + " " + tag, msg);
            }

            checkLogsFolderAndWriteLogEntry("V", tag, msg);
        }
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Set only by updateLogLevelFromAccountFeature; while false, checkLogsFolderAndWriteLogEntry
     * writes nothing.
     */
    private static boolean writeLogsToStorage = false;

    public static void updateLogLevelFromAccountFeature() {
        try {
            // This trace is logged at verbose using the level in force before this update.
            callingMethod(LOG_TAG);

            String newLogLevel = Utilities.getAccountFeatureValue("android_log_level");
            // A missing or empty value, or "featureDisabled", restores the default 4; otherwise
            // the value must parse as an integer, e.g. "5" enables verbose.
            if (!Utilities.stringIsNotEmpty(newLogLevel) || Utilities.compare(newLogLevel, "featureDisabled")) {
                logLevel = defaultLogLevel;
            } else {
                // A non-numeric value throws NumberFormatException into the catch below, leaving
                // both logLevel and writeLogsToStorage unchanged, since the storage flag is read
                // after this line.
                logLevel = Integer.parseInt(newLogLevel);
            }

            String newLogsToStorage = Utilities.getAccountFeatureValue("android_log_to_storage");
            // Any non-null value other than "featureDisabled" turns file logging on; the value
            // itself is not interpreted.
            if (newLogsToStorage != null && !Utilities.compare(newLogsToStorage, "featureDisabled")) {
                writeLogsToStorage = true;
            } else {
                writeLogsToStorage = false;
            }

        } catch (Exception e) {
            exception(LOG_TAG, e);
        }
    }

    public static void checkLogsFolderAndWriteLogEntry(String level, String tag, String msg) {
        // Short-circuit order matters: the folder check, which may create today's file, runs only
        // when file logging is on.
        if (writeLogsToStorage && dailyLogFileWriteable()) {
            writeEntryToDailyLogFile(level, tag, msg);
        }
    }

    /**
     * Resolves filesDir/App/Logs/log_<yyyy-MM-dd>.log using the default time zone, so a new file
     * begins at each local midnight.
     */
    public static File getDailyLogFile() {
        String logsPath = BraveRaApplication.getInstance().getFilesDir().getAbsolutePath() + "/App/Logs";
        String timestamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        String outFile = "log_" + timestamp + ".log";
        return new File(logsPath, outFile);
    }

    // check if the daily log file is writeable and perform checks
    // if the file doesn't exist (once a day per storage-lifecycle)
    public static boolean dailyLogFileWriteable() {
        try {
            String logsPath = BraveRaApplication.getInstance().getFilesDir().getAbsolutePath() + "/App/Logs";

            if (Utilities.stringIsNotEmpty(logsPath)) {
                File directory = new File(logsPath);

                if (!directory.exists()) {
                    // A failed mkdirs is not reported; the exists and isDirectory test below
                    // decides, and false is returned if the folder is still missing.
                    try {
                        directory.mkdirs();
                    } catch (Exception e) {
                    }
                }
                if (directory.exists() && directory.isDirectory()) {
                    File dailyLogFile = getDailyLogFile();

                    if (dailyLogFile.exists()) {
                        // daily log file already exists: checks were done today
                        return true;
                    } else {
                        // This method logs through android.util.Log rather than CustomLog, because
                        // CustomLog's level methods call back here through
                        // checkLogsFolderAndWriteLogEntry and, while today's file is missing,
                        // would re-enter this branch.
                        Log.i(LOG_TAG, "Daily log file for today doesn't yet exist, perform one-per-day checking and cleanup of logs folder");

                        long logsFolderSize = FileUtils.sizeOfDirectory(directory);

                        // The limit is 100,000,000 bytes; a folder of, say, 120,000,000 bytes is
                        // deleted along with every earlier daily file and re-created empty before
                        // today's file is started.
                        long logsPathSpaceLimit = 100 * 1000 * 1000; // 100 MB

                        if (logsFolderSize > logsPathSpaceLimit) {
                            FileUtils.deleteDirectory(directory);
                            Utilities.directoryPathCreate(logsPath);
                            Log.w(LOG_TAG, "Logs folder was greater than 100MB, deleted and re-created logsPath folder: " + logsPath);
                        }

                        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
                        // The size reported is the one measured before any deletion.
                        String msg = "Daily log file created at: " + timestamp + ", logs folder current size: " + Utilities.humanReadableByteCount(logsFolderSize, true) + ". ";

                        Log.i(LOG_TAG, msg);

                        // Writing this header creates today's file, so later calls take the exists
                        // branch and skip the size check until the date changes; the header
                        // write's success is the result.
                        return writeEntryToDailyLogFile("I", LOG_TAG, msg);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null application instance, ends in false, so the caller
            // skips the entry.
            Log.w(LOG_TAG, "Caught exception in logFileWriteable while attempting to check log file - this likely means the storage is not accessible");
            e.printStackTrace();
        }

        return false;
    }

    public static boolean writeEntryToDailyLogFile(String level, String tag, String msg) {
        try {
            File dailyLogFile = getDailyLogFile();

            // Opened in append mode and closed after each entry, so every call reopens the file.
            FileWriter fw = new FileWriter(dailyLogFile, true);
            BufferedWriter bw = new BufferedWriter(fw);

            // Columns are left-aligned minimum widths of 2, 20, 50 and 300, padded but never cut;
            // the 23-character timestamp exceeds its width of 20, so only the separating space
            // follows it.
            String output = String.format("%-2s %-20s %-50s %-300s%n",
                    level,
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()),
                    "BraveRaApplication.PF." + tag,
                    msg
            );

            try {
                bw.write(output);
            } finally {
                // Closing the BufferedWriter flushes the line and closes fw as well; the second
                // close has no further effect.
                bw.close();
                fw.close();
            }

            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Caught exception in simplyWriteLogEntryToFile while attempting to write log entry to file - this likely means the storage is not accessible");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The summary goes out at warning level and the full stack trace at debug level, so with a
     * level of 2 or 3 only the summary is logged.
     */
    public static void exception(String tag, Throwable throwable) {
        callingMethod(LOG_TAG);
        w(tag, "Throwable caught, printing stack trace! Class: " + throwable.getClass() + " Message: " + throwable.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        CustomLog.d(tag, sw.toString());
    }

    public static String getCallingMethodsString() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        // Indices 3 to 5 assume ART's layout, where index 0 is VMStack and index 2 is this method,
        // naming the caller, its caller and the frame above that; a stack of fewer than six frames
        // throws ArrayIndexOutOfBoundsException.
        StackTraceElement currentElement = stackTraceElements[3];
        StackTraceElement parentElement = stackTraceElements[4];
        StackTraceElement grandParentElement = stackTraceElements[5];

        String callingMethodsString = "";

        callingMethodsString += (currentElement.getClassName() + "." + currentElement.getMethodName() + ", ");
        callingMethodsString += (parentElement.getClassName() + "." + parentElement.getMethodName() + ", ");
        callingMethodsString += (grandParentElement.getClassName() + "." + grandParentElement.getMethodName());

        return callingMethodsString;
    }

    public static void callingMethod(String className) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 3 is taken as the method that called callingMethod, and index 4 as its caller
        // (ART lists VMStack first; a JVM has one frame fewer, so a thread's run() has no index 4).
        StackTraceElement currentElement = stackTraceElements[3];
        // Clamping to the last index means a stack of exactly four frames reports the same frame
        // as both method and caller.
        StackTraceElement parentElement = stackTraceElements[Math.min(4, stackTraceElements.length - 1)];
        // Emitted at verbose, so nothing appears unless the level is 5 or more, though the stack
        // is still walked on every call.
        CustomLog.v(className, "In method: " + currentElement.getMethodName() + ", called by: " + parentElement.getMethodName());
    }
}
