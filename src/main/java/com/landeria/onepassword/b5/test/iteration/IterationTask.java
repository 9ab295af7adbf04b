/*
 * Benchmarks PBKDF2 key derivation in the background and streams the timings to a TaskListener.
 * onPreExecute, on the main thread, notifies the listener, takes its context and caps the upper
 * level at 120000. doInBackground first derives a 100000-iteration key ten times, then runs jose4j
 * HmacSHA256 from 10K iterations up to the upper level in 10K steps, eight tries per level. Each
 * message goes through publishProgress; onProgressUpdate stamps it with the time and passes it to
 * the listener, and onPostExecute reports completion. Before each timed derivation the task
 * requests garbage collection and sleeps, so earlier work weighs less on the measured time.
 */
package com.landeria.onepassword.b5.test.iteration;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;

import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts a background task to do test of iteration speed
 * test starts at 10k and go to upper level and they i is increased 10k each time
 */
public class IterationTask extends AsyncTask<Void, String, Void> {

    TaskListener mTaskListener;             // The listener on the task to inform progress updates
    /**
     * Filled in onPreExecute; printRAMStatus needs it, so that method must run after the task has
     * started.
     */
    Context      mContext;
    /**
     * Inclusive upper iteration count for doTest, capped at 120000 in onPreExecute.
     */
    int          mUpperLevel;
    /**
     * Every derivation uses this one password, so only the iteration count and salt vary between
     * runs.
     */
    String       mPassword = "$%#$%BBBBB tsedfd 2222-xer na nary !";
    /**
     * hh is the 12-hour clock and there is no AM/PM marker in this pattern.
     */
    DateFormat mDataFormat = new SimpleDateFormat("hh:mm:ss");

    public IterationTask(TaskListener taskListener, int upperValue) {
        // Set the class construction parameters
        mTaskListener = taskListener;
        mUpperLevel = upperValue;
    }

    @Override
    protected void onPreExecute() {
        // Notify the listener task has started
        mTaskListener.onTaskStarted();
        mContext = mTaskListener.getContext();
        if (mUpperLevel > 120000) {
            // The message is published before doInBackground begins, so it appears among the first
            // lines.
            updateProgress("resetting upper level to 120K");
            mUpperLevel = 120000;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // performTest3 runs first and performTest2 second, with a separator line between their
        // outputs.
        performTest3();
        publishProgress("\n===========================\n");
        performTest2();
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values.length > 0) {
            // A leading newline is moved in front of the timestamp, so "\nabc" becomes a newline,
            // then "[hh:mm:ss] abc"; only the first value is used.
            String prepend = values[0].startsWith("\n")? "\n" : "";
            String value = values[0].startsWith("\n")? values[0].substring(1) : values[0];
            values[0] = prepend + "[" + mDataFormat.format(new Date()) + "] " + value;
            mTaskListener.onProgressUpdate(values[0]);
        }
    }

    /*
        In onPostExecute (result), the code is running on the ui thread, so any action,
        you can do the updating of the ui.
    */
    @Override
    protected void onPostExecute(Void result) {
        updateProgress("task completed");
        mTaskListener.onTaskCompeted();
    }

    public void updateProgress(final String message) {
        publishProgress(message);
    }

    /**
     * Builds the same times text as printIterations but publishes it as one line with no
     * statistics; the derivedKey argument is not read.
     */
    private void printDerivedKeyXXX(int iterationsLocal, long[] timesArray, byte[] derivedKey) {
        String sTimes = "";

        if (timesArray.length == 1)
            sTimes = " [" + timesArray[0] + " ms]";
        else {
            long iterationTimesSum = 0;
            sTimes = "[ ";
            for (int i=0; i<timesArray.length; i++) {
                iterationTimesSum += timesArray[i];
                sTimes+=timesArray[i] + (i==timesArray.length-1 ? " ]" : ",");
            }

            sTimes+= " Avg of " + timesArray.length +" tries : " + iterationTimesSum/timesArray.length + " ms.";
        }

        publishProgress("Iter="+(iterationsLocal/1000) + "K. " + (iterationsLocal/1000 < 100 ? " ":"" ) + sTimes);
    }

    private void printIterations(int iterationsLocal, long[] timesArray) {
        String sTimes = "";

        // A single try prints " [120 ms]"; several tries print each time and an integer average,
        // e.g. {100,121} gives "[ 100,121 ] Avg of 2 tries : 110 ms.".
        if (timesArray.length == 1)
            sTimes = " [" + timesArray[0] + " ms]";
        else {
            long iterationTimesSum = 0;
            sTimes = "[ ";
            for (int i=0; i<timesArray.length; i++) {
                iterationTimesSum += timesArray[i];
                sTimes+=timesArray[i] + (i==timesArray.length-1 ? " ]" : ",");
            }

            sTimes+= " Avg of " + timesArray.length +" tries : " + iterationTimesSum/timesArray.length + " ms.";
        }

        Statistic statistic = new Statistic(timesArray);
        // The extra space below 100K lines up the columns, e.g. "Iter=90K.  " against "Iter=100K.
        // ".
        sTimes = "\nIter=" + (iterationsLocal/1000) + "K. " + (iterationsLocal/1000 < 100 ? " ":"") + sTimes;
        // Median, range and SD come from a Statistic built over the same times array.
        sTimes += "\nMedian:" + statistic.median() + ". Range: [" + statistic.getMin() + "-" + statistic.getMax() + "] SD:" + statistic.getStdDev();
        publishProgress(sTimes + "\n----");
    }

