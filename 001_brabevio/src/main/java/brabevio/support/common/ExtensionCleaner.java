/*
 * Runs as a background thread that wakes once a minute and deletes files in the environment's
 * temporary repository whose names match the upload temp or meta patterns and that were last
 * modified more than a set number of hours ago. The age and directory are read once when run
 * begins, so later changes to the environment do not reach a running cleaner. The loop ends when
 * stopCleaner clears the flag or when the thread is interrupted.
 */
package brabevio.support.common;

import brabevio.JKIoUtil;
import brabevio.engine.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * This class is a thread instance, it cleans the temporary files and status files.<br>
 */
public class ExtensionCleaner extends Thread {
    /**
     * Hours used when the environment gives zero or a negative age; the filter turns 24 hours into
     * 86,400,000 ms.
     */
    private static final long DEFAULT_TIME_AGO = 24L;
    private static final long WAKEUP_PERIOD_TIME = 1000L * 60L; // 1 minute
    private Environment environment;
    /**
     * Volatile so that a stopCleaner call from another thread is seen by the loop without locking.
     */
    private volatile boolean flag;

    /**
     * The constructor
     * @param environment The environment information
     */
    public ExtensionCleaner(Environment environment) {
        this.environment = environment;
        // Set before start, so a stopCleaner call made before run begins is not lost.
        flag = true;
    }

    /**
     * For stopping this thread
     */
    public void stopCleaner() {
        this.flag = false;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        long timeAgo = environment.getTimeAgo();
        if (0L >= timeAgo)
            timeAgo = DEFAULT_TIME_AGO;
        String tempRepository = environment.getTempRepository();
        File tempDir = new File(tempRepository);
        DEXTUploadJTempFileFilter ff = new DEXTUploadJTempFileFilter(timeAgo);
        File[] targets = null;
        // The sleep comes before the first scan, so nothing is deleted in the first minute. The
        // flag is checked again after each step, so a stop request takes effect without finishing
        // the scan.
        while (this.flag) {
            try {
                if (!this.flag) break;
                Thread.sleep(WAKEUP_PERIOD_TIME);
                if (!tempDir.exists()) {
                    continue;
                }
                try {
                    // A failed listing skips only this round and does not end the thread.
                    targets = tempDir.listFiles(ff);
                } catch (Exception ioe) {
                    continue;
                }
                if (!this.flag) break;
                if (null == targets || 0 == targets.length) {
                    continue;
                }
                for (File file : targets) {
                    if (!this.flag) break;
                    JKIoUtil.tryToDeleteFile(file);
                }
            } catch (InterruptedException ie) {
                // Interrupting the thread, for example during the sleep, stops it at once instead
                // of waiting out the minute.
                this.flag = false;
                break;
            }
        }
        try {
            System.out.println("[JK] The ExtensionCleaner instance was interrupted.");
        } catch (IllegalStateException ie) {
            // Ignore
        }
    }

    /**
     * This is a filter which checks the filename in specific temporary directory.
     */
    class DEXTUploadJTempFileFilter implements FileFilter {
        private Pattern tempPattern; // For the temporary file
        private Pattern metaPattern; // For the meta file
        private long milisecAgo;

        public DEXTUploadJTempFileFilter(long timeAgo) {
            // Hours to milliseconds: 24 * 3,600,000 = 86,400,000.
            this.milisecAgo = timeAgo * 3600000L;
            // The dots are escaped so they match only a literal dot. Names must start with DEXT
            // and end with .DXT, or end with .DXT.EXTENSION for the meta file.
            String strTempPattern = String.format("^%1$s.*%2$s$", "DEXT", ".DXT".replace(".", "\\."));
            String strMetaPattern = String.format("^%1$s.*%2$s%3$s$", "DEXT", ".DXT".replace(".", "\\."), ".EXTENSION".replace(".", "\\."));
            this.tempPattern = Pattern.compile(strTempPattern);
            this.metaPattern = Pattern.compile(strMetaPattern);
        }

        /** {@inheritDoc} */
        @Override
        public boolean accept(File pathname) {
            if (null == pathname) return false;
            if (pathname.isDirectory()) return false;
            Date now = new Date();
            long limit = now.getTime() - this.milisecAgo;
            // A file modified later than now minus the age is kept. With 24 hours, a file touched
            // 23 hours ago is skipped, and one touched 25 hours ago goes on to the name check.
            if (pathname.lastModified() > limit) return false;
            if (!this.tempPattern.matcher(pathname.getName()).find()) {
                if (!this.metaPattern.matcher(pathname.getName()).find())
                    return false;
            }
            return true;
        }
    }
}
