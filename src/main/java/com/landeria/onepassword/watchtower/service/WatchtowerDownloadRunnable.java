/*
 * Downloads the compromised-sites file into app storage, then processes it and records update
 * times in preferences. The download is skipped when the server's Last-Modified time is no newer
 * than the stored one. run calls download and then always calls finishJob. finishJob appends the
 * timestamped messages gathered in mDRMsg to the app log and, when a job service and parameters
 * were supplied, reports completion, asking for a reschedule after any failure. Context and
 * service are held by weak references, so the work does not keep them alive.
 */
package com.landeria.onepassword.watchtower.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WatchtowerDownloadRunnable implements Runnable {
	/**
	 * HTTP date format; Locale.US keeps day and month names parseable whatever the device locale
	 * is.
	 */
	private static final String DATE_FORMAT_LAST_MODIFIED = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final String HEADER_LAST_MODIFIED = "Last-Modified";
	/**
	 * 30 s to connect; the read timeout below is twice this, 60 s.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private JobParameters mJobParameters;
	private String mWatchtowerFilePath;
	/**
	 * Set only when the header parses; run stores it after a successful download so the next
	 * comparison uses it.
	 */
	private Date mLastModifiedDate;
	private WeakReference<JobService> mJobServiceRef;
	private WeakReference<Context> mContextRef;
	/**
	 * Per-run buffer of timestamped diagnostic lines, written out once in finishJob.
	 */
	private StringBuffer mDRMsg = new StringBuffer();
	private SimpleDateFormat mSdfLastModified = new SimpleDateFormat(DATE_FORMAT_LAST_MODIFIED, Locale.US);

	// Constructor for a download run outside the job scheduler
	WatchtowerDownloadRunnable(Context context) {
		mContextRef = new WeakReference<>(context);
		mWatchtowerFilePath = context.getFilesDir().getPath() + File.separator + "watchtower_compromised_sites";
	}

	// Constructor for Jobs Scheduler run
	WatchtowerDownloadRunnable(Context context, JobService service, JobParameters jobParameters) {
		this(context);
		mJobServiceRef = new WeakReference<>(service);
		mJobParameters = jobParameters;
	}

	// Downloads the Compromised Site JSON file from the configured URL
	// @return true if downloaded successfully, false if the remote file hasn't changed
	private boolean download() throws Exception {
		HttpURLConnection httpUrlConnection = null;
		InputStream input = null;
		FileOutputStream output = null;

		try {
			httpUrlConnection = (HttpURLConnection)new URL(mContextRef.get().getResources().getString(R.string.wt_db_download_url)).openConnection();
			httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			httpUrlConnection.setReadTimeout(2 * CONNECT_TIMEOUT);
			httpUrlConnection.connect();
			// Read before the response code is checked, so an unchanged file is detected without
			// reading the body.
			final String lastModified = httpUrlConnection.getHeaderField(HEADER_LAST_MODIFIED);

			if (!TextUtils.isEmpty(lastModified)) {
				try {
					mLastModifiedDate = mSdfLastModified.parse(lastModified);
					final String logMsg = "Remote JSON file Last Modified: " + mLastModifiedDate.getTime();
					LogUtils.logWtMsg(logMsg);
					Utils.addDrMsgWithTimestamp(logMsg, mDRMsg);
					final long localLastModified = MyPreferencesMgr.getWatchtowerFileLastModified(mContextRef.get());
					final String localLogMsg = "Local JSON file Last Modified: " + localLastModified;
					LogUtils.logWtMsg(localLogMsg);
					Utils.addDrMsgWithTimestamp(localLogMsg, mDRMsg);

					// Example: remote 5000 ms and stored 5000 ms gives false and no download;
					// remote 6000 ms against stored 5000 ms goes on to download.
					if (mLastModifiedDate.getTime() <= localLastModified) {
						final String unchangedMsg = "JSON file hasn't changed. No need to download.";
						LogUtils.logWtMsg(unchangedMsg);
						Utils.addDrMsgWithTimestamp(unchangedMsg, mDRMsg);
						return false;
					}
				} catch (ParseException e) {
					LogUtils.logWtMsg("Error parsing last modified date: " + Utils.getExceptionName(e));
				}
			}

			// A non-200 code is thrown here and rewrapped by the catch below, so run treats it as
			// a failure that needs rescheduling.
			if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Wrong response code: " + httpUrlConnection.getResponseCode());
			}

			input = httpUrlConnection.getInputStream();
			output = new FileOutputStream(mWatchtowerFilePath);
			// Copies the body in 16 KB chunks, replacing any previous file at mWatchtowerFilePath.
			byte data[] = new byte[16 * 1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			return true;
		} catch (Exception e) {
			throw new Exception("File download failed", e);
		} finally {
			// Close errors are swallowed so that disconnect still runs.
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException ignored) {}
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
	}

	private void finishJob(boolean needsReschedule) {
		final String msg = "####### Compromised Sites file download task finished job. Needs reschedule: " + needsReschedule + " #######";
		LogUtils.logWtMsg(msg);

		// The collected log is saved only while the context is still reachable.
		if (mContextRef != null && mContextRef.get() != null) {
			Utils.addDrMsgWithTimestamp(msg, mDRMsg);
			Utils.saveAppLogToFile(mContextRef.get(), mDRMsg.toString());
		}

		// Only the scheduler constructor sets mJobServiceRef; runs started directly skip
		// jobFinished.
		if (mJobServiceRef != null && mJobServiceRef.get() != null)
			mJobServiceRef.get().jobFinished(mJobParameters, needsReschedule);
	}

	@Override
	public void run() {
		LogUtils.logWtMsg("####### Compromised Sites file download task started #######");
		Utils.addDrMsgWithTimestamp("####### Compromised Sites file download task started #######", mDRMsg);
		final Context context = mContextRef.get();
		boolean needsReschedule = false;

		try {
			// A false result, meaning the file is unchanged, leaves preferences untouched and does
			// not request a reschedule.
			if (download()) {
				LogUtils.logWtMsg("Compromised Sites file downloaded successfully.");
				Utils.addDrMsgWithTimestamp("Compromised Sites file downloaded successfully.", mDRMsg);
				WatchtowerHelper.getInstance().processCompromisedSitesFile(context);
				// This timestamp is what WatchtowerFileJobService compares against its 12 h and 24
				// h thresholds.
				MyPreferencesMgr.setWatchtowerFileUpdateTime(context, System.currentTimeMillis());

				// Stored only when the header parsed; otherwise the next run compares against the
				// older stored value.
				if (mLastModifiedDate != null) {
					MyPreferencesMgr.setWatchtowerFileLastModified(context, mLastModifiedDate.getTime());
				}
			}
		} catch (Exception e) {
			// Any exception from download or processing marks the job for rescheduling.
			needsReschedule = true;

			final String errorMsg = "Compromised Sites file download task failed: " + Utils.getStacktraceString(e);
			LogUtils.logWtMsg(errorMsg);
			Utils.addDrMsgWithTimestamp(errorMsg, mDRMsg);
		} finally {
			finishJob(needsReschedule);
		}
	}
}
