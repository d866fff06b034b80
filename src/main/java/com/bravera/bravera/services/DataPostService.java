/*
 * Chooses, by API level, how data posting is triggered. From API 26 it schedules jobs that
 * DataPostJobService runs; below that it starts DataPostIntentService directly or sets a repeating
 * alarm to DataPostWakefulReceiver. requestDataPost asks for a single post as soon as any network
 * is available, while startPeriodicPosting and stopPeriodicPosting turn the repeating route on and
 * off. The class is abstract and used only through its static methods; DataPostJobService
 * dispatches on the two job IDs defined here.
 */
package com.bravera.bravera.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.receivers.DataPostWakefulReceiver;

public abstract class DataPostService {
    /**
     * These IDs identify the jobs to JobScheduler; scheduling again with the same ID replaces the
     * existing job instead of adding another.
     */
    public static final int DATA_POST_NOW_JOB_ID = 2;
    public static final int DATA_POST_PERIODIC_JOB_ID = 3;
    public static final String LOG_TAG = "DataPostService";
    /**
     * Milliseconds: 1000 * 60 * 15 = 900000 for 15 minutes and 300000 for 5 minutes, used for the
     * job period, flex, backoff and the alarm interval.
     */
    private static final int MIN_15 = 1000 * 60 * 15;
    private static final int MIN_5 = 1000 * 60 * 5;

    public static void requestDataPost(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scheduleDataPostNow(context);
        } else {
            startDataPostIntentService(context);
        }
    }

    public static void startPeriodicPosting(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CustomLog.v(LOG_TAG, "Starting periodic data posting using JobScheduler");
            scheduleDataPostPeriodicJob(context);
        } else {
            CustomLog.v(LOG_TAG, "Starting periodic data posting using alarms");
            startDataPostAlarms(context);
        }
    }
    /**
     * Tests the same API level as startPeriodicPosting, so it cancels whichever mechanism that
     * method created.
     */
    public static void stopPeriodicPosting(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopDataPostPeriodicJob(context);
        } else {
            stopDataPostAlarms(context);
        }
    }

    private static void stopDataPostAlarms(Context context)
    {
        CustomLog.d(LOG_TAG, "Cancelling alarm for DataPostReceiver to fire once every 15 minutes-ish");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Component, action and request code 0 must equal those in startDataPostAlarms for the
        // cancel to match the repeating alarm.
        Intent i = new Intent(context, DataPostWakefulReceiver.class).setAction(DataPostWakefulReceiver.ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private static void stopDataPostPeriodicJob(Context context)
    {
        CustomLog.d(LOG_TAG, "Stopping periodic job");
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the periodic job is cancelled; a pending DATA_POST_NOW job keeps its schedule.
        js.cancel(DATA_POST_PERIODIC_JOB_ID);
    }

    private static void scheduleDataPostPeriodicJob(Context context) {
        CustomLog.v(LOG_TAG, "Scheduling a DATA_POST_PERIODIC job");
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Linear backoff from 15 minutes gives retry delays of 15, 30 and then 45 minutes after
        // successive failures.
        JobInfo jobInfo = new JobInfo.Builder(DataPostService.DATA_POST_PERIODIC_JOB_ID, new ComponentName(context, DataPostJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(MIN_15, MIN_5)
                .setBackoffCriteria(MIN_15, JobInfo.BACKOFF_POLICY_LINEAR) // Back off linearly from 15 minutes when the job fails
                .build();
        int ret = js.schedule(jobInfo);
        // A failed schedule is only logged; no fallback to alarms is tried.
        if (ret != JobScheduler.RESULT_SUCCESS) {
            CustomLog.e(LOG_TAG, "Failed to schedule DATA_POST_PERIODIC job");
        }
    }

    private static void startDataPostAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DataPostWakefulReceiver.class).setAction(DataPostWakefulReceiver.ACTION);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The first alarm fires about 15 minutes from now and then repeats roughly every 15
        // minutes, waking the device; the system may batch and shift these inexact deliveries.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+MIN_15, MIN_15, pi);
        CustomLog.d(LOG_TAG, "Scheduling alarm for DataPostReceiver to fire once every 15 minutes-ish");
    }

    private static void startDataPostIntentService(Context context) {
        Intent dataPostIntent = new Intent(context, DataPostIntentService.class);
        try {
            context.startService(dataPostIntent);
        }
        catch (IllegalStateException e) {
            CustomLog.w(LOG_TAG, "startDataPostIntentService: "+"Failed to start DataPostIntentService");
        }
    }

    private static void scheduleDataPostNow(Context context) {
        CustomLog.v(LOG_TAG, "Scheduling a DATA_POST_NOW job");
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No period is set, so this is a one-off job that runs once any network is available;
        // retries back off linearly at 5, 10, 15 minutes and so on.
        JobInfo jobInfo = new JobInfo.Builder(DataPostService.DATA_POST_NOW_JOB_ID, new ComponentName(context, DataPostJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(MIN_5, JobInfo.BACKOFF_POLICY_LINEAR) // Retry soon if JobService fails to complete for some reason
                .build();
        int ret = js.schedule(jobInfo);
        if (ret != JobScheduler.RESULT_SUCCESS) {
            CustomLog.e(LOG_TAG, "Failed to schedule DATA_POST_NOW job");
        }
    }


}
