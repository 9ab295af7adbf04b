/*
 * Registers a daily periodic job that downloads the compromised-sites file. Each call to schedule
 * also starts either an immediate download or a reprocessing of the existing file. schedule checks
 * the pending jobs so that WATCHTOWER_JOB_ID is registered only once. The static firstRunSetup
 * flag links schedule to onStartJob: after schedule starts an immediate download, the next job
 * start is skipped. Job starts that pass their checks run WatchtowerDownloadRunnable in the
 * background and leave the job open until it calls jobFinished.
 */
package com.landeria.onepassword.watchtower.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WatchtowerFileJobService extends JobService {
	public static final int WATCHTOWER_JOB_ID = 1000;
	public static final long WATCHTOWER_JOB_PERIOD = TimeUnit.HOURS.toMillis(24);
	/**
	 * Static, so it is shared per process; set when schedule downloads immediately, and cleared by
	 * the next onStartJob or by a failed schedule call.
	 */
	private static boolean firstRunSetup;

	public static void cancel(Context context) {
		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if (jobScheduler != null) {
			jobScheduler.cancel(WATCHTOWER_JOB_ID);
		}
	}

	/**
	 * Half the period is 12 h; with the last update at T, a job at T+10 h is rescheduled and one
	 * at T+13 h proceeds.
	 */
	private boolean preconditionsFulfilled() {
		return Utils.isNetworkAvailable(this) &&
			   MyPreferencesMgr.getWatchtowerFileUpdateTime(this) + (WATCHTOWER_JOB_PERIOD / 2) < System.currentTimeMillis();
	}

	public static void schedule(Context context) {
		// First App run or downloaded file has expired - download now
		if (!firstRunSetup && MyPreferencesMgr.getWatchtowerFileUpdateTime(context) + WATCHTOWER_JOB_PERIOD < System.currentTimeMillis()) {
			LogUtils.logWtMsg("No Compromised Sites file or outdated, download immediately");
			firstRunSetup = true;
			AsyncTask.execute(new WatchtowerDownloadRunnable(context));
		} else {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					// The file is considered fresh enough, so only the existing copy is processed
					// again.
					WatchtowerHelper.getInstance().processCompromisedSitesFile(context);
				}
			});
		}

		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if (jobScheduler != null) {
			List<JobInfo> jobInfos = jobScheduler.getAllPendingJobs();

			// Returns early when the job is already pending, so an existing job is never replaced.
			for (JobInfo jobInfo : jobInfos) {
				if (jobInfo.getId() == WATCHTOWER_JOB_ID) {
					LogUtils.logWtMsg("Watchtower Compromised Sites download job already scheduled");
					return;
				}
			}

			LogUtils.logWtMsg("Scheduling Watchtower Compromised Sites download job");
			try {
				jobScheduler.schedule(new JobInfo.Builder(WATCHTOWER_JOB_ID, new ComponentName(context, WatchtowerFileJobService.class))
												  .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
												  .setPeriodic(WATCHTOWER_JOB_PERIOD)
												  .build());
			} catch (IllegalArgumentException e) {
				// Cleared because no job start will occur to consume the flag.
				firstRunSetup = false;
				LogUtils.logWtMsg("Watchtower Schedule failed: " + Utils.getStacktraceString(e));
			}
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		LogUtils.logWtMsg("WatchtowerFileJobService START Job");

		// schedule already started a download, so this start is skipped and finished with a
		// reschedule request.
		if (firstRunSetup) {
			firstRunSetup = false;
			jobFinished(params, true);
			return false;
		}

		if (!preconditionsFulfilled()) {
			LogUtils.logWtMsg("Preconditions not met, reschedule");
			jobFinished(params, true);
			return false;
		}

		AsyncTask.execute(new WatchtowerDownloadRunnable(this, this, params));

		// True tells the system the work continues on another thread; WatchtowerDownloadRunnable
		// calls jobFinished when it is done.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		LogUtils.logWtMsg("WatchtowerFileJobService STOP Job");
		// False asks for no reschedule; the running download is not interrupted here.
		return false;
	}
}
