/*
 * Buffers log entries in memory and writes them on a background thread to an app-private file of
 * encrypted records, trimming the oldest records once the file reaches 3,000,000 bytes. The public
 * level methods forward each message to Crashlytics and enqueue it; ensureWriterRunning starts a
 * LogWriterThread that drains the queue and appends encrypted chunks. File writes, trims, clears
 * and reads all take one ReentrantLock. init must run before anything is written, and reset stops
 * the writer and drops the queued state.
 */
package com.sybedor.miravik.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class FileLogger {

    final private static String lineSeparator = System.getProperty("line.separator");

    private static Context appContext = null;
    /**
     * Gates every enqueue, file open and log read; init sets it only after a non-null context is
     * stored, and reset clears it first.
     */
    private static boolean enabled = false;

    private static final String logname = "miravik_log.txt";
    /**
     * The file of encrypted records; the plain-text names are only ever deleted here.
     */
    private static final String elogname = "bd_encr_log.bdlog";

    /**
     * SimpleDateFormat is not thread-safe; in this file only appendTo uses it, and that runs on
     * the writer thread.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd-yy HH:mm:ss.SSS", Locale.US);

    /**
     * Producers add LogEntry objects from inside the synchronized enqueue method, and only the
     * writer thread polls.
     */
    private static ConcurrentLinkedQueue logQueue;
    /**
     * Serializes all file access; it is created once and survives reset, unlike the queue and
     * flags.
     */
    private static ReentrantLock lock;
    /**
     * True while a writer thread should keep looping; the writer sets it false when it stops after
     * being idle.
     */
    private static AtomicBoolean running;
    /**
     * Nothing in this file sets it true; when it is true, the writer deletes the log files and
     * discards what it is collecting.
     */
    private static AtomicBoolean clearRequested;

    private static LogWriterThread writerThread;

    static ConcurrentLinkedQueue getLogQueue() {
        return logQueue;
    }

    static ReentrantLock getLock() {
        return lock;
    }

    static String getLineSeparator() {
        return lineSeparator;
    }

    static AtomicBoolean getClearRequested() {
        return clearRequested;
    }

    static SimpleDateFormat getTimestampFormat() {
        return timestampFormat;
    }

    static AtomicBoolean getRunning() {
        return running;
    }

    /**
     * Takes no lock itself; the writer calls it while holding lock.
     */
    static void clearLogs() {
        deleteLogFiles();
    }

    static void trimLog() {
        lock.lock();
        try {
            trimLogFile();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A record's length field holds at most 65535 bytes, so the buffer goes out in parts of 16384
     * characters (at most 49152 bytes before encryption), one record each.
     */
    static void flushBuffer(String buffer) {
        // An empty buffer writes no record, and because the caller holds lock, the chunks of one
        // flush are appended back to back.
        for (int start = 0; start < buffer.length(); start += 16384) {
            writeEncrypted(buffer.substring(start, Math.min(buffer.length(), start + 16384)));
        }
    }

    public static synchronized boolean init(Context context) {

        // Resetting first interrupts any earlier writer and disables logging, so a null context
        // leaves the logger off.
        reset();

        if (context == null)
            return false;

        if (lock == null)
            lock = new ReentrantLock();

        // A fresh queue, so entries still waiting from before this call are dropped.
        logQueue = new ConcurrentLinkedQueue<LogEntry>();

        running = new AtomicBoolean(false);
        clearRequested = new AtomicBoolean(false);

        appContext = context;

        // Must come before the trim below, since getEncryptedLogFile returns null while disabled.
        enabled = true;

        //make sure the log is trimmed before writing to it
        lock.lock();
        try {
            trimLogFile();
        } finally {
            lock.unlock();
        }

        return enabled;
    }

    static synchronized void reset() {
        enabled = false;

        // Taking the lock waits for any write, trim or clear in progress to finish before the
        // interrupt is delivered.
        if (writerThread != null) {
            if (lock != null)
                lock.lock();
            try {
                writerThread.interrupt();
            } finally {
                if (lock != null)
                    lock.unlock();
            }
        }

        logQueue = null;
        running = null;
        clearRequested = null;

        appContext = null;
        writerThread = null;
    }

    private static void ensureWriterRunning() {
        // quick check
        if (writerThread == null || !writerThread.isAlive() || !running.get()) {
            lock.lock();
            try {
                // recheck
                if (writerThread == null || !writerThread.isAlive() || !running.get()) {
                    // Set before start so the new thread's loop condition holds on its first
                    // check; doing this under lock pairs with the writer's own running handoff,
                    // which also holds lock.
                    running.set(true);
                    writerThread = new LogWriterThread();
                    writerThread.start();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private static void trimLogFile() {
        int threeMB = 3000000;
        File f;

        try {
            f = getEncryptedLogFile();

            // The whole file is read into memory. A missing file makes FileInputStream throw, and
            // the catch below then only deletes any temp file.
            byte[] data = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(data);
            fis.close();

            // Returning inside the try skips the rename, so a file under the limit is left
            // untouched.
            if (data.length < threeMB) {
                return;
            }

            // keep from the first record marker at or past the boundary, else from the last marker found
            int firstIdx = -1;
            int trimBoundary = data.length - threeMB;
            // Each record is a 0xBD marker, a big-endian length and that many bytes, so the next
            // record starts at i + 3 + length. For a 3,100,000-byte file the boundary is 100,000;
            // with 40,003-byte records the walk visits 0, 40003 and 80006, stops at 120009, and
            // keeps 2,979,991 bytes. The walk also stops at a non-marker byte or at a header that
            // would run past the end.
            for (int i = 0; i + 2 < data.length && data[i] == (byte) 0xBD;
                    i += 3 + (((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff))) {
                firstIdx = i;
                if (i >= trimBoundary) {
                    break;
                }
            }

            // Only whole records are kept, since the copy starts on a record's marker.
            byte[] newData = Arrays.copyOfRange(data, firstIdx, data.length);

            // The trimmed bytes go to a temp file named with a leading tilde, which then replaces
            // the log.
            FileOutputStream fos = appContext.openFileOutput("~" + elogname, Context.MODE_APPEND);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.write(newData);
            dos.close();
            fos.close();

        } catch (IOException ex) {
            // On any I/O failure the temp file is removed and the real log is left as it was.
            appContext.deleteFile("~" + elogname);
            return;
        }

        //rename the temp file to be the real log file
        f = appContext.getFileStreamPath("~" + elogname);
        File trimmed = new File(f.getParent() == null ? "" : f.getParent(), elogname);
        appContext.deleteFile(elogname);
        f.renameTo(trimmed);
    }

    /**
     * Background loop that trims about once a second, performs requested clears and drains the
     * queue into encrypted writes. It exits after more than a second with nothing written and
     * nothing queued.
     */
    private static final class LogWriterThread extends Thread {

        private long lastTrimTime = 0;
        private long lastWriteTime = 0;
        private final Date now = new Date();

        @Override
        public void run() {
            while (!isInterrupted() && running.get()) {
                // Trimming runs between writes, so the file can grow past the limit by about one
                // second's worth of entries.
                if (System.currentTimeMillis() - lastTrimTime > 1000) {
                    trimLog();
                    lastTrimTime = System.currentTimeMillis();
                }

                if (clearRequested.get()) {
                    lock.lock();
                    try {
                        clearLogs();
                    } finally {
                        lock.unlock();
                    }

                    // Cleared only after the delete; the loop then restarts so that queued entries
                    // are written to the fresh file.
                    clearRequested.set(false);

                    continue;
                }

                if (!logQueue.isEmpty()) {
                    boolean canceled = false;
                    StringBuilder builder = new StringBuilder(logQueue.size() * 150);
                    while (true) {
                        // check for canceled every time through the loop
                        if (clearRequested.get()) {
                            // Entries already polled into the builder are dropped along with it,
                            // and the clear runs on the next pass.
                            canceled = true;
                            break;
                        }
                        final LogEntry entry = (LogEntry) logQueue.poll();

                        // null means we're done reading the queue
                        if (entry == null)
                            break;

                        entry.appendTo(builder, now);
                        builder.append(lineSeparator);
                    }

                    if (!canceled) {
                        lock.lock();
                        try {
                            flushBuffer(builder.toString());
                        } finally {
                            lock.unlock();
                        }
                        lastWriteTime = System.currentTimeMillis();
                    }
                    continue;
                } else if (System.currentTimeMillis() - lastWriteTime > 1000) {
                    //trim one more time
                    trimLog();

                    // Clearing running and rechecking the queue under lock closes the gap with
                    // ensureWriterRunning: an entry added after this check finds running false,
                    // waits for lock, and starts a new writer.
                    lock.lock();
                    try {
                        //if the log queue is still empty, we can stop
                        running.set(false);
                        if (logQueue.isEmpty()) {
                            // running is now false, so the loop ends here.
                            break;
                        }
                        running.set(true);
                    } finally {
                        lock.unlock();
                    }
                    continue;
                }

                try {
                    Thread.sleep(200);  // refresh every 200 ms
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // Catching InterruptedException clears the thread's interrupt flag;
                    // interrupt() sets it again so the loop condition and the final trim check see
                    // it.
                    interrupt();
                }
            }
            // After an interrupt, the log gets a final trim while logging is still enabled.
            if (isInterrupted() && enabled) {
                trimLog();
            }
        }

        @Override
        public synchronized void start() {
            super.start();
            lastWriteTime = lastTrimTime = System.currentTimeMillis();
        }
    }

    public static String stackTraceOf(Throwable throwable)
    {
        return Log.getStackTraceString(throwable);
    }

    private static void enqueue(int level, String tag, String message) {
        enqueueWithThrowable(level, tag, message, null);
    }

    /**
     * Synchronized with init and reset, so an entry is never added while reset is clearing the
     * queue; each entry is stamped at enqueue time, not write time.
     */
    private static synchronized void enqueueWithThrowable(final int level, final String tag, final String message, final Throwable throwable) {
        if (enabled) {
            LogEntry entry = new LogEntry(System.currentTimeMillis(), level, tag, message, throwable);

            logQueue.add(entry);

            ensureWriterRunning();
        }
    }

    public static void errorWithThrowable(final String tag, final String message, final Throwable throwable) {
        // Crashlytics receives only the message and the throwable, and only when
        // CrashlyticsLogger's country check also passes.
        if (FirebaseCrashlytics.getInstance() != null) {
            logToCrashlytics(Log.ERROR, tag, message);
            CrashlyticsLogger.recordException(throwable);
        }

        if (enabled) {
            enqueueWithThrowable(Log.ERROR, tag, message, throwable);
        }
    }

    public static void error(String tag, String message) {
        if(CrashlyticsLogger.isCrashlyticsReady()) {
            logToCrashlytics(Log.ERROR, tag, message);
        }

        if (enabled) {
            enqueue(Log.ERROR, tag, message);
        }
    }

    public static void warn(final String tag, final String message) {
        if (CrashlyticsLogger.isCrashlyticsReady()) {
            logToCrashlytics(Log.WARN, tag, message);
        }

        if (enabled) {
            enqueue(Log.WARN, tag, message);
        }
    }

    public static void info(final String tag, final String message) {
        if (CrashlyticsLogger.isCrashlyticsReady()) {
            logToCrashlytics(Log.INFO, tag, message);
        }

        if (enabled) {
            enqueue(Log.INFO, tag, message);
        }
    }

    public static void verbose(final String tag, final String message) {
        if (CrashlyticsLogger.isCrashlyticsReady()) {
            logToCrashlytics(Log.VERBOSE, tag, message);
        }

        if (enabled) {
            enqueue(Log.VERBOSE, tag, message);
        }
    }

    public static void debug(final String tag, final String message) {
        if (CrashlyticsLogger.isCrashlyticsReady()) {
            logToCrashlytics(Log.DEBUG, tag, message);
        }

        if (enabled) {
            enqueue(Log.DEBUG, tag, message);
        }
    }

    public static void debugWithThrowable(final String tag, final String message, final Throwable throwable) {
        if (CrashlyticsLogger.isCrashlyticsReady()) {
            logToCrashlytics(Log.DEBUG, tag, message);
            CrashlyticsLogger.recordException(throwable);
        }

        if (enabled) {
            enqueueWithThrowable(Log.DEBUG, tag, message, throwable);
        }
    }

    private static BufferedWriter newBufferedWriter(String fileName) throws FileNotFoundException {
        return new BufferedWriter(openWriter(fileName));
    }

    static Writer openWriter(String fileName) throws FileNotFoundException {
        if (!enabled)
            throw new FileNotFoundException("Log not initialized");

        final Writer w = new OutputStreamWriter(appContext.openFileOutput(fileName, Context.MODE_APPEND));

        return w;
    }

    private static DataOutputStream openEncryptedStream(String fileName) throws FileNotFoundException {
        if (!enabled)
            throw new FileNotFoundException("Log not initialized");

        final DataOutputStream dos = new DataOutputStream(appContext.openFileOutput(fileName, Context.MODE_APPEND));

        return dos;
    }

    private static void writeEncrypted(String logEntry) {
        try {
            // Called by flushBuffer with lock held; empty chunks and a disabled logger write
            // nothing.
            if (appContext != null && enabled && !"".equals(logEntry)) {
                final DataOutputStream dos = FileLogger.openEncryptedStream(elogname);
                try {
                    // The IV and key come from LogKeys as hex strings, and the text is encoded
                    // with the platform default charset.
                    byte[] enc = AesCipher.encrypt(Utils.hexStringToByteArray(LogKeys.getIv()),
                            Utils.hexStringToByteArray(LogKeys.getKey()),
                            logEntry.getBytes());

                    // record: marker byte, 2-byte length, encrypted data
                    byte[] ence = new byte[enc.length + 3];
                    int dataLen = enc.length;
                    ence[0] = (byte) 0xBD;
                    // For 1040 encrypted bytes (0x0410), the header is 0xBD, 0x04, 0x10.
                    ence[1] = (byte) ((dataLen & 0x0000ff00) >>> 8);
                    ence[2] = (byte) (dataLen & 0x000000ff);
                    System.arraycopy(enc, 0, ence, 3, enc.length);

                    dos.write(ence);
                } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                    e.printStackTrace();
                } finally {
                    dos.close();
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Returns the raw, still-encrypted record bytes, or null when disabled or on an I/O error;
     * holding lock keeps a write or a trim rename from happening mid-read.
     */
    public static byte[] readEncryptedLog() {
        byte[] data = null;
        if (enabled) {
            lock.lock();
            try {
                File f = getEncryptedLogFile();
                data = new byte[(int) f.length()];
                FileInputStream fis = new FileInputStream(f);
                fis.read(data);
                fis.close();
            } catch (IOException ex) {
                ex.getMessage();
                data = null;
            } finally {
                lock.unlock();
            }
        }
        return data;
    }

    public static File getEncryptedLogFile() {
        if (enabled) {
            return appContext.getFileStreamPath(elogname);
        }
        return null;
    }

    /**
     * Deletes the encrypted log and both plain-text names, then recreates an empty encrypted file
     * by opening it in append mode and closing it.
     */
    private static void deleteLogFiles() {
        appContext.deleteFile(elogname);
        appContext.deleteFile(logname);
        appContext.deleteFile("bd_log.txt");
        BufferedWriter b = null;
        try {
            b = newBufferedWriter(elogname);
            b.close();
        } catch (IOException ex) {
        }
    }

    private final static class LogEntry {
        private long timeMillis;
        private int level;
        private String tag;
        private String message;
        private Throwable throwable;

        public LogEntry(long timeMillis, int level, String tag, String message, Throwable throwable) {
            this.timeMillis = timeMillis;
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }

        /**
         * Writes the timestamp, a bracketed level code and a space, then the message; the tag is
         * not written. A throwable's stack trace follows on new lines, so one entry can span
         * several lines.
         */
        public void appendTo(StringBuilder sb, Date reusableIsDate) {
            reusableIsDate.setTime(timeMillis);
            sb.append(timestampFormat.format(reusableIsDate));

            sb.append("[");
            switch (level) {
                case Log.DEBUG:
                    sb.append("D");
                    break;
                case Log.ERROR:
                    sb.append("ERROR");
                    break;
                case Log.WARN:
                // Any level without its own case is shown as W, the same as WARN.
                default:
                    sb.append("W");
                    break;
                case Log.INFO:
                    sb.append("I");
                    break;
                case Log.VERBOSE:
                    sb.append("V");
                    break;
                case Log.ASSERT:
                    sb.append("A");
                    break;
            }
            sb.append("] ");

            if (message != null)
                sb.append(message);

            if (throwable != null) {
                sb.append(lineSeparator);
                sb.append(FileLogger.stackTraceOf(throwable));
            }
        }
    }

    /**
     * Level and tag are ignored; only the message goes to Crashlytics.
     */
    private static void logToCrashlytics(int logLevel, String tag, String message) {
        CrashlyticsLogger.logMessage(message);
    }
}