    private void doTest(int kdfAlgorithm, final String hmacAlgorithm, int tries) {
        final int increment = 10000;
        int i = increment;
        // With the 10000 step and an upper level of 120000 this tests 12 levels, 10K to 120K
        // inclusive; an upper level under 10000 tests none.
        while (i <= mUpperLevel) {
            try {
                doCleanAndDelay();

                updateProgress("-----GC done. Testing iterations: " + (i/1000) + "K. ...----");
                updateProgress(printRAMStatus());

                long[] timesArray = new long[tries];
                for (int t=0; t<tries; t++) {
                    // The 800 ms pause is outside the timed span, which covers salt generation
                    // plus deriveKey.
                    doCleanAndDelay();
                    long s = System.currentTimeMillis();
                    EncryptionUtils.deriveKey(EncryptionUtils.getSalt(), mPassword, i, kdfAlgorithm, hmacAlgorithm);
                    timesArray[t] = (System.currentTimeMillis() - s);
                }
                printIterations(i, timesArray);
                i += increment;
            } catch (Exception e) {
                updateProgress("Got exception on i=" + i + " (" + Utils.getExceptionName(e) + ")");
                i += increment;
            }
        }
    }

    private void performTest2() {
        int TRIES = 8;
        final String hmacAlgorithm = "HmacSHA256";
        // The array holds only KEY_DERIVATION_JOSE4J, so the loop body runs once.
        for (int kdfAlgorithm : new Integer[]{EncryptionUtils.KEY_DERIVATION_JOSE4J}) {
            publishProgress("==== using Jose4J SHA256 " + TRIES + " tries ===");
            publishProgress("---GC and delay 800 ms becore every KDF2 operation---");
            publishProgress("------------------------------------------------------\n");
            doTest(kdfAlgorithm, hmacAlgorithm, TRIES);
        }
    }

    private void performTest3() {
        String hmacAlgorithm = "HmacSHA256";
        publishProgress("====Doing 100K iterations 10 times. GC and delay 2 sec before every derivation===");
        publishProgress("------------------------------------------------------\n");
        try {
            doCleanAndDelay();

            long[] timesArray = new long[10];
            // Each of the ten tries waits 2000 ms after requesting collection; an exception stops
            // the remaining tries and nothing is printed for them.
            for (int t=0; t<10; t++) {
                doCleanAndDelay(2000);
                long s = System.currentTimeMillis();
                EncryptionUtils.deriveKey(EncryptionUtils.getSalt(), mPassword, 100000, EncryptionUtils.KEY_DERIVATION_JOSE4J, hmacAlgorithm);
                timesArray[t] = (System.currentTimeMillis() - s);
            }
            printIterations(100000, timesArray);
        } catch (Exception e) {
            updateProgress("Got exception on i=" + 100000 + " (" + Utils.getExceptionName(e) + ")");
        }
    }

    /**
     * Runs four series in order: standard and jose4j with HmacSHA1 once per level, then jose4j
     * with HmacSHA256 and HmacSHA512 four times per level.
     */
    private void performTest1() {
        publishProgress("==== using standard BCastle SHA1===\n");
        doTest(EncryptionUtils.KEY_DERIVATION_STANDARD, "HmacSHA1", 1);
        publishProgress("\n==== using JOSE4J SHA1===\n");
        doTest(EncryptionUtils.KEY_DERIVATION_JOSE4J, "HmacSHA1", 1);
        int TRIES = 4;
        final String hmacAlgorithm = "HmacSHA256";
        publishProgress("\n==== using Jose4J SHA256 " + TRIES + " tries ===\n");
        doTest(EncryptionUtils.KEY_DERIVATION_JOSE4J, hmacAlgorithm, TRIES);

        TRIES = 4;
        publishProgress("\n==== using Jose4J SHA512 " + TRIES + " tries ===\n");
        doTest(EncryptionUtils.KEY_DERIVATION_JOSE4J, "HmacSHA512", TRIES);
    }

    private void doCleanAndDelay() {
        // System.gc only requests a collection; an interrupt ends the sleep early and is otherwise
        // ignored.
        System.gc();
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
        }
    }

    private void doCleanAndDelay(long delay) {
        System.gc();
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
    }

    public String printRAMStatus() {
        ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Both available memory and the threshold are divided by CommonConstants.MEGABYTE, while
        // the global alloc size is divided by 1000 and shown as kb.
        long availableMegs = memInfo.availMem / CommonConstants.MEGABYTE;
        String ramInfo = "MEM: avail/tresh:" + availableMegs + "mb/" + memInfo.threshold/ CommonConstants.MEGABYTE + "mb low:" + memInfo.lowMemory + " GlobalAllocSize:" + Debug.getGlobalAllocSize()/1000 + "kb";

        Runtime info = Runtime.getRuntime();
        // Java heap in use: total heap minus its free part, in the same megabyte unit.
        long used= (info.totalMemory() - info.freeMemory())/ CommonConstants.MEGABYTE;
        return ramInfo + "\nUsed memory=" + used + "mb.";
    }

    /* Callbacks from the task to its host
    */
    public interface TaskListener {
        /**
         * Called from onPreExecute before getContext, so the listener must be ready to give a
         * context by then.
         */
        void onTaskStarted();
        /**
         * Receives each message already timestamped, on the main thread.
         */
        void onProgressUpdate(final String message);
        /**
         * Called from onPostExecute after the "task completed" message has been published.
         */
        void onTaskCompeted();
        Context getContext();
    }
}
