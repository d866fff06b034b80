/*
 * Stands in for the device's job scheduler (part of the host launcher, see Host.java): a one-off job
 * the app or a library schedules (ACRA's JobSenderService, DataPostJobService's post-now job) runs at
 * once, as the system runs a job whose constraints are met: the host creates its JobService and calls
 * onStartJob. Periodic jobs stay pending.
 */
package host;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

class HostJobs {

    /** Runs the pending one-off jobs. Returns true when it ran any. */
    @SuppressWarnings("unchecked")
    static boolean run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.isPeriodic()) {
                continue;
            }
            ran = true;
            scheduler.cancel(job.getId());
            Host.print("START", "job " + job.getId() + " " + job.getService().getClassName());
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            JobService service = Robolectric.buildService(type).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, true, false, false, null, null, null));
        }
        return ran;
    }
}
