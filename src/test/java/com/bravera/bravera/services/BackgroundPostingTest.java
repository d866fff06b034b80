/*
 * Checks that queued data is posted to the server through the mechanism that matches the API
 * level. Static AppFixture helpers start the host, call bridge methods, read posted bodies and
 * tell whether the page got a script. last gives the number that the next body under an endpoint
 * follows, so a new post is expected at last + 1 .xml. The first test queues a proof of delivery
 * and sees it stay queued after the immediate run. It then schedules the periodic job and runs it
 * through HostJobs. The second test forces SDK_INT to 25 and sends three triggers, expecting one
 * note posted for each and no scheduled job.
 */
package com.bravera.bravera.services;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.receivers.ConnectionChangeWakefulReceiver;
import com.bravera.bravera.receivers.DataPostWakefulReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.HostJobs;

import static com.bravera.bravera.AppFixture.call;
import static com.bravera.bravera.AppFixture.last;
import static com.bravera.bravera.AppFixture.login;
import static com.bravera.bravera.AppFixture.pageGot;
import static com.bravera.bravera.AppFixture.read;
import static com.bravera.bravera.AppFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: posting runs as a JobScheduler job (API 26+), else as DataPostIntentService started by a call, the alarm or a network change. */
@RunWith(AppTestRunner.class)
public class BackgroundPostingTest {

    @Test
    public void aPeriodicRunPostsWhatWasQueued() throws Exception {
        Host host = start();
        // The number is taken before queuing, so the job's post is expected as pods + 1.
        int pods = last("autopostpodsv2");
        call(host, "postPod", "cb-pod", "{\"job_id\":\"J300\"}");
        host.settle();
        // Right after postPod the proof of delivery is still queued. The page is told
        // dataPostServiceComplete(0, 1), and the all-critical-data callback has not fired.
        assertEquals(1, new LocalStorage().countData("podData"));
        assertFalse(pageGot("dataPostServiceCompleteAllCriticalData"));
        assertTrue(pageGot("PFCallbacks.dataPostServiceComplete(0, 1)"));

        // A login is done before setupAlarms is called.
        login(host);
        call(host, "setupAlarms", "cb-alarms");
        host.settle();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo periodic = scheduler.getPendingJob(DataPostService.DATA_POST_PERIODIC_JOB_ID);
        // The periodic interval is 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, periodic.getIntervalMillis());
        // Scheduling alone posts nothing.
        assertEquals(pods, last("autopostpodsv2"));

        // runJobs must return true here before the results are checked.
        assertTrue(HostJobs.runJobs(true));
        host.settle();

        // Running the job posts the queued J300 body as the next file, empties podData and sends
        // the all-critical-data callback with 1.
        assertTrue(read("autopostpodsv2", (pods + 1) + ".xml").contains("<job_id>J300</job_id>"));
        assertEquals(0, new LocalStorage().countData("podData"));
        assertTrue(pageGot("PFCallbacks.dataPostServiceCompleteAllCriticalData(1)"));
        // The periodic job is the first pending job after the run.
        assertEquals(periodic.getId(), scheduler.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void belowApi26TheIntentServicePostsOnRequestOnTheAlarmAndOnANetworkChange() throws Exception {
        Host host = start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int notes = last("deliverynotes");
        // The real SDK level is saved first so the finally block can restore it for later tests,
        // even if an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // null stands for a direct launchDataPostService call. The other two triggers are the
            // alarm receiver's action and a connectivity change.
            Intent[] triggers = {null, new Intent(app, DataPostWakefulReceiver.class).setAction(DataPostWakefulReceiver.ACTION),
                    new Intent(app, ConnectionChangeWakefulReceiver.class).setAction("android.net.conn.CONNECTIVITY_CHANGE")};
            for (int i = 0; i < triggers.length; i++) {
                // Each round queues one note whose n is the round number, so round i is expected
                // at notes + i + 1. For example, round 2 is read from notes + 3 and holds
                // <note><n>2</n></note>.
                Utilities.insertGenericKeyDataStringByType("xmlData",
                        "{\"data\":{\"note\":{\"n\":\"" + i + "\"}},\"hapiEndpoint\":\"deliverynotes.php\",\"postParameterName\":\"xml\"}", null, true);
                if (triggers[i] == null) {
                    call(host, "launchDataPostService");
                } else {
                    app.sendBroadcast(triggers[i]);
                }
                host.settle();
                assertEquals("<note><n>" + i + "</n></note>", read("deliverynotes", (notes + i + 1) + ".xml"));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Below API 26 all three posts happened without any JobScheduler job being scheduled.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
