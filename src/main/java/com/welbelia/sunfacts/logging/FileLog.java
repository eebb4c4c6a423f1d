package com.welbelia.sunfacts.logging;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This FileLog class is for writing log output to an own log-file and putting log messages to the
 * original LogCat.
 *
 * Basically you use the FileLog class in a very similar way as you use the original Logging or
 * LogCat class. The only difference is that you need to call FileLog.open(aLogFile) in your
 * Activity's onCreate to open the own log-file. After that all log messages are written to this
 * file.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FileLog
{

    private static File    sTheLogFile;
    private static BufferedWriter sBufferedWriter;
    private static int sFileSizeLimit;
    private static int sCurrentPriority;
    private static String sLogFilePath;
    // Indexed by the Android Log priority constants: VERBOSE 2 maps to 'v', up to ASSERT 7 mapping
    // to 'a'. Indices 0 and 1 are blank. A priority outside 0..7 throws, and writeToFile does not
    // catch it.
    private static final char[] priorityMarker = {' ', ' ', 'v', 'd', 'i', 'w', 'e', 'a'};
    // Date format for each log entry
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault());

    // Format of log message printed by the static methods
    private static final String MSG_FORMAT = "%s %c: %s - %s";

    /**
     * Check if the file size has exceeded the defined limit. If this is the case then rename the file.
     *
     */
    private static boolean checkFileSize()
    {
        boolean fileTooLarge = false;
        try {

            // The check is strictly greater, so a file of exactly 1,000,000 bytes is not rotated.
            if (sTheLogFile.length() > sFileSizeLimit)
            {

                // If the file was larger then we rename it to <filename>.old
                File oldFile = new File(sLogFilePath + ".old");

                if (oldFile.exists())
                {
                    oldFile.delete();
                }

                sTheLogFile.renameTo(oldFile);
                sTheLogFile = new File(sLogFilePath);
                sTheLogFile.createNewFile();

                fileTooLarge = true;

            }
        }
        catch (IOException e)
        {
            Log.e("FileLog", Log.getStackTraceString(e));
        }

        return fileTooLarge;
    }

    /**
     * Flushes the log file buffer and closes the file
     *
     */
    private static void close() {
        try {
            if (sBufferedWriter != null) {
                // The separator line is added only when the file already has content, so an empty
                // log stays empty.
                if (sTheLogFile.length() > 0)
                {
                    sBufferedWriter.newLine();
                }

                sBufferedWriter.flush();

                sBufferedWriter.close();
            }
        }
        catch (IOException e)
        {
            Log.e("FileLog", Log.getStackTraceString(e));
        }
    }

    /**
     * Copy the logfile to the external storage directory
     *
     */
    private static File copyLogFileToExternalDir()
    {
        File outputFile = null;
        try
        {
            File inputFile = sTheLogFile;
            String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            outputFile = new File(externalStorageDir, "logfile.txt");
            try (FileInputStream inputStream = new FileInputStream(inputFile);
                 FileOutputStream outputStream = new FileOutputStream(outputFile))
            {
                byte[] buffer = new byte[1024];
                int length;
                while ( (length=inputStream.read(buffer))>0)
                {
                    outputStream.write(buffer, 0, length);
                }
            }

        }
        catch (IOException e)
        {
            Log.e("FileLog", Log.getStackTraceString(e));
            outputFile = null;
        }

        // null when copying failed.
        return outputFile;
    }

    public static void d(String tag, String msg)
    {
        writeToFile(Log.DEBUG, tag, msg);

        // Logcat is skipped for a null message. The file entry is still written, with "null" as
        // the text.
        if (msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void delete()
    {
        // Closed first so buffered output is flushed and the writer released before the file is
        // removed.
        close();

        if (sTheLogFile != null) {
            sTheLogFile.delete();
        }
    }

    public static void e(String tag, String msg)
    {
        writeToFile(Log.ERROR, tag, msg);
        Log.e(tag, msg);
    }

    /**
     * Formats the log message to be written to the log file
     *
     * @param priority Log priority
     * @param tag      Log tag
     * @param msg      Log message
     * @return Formatted log message
     */
    private static String formatMsg(int priority, String tag, String msg)
    {
        return String.format(MSG_FORMAT, getCurrentTimeStamp(), priorityMarker[priority], tag, msg);
    }

    /**
     * Return the current time stamp
     *
     * @return current time stamp in the form of yyyy-MM-dd HH:mm:ss.SSS
     */
    private static String getCurrentTimeStamp()
    {
        // Stays null on failure, and the entry then shows "null" as its timestamp.
        String formattedDate = null;
        try
        {
            formattedDate = sDateFormat.format(new Date());
        }
        catch (Exception e)
        {
            Log.e("FileLog", Log.getStackTraceString(e));
        }
        return formattedDate;
    }

    /**
     * Copies the log file to the external storage directory
     *
     * @return the copied log file
     */
    @SuppressWarnings("unused")
    public static File getLogFile()
    {
        return copyLogFileToExternalDir();
    }

    /**
     * Returns the stack trace string
     *
     * @param tr exception to return stack trace for
     * @return Stack trace string
     */
    public static String getStackTraceString(Throwable tr)
    {
        return Log.getStackTraceString(tr);
    }

    public static void i(String tag, String msg)
    {
        writeToFile(Log.INFO, tag, msg);
        Log.i(tag, msg);
    }

    /**
     * You have to call this method first. Open the file
     *
     * @param sLogFilePath Log file path
     */
    public static void open(String sLogFilePath)
    {
        // The parameter hides the static field, hence the class-qualified assignment.
        FileLog.sLogFilePath = sLogFilePath;

        // Set current priority to verbose
        sCurrentPriority = Log.VERBOSE;

        // File size limit to 1MByte
        sFileSizeLimit = 1000000;

        sTheLogFile = new File(FileLog.sLogFilePath);

        // If sTheLogFile already exists, it is not overwritten, so that you can continue the logging.
        if (!sTheLogFile.exists())
        {
            try
            {
                sTheLogFile.createNewFile();
            }
            catch (IOException e)
            {
                Log.e("FileLog", Log.getStackTraceString(e));
            }
        }

        // Rotation also runs at open, so a leftover file over 1,000,000 bytes moves to .old before
        // appending starts.
        checkFileSize();

        try
        {
            // Opened in append mode so earlier entries are kept.
            sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
        }
        catch (IOException e)
        {
            Log.e("FileLog", Log.getStackTraceString(e));
        }
    }

    /**
     * Set the current priority for filtering the messages to be written to file
     *
     * @param newPriority New priority to be used
     */
    @SuppressWarnings("unused")
    public static void setCurrentPriority(int newPriority)
    {
        // Messages below this priority still go to Logcat but are not written to the file.
        sCurrentPriority = newPriority;
    }

    public static void v(String tag, String msg)
    {
        writeToFile(Log.VERBOSE, tag, msg);
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        writeToFile(Log.WARN, tag, msg);
        Log.w(tag, msg);
    }

    /**
     * Writes the time stamp and message into the file
     *
     * @param priority Log priority
     * @param tag      Log tag
     * @param msg      Log message
     */
    private static void writeToFile(int priority, String tag, String msg)
    {
        writeToFile(priority, tag, msg, null);
    }

    /**
     * Writes the time stamp, message and a stack trace into the log file
     *
     * @param priority Log priority
     * @param tag      Log tag
     * @param msg      Log message
     * @param e        Exception whose stack trace shall be printed to the log message
     */
    private static void writeToFile(int priority, String tag, String msg, Throwable e)
    {
        // Before open(), nothing reaches the file and every call logs the error below.
        if ((priority >= sCurrentPriority) && (sBufferedWriter != null))
        {
            try {
                // Check the file size and create a new log file if necessary
                if (checkFileSize() )
                {
                    // After rotation, the old writer is closed and a new one is opened on the
                    // fresh file at the original path.
                    sBufferedWriter.close();
                    sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
                }

                String newMsg = formatMsg(priority, tag, msg);

                sBufferedWriter.write(newMsg);
                sBufferedWriter.newLine();

                if (e != null)
                {
                    sBufferedWriter.write(Log.getStackTraceString(e));
                    sBufferedWriter.newLine();
                }

                // Flushed after every entry so checkFileSize sees the real length on disk, and
                // entries survive if the process dies.
                sBufferedWriter.flush();
            }
            catch (IOException ex)
            {
                Log.e("FileLog", Log.getStackTraceString(ex));
            }
        }

        if (sBufferedWriter == null)
        {
            Log.e("FileLog", "You have to call FileLog.open(...) before starting to log");
        }

    }

    public static void d(String tag, String msg, Throwable tr)
    {
        writeToFile(Log.DEBUG, tag, msg, tr );
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        writeToFile(Log.ERROR, tag, msg, tr );
        Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr)
    {
        writeToFile(Log.INFO, tag, msg, tr );
        Log.i(tag, msg, tr);
    }

    public static void v(String tag, String msg, Throwable tr)
    {
        writeToFile(Log.VERBOSE, tag, msg, tr );
        Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr)
    {
        writeToFile(Log.WARN, tag, msg, tr );
        Log.w(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr)
    {
        // An empty message, so the entry carries only the stack trace.
        writeToFile(Log.WARN, tag, "", tr );
        Log.w(tag, tr);
    }
}
