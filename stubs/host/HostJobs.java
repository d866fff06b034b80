/*
 * Stands in for the Android system's service starter and job scheduler (part of the host launcher,
 * see Launcher.java; Host calls it while settling). Robolectric only records what the app starts
 * and schedules; this runs it as the system would: a started service of the app's package is
 * created (or the running one reused) and given the start command, and destroyed once it stops
 * itself or the app stops it; a pending one-off job of the app's JobServices runs (its network
 * constraint is met here) and leaves the scheduler unless it asks to be rescheduled. Periodic jobs
 * stay pending and run when their period has passed: runJobs(true), the stdin command "jobs".
 */
package host;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowService;

import static org.robolectric.Shadows.shadowOf;

public class HostJobs {

    /** Running started services by class name, with the last start id each was given. */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<String, Integer> lastStartId = new LinkedHashMap<>();
    private static int startId;
    private static Application app;

    /** Forgets the services of an earlier application (a test before this one). */
    private static void forgetOldApplication() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            lastStartId.clear();
        }
    }

    /** Gives a started service of the app's package its start command, creating it when it is not running. */
    @SuppressWarnings("unchecked")
    static void startService(Intent intent) {
        forgetOldApplication();
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;
        }
        String name = intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            lastStartId.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        } catch (Throwable e) {
            Host.print("HOST", "service " + name + " threw " + Log.getStackTraceString(e));
            running.remove(name);
        }
    }

    /** Destroys the running services the app stopped. Returns true when it stopped any. */
    static boolean stopServices() {
        forgetOldApplication();
        boolean found = false;
        Intent stopped;
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            found |= destroy(stopped.getComponent() == null ? null : stopped.getComponent().getClassName());
        }
        return found;
    }

    /** Destroys services that stopped themselves and runs the due one-off jobs. Returns true when it did any, or an IntentService still works. */
    static boolean settle() {
        forgetOldApplication();
        boolean found = false;
        for (String name : new ArrayList<>(running.keySet())) {
            Service service = running.get(name).get();
            ShadowService shadow = Shadow.extract(service);
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
                found |= destroy(name);
            } else {
                // a work-queue service still working keeps the host busy until it stops itself
                found |= worksThenStops(service.getClass());
            }
        }
        return runJobs(false) || found;
    }

    private static boolean worksThenStops(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals("android.app.IntentService") || c.getName().equals("androidx.core.app.JobIntentService")) {
                return true;
            }
        }
        return false;
    }

    private static boolean destroy(String name) {
        ServiceController<? extends Service> controller = name == null ? null : running.remove(name);
        if (controller != null) {
            Host.print("STOP", "service " + name);
            controller.destroy();
        }
        return controller != null;
    }

    /** Runs the app's pending jobs, the periodic ones too when periodic is set. Returns true when it ran any. */
    public static boolean runJobs(boolean periodic) {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean ran = false;
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            if (!job.getService().getPackageName().equals(app.getPackageName()) || (job.isPeriodic() && !periodic)) {
                continue;
            }
            if (!job.isPeriodic()) {
                scheduler.cancel(job.getId());
            }
            ran = true;
            if (runJob(job) && !job.isPeriodic()) {
                scheduler.schedule(job);
            }
        }
        return ran;
    }

    /** Runs one job on a new instance of its JobService until it finishes; returns whether it asked to be rescheduled. */
    @SuppressWarnings("unchecked")
    private static boolean runJob(JobInfo job) {
        String name = job.getService().getClassName();
        Host.print("START", "job " + job.getId() + (job.isPeriodic() ? " (periodic) " : " ") + job.getService().flattenToShortString());
        ServiceController<? extends Service> controller = null;
        try {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            JobService service = (JobService) controller.get();
            ShadowJobService shadow = Shadow.extract(service);
            boolean working = service.onStartJob(parameters(job));
            long end = System.currentTimeMillis() + 300_000;
            while (working && !shadow.getIsJobFinished() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean reschedule = working && (!shadow.getIsJobFinished() || shadow.getIsRescheduleNeeded());
            Host.print("JOB", job.getId() + " " + (working && !shadow.getIsJobFinished() ? "timed out" : "finished")
                    + (reschedule ? ", rescheduled" : ""));
            return reschedule;
        } catch (Throwable e) {
            Host.print("HOST", "job " + job.getId() + " " + name + " threw " + Log.getStackTraceString(e));
            return false;
        } finally {
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** The system's JobParameters for a job: its id and extras, no network handle or content triggers. */
    private static JobParameters parameters(JobInfo job) throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 0 || types[0] == android.os.Parcel.class) {
                continue;
            }
            Object[] values = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) {
                    values[i] = idSet ? 0 : job.getId();
                    idSet = true;
                } else if (types[i] == boolean.class) {
                    values[i] = false;
                } else if (types[i] == android.os.PersistableBundle.class) {
                    values[i] = job.getExtras();
                } else if (types[i] == Bundle.class) {
                    values[i] = job.getTransientExtras();
                }
            }
            constructor.setAccessible(true);
            return (JobParameters) constructor.newInstance(values);
        }
        throw new IllegalStateException("No JobParameters constructor found");
    }
}
