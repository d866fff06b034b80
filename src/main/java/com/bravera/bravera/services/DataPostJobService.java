/*
 * JobScheduler service that runs DataPoster for the two job IDs defined in DataPostService,
 * one-off and periodic. onStartJob hands the work to a new thread and returns true, so the job
 * stays active until that thread calls jobFinished. onStopJob interrupts the thread and asks for
 * the job to be rescheduled.
 */
package com.bravera.bravera.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.network.DataPoster;

public class DataPostJobService extends JobService {
    public static final String LOG_TAG = "DataPostJobService";
    /**
     * Holds only the most recently started thread, shared by both job IDs; onStopJob reads it.
     */
    private Thread dataPostThread;

    @Override
    public boolean onStartJob(JobParameters params) {
        switch(params.getJobId()) {
            case DataPostService.DATA_POST_NOW_JOB_ID:
                CustomLog.d(LOG_TAG, "Started DATA_POST_NOW job");
                postData(params);
                return true;
            case DataPostService.DATA_POST_PERIODIC_JOB_ID:
                CustomLog.d(LOG_TAG, "Started DATA_POST_PERIODIC job");
                postData(params);
                return true;
            // Any other ID returns false, telling the scheduler that no work is running for it.
            default:
                CustomLog.e(LOG_TAG, "Received unexpected job ID: "+params.getJobId());
                return false;
        }
    }

    private void postData(final JobParameters params) {
        Runnable dataPostRunnable = new Runnable() {
            @Override
            public void run() {
                new DataPoster().execute();
                // Must run on the worker thread after posting returns; without it the job would
                // stay held until the system stops it.
                jobFinished(params, false);  // second param -> needsReschedule
            }
        };
        dataPostThread = new Thread(dataPostRunnable);
        dataPostThread.start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (dataPostThread != null) {
            CustomLog.d(LOG_TAG, "onStopJob called, interrupting the data post thread");
            dataPostThread.interrupt();
        }
        return true; // ask the scheduler to reschedule the job
    }
}
