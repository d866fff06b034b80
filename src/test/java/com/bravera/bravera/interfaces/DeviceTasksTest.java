/*
 * Drives the executeDeviceTask bridge method on a started app host and checks what the page was
 * sent by counting matching scripts in HostWebView.scripts. Each call goes through execute, which
 * passes a callback id, the task JSON and a driver-checked flag and then settles the host so that
 * the assertions see finished work. Counting matches, rather than testing for presence, lets each
 * test show that a task ran exactly once and that each callback got one answer with a specific
 * numeric code.
 */
package com.bravera.bravera.interfaces;

import com.bravera.bravera.AppFixture;
import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 20: executeDeviceTask runs a task once and answers the page with its result code. */
@RunWith(AppTestRunner.class)
public class DeviceTasksTest {

    /**
     * A new host is started before each test, so no executed task ids carry over between tests.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = AppFixture.start();
    }

    @Test
    public void aTaskRunsOnceAndARepeatedIdIsAnsweredAsAlreadyExecuted() throws Exception {
        // Both calls use deviceTaskId d1, so the second is a repeat: the custom method is called
        // once, cb-1 is answered 0 and cb-2 is answered 1.
        execute("cb-1", "{\"deviceTaskId\":\"d1\",\"task\":\"runCustomTask2\"}", "false");
        execute("cb-2", "{\"deviceTaskId\":\"d1\",\"task\":\"runCustomTask2\"}", "false");
        assertEquals(1, scripts("PFCustom.callMethod('customDeviceTask2');"));
        assertEquals(1, scripts("_resolveOrRejectPromise(\"cb-1\",\"resolve\",0)"));
        assertEquals(1, scripts("_resolveOrRejectPromise(\"cb-2\",\"resolve\",1)"));
    }

    @Test
    public void driverTasksNeedVerificationAndBadTasksAreParseErrors() throws Exception {
        // A task that carries a driverId with the flag "false" is not run. The page is asked to
        // authorise it through the driver, the callback gets 3, and listJobs is not called yet.
        execute("cb-3", "{\"deviceTaskId\":\"d2\",\"driverId\":\"34\",\"task\":\"listJobs\"}", "false");
        assertEquals(1, scripts("PFUtil.executeDeviceTaskAuthorisedThroughDriver({\"deviceTaskId\":\"d2\""));
        assertEquals(1, scripts("_resolveOrRejectPromise(\"cb-3\",\"resolve\",3)"));
        assertEquals(0, scripts("PFUtil.listJobs();"));

        // The same id d2 flagged "true" now runs and is answered 0, not 1, so the unverified call
        // did not count d2 as executed.
        execute("cb-4", "{\"deviceTaskId\":\"d2\",\"driverId\":\"34\",\"task\":\"listJobs\"}", "true");
        assertEquals(1, scripts("PFUtil.listJobs();"));
        assertEquals(1, scripts("_resolveOrRejectPromise(\"cb-4\",\"resolve\",0)"));

        // A task without a deviceTaskId and text that is not JSON are both answered 2.
        execute("cb-5", "{\"task\":\"listJobs\"}", "false");
        execute("cb-6", "not json", "false");
        assertEquals(1, scripts("_resolveOrRejectPromise(\"cb-5\",\"resolve\",2)"));
        assertEquals(1, scripts("_resolveOrRejectPromise(\"cb-6\",\"resolve\",2)"));
    }

    @Test
    public void logoutForceClearsTheDriverAndTellsThePage() throws Exception {
        // Gives the force logout a current user to clear; afterwards the name is expected to be
        // empty and to have moved to lastUsername.
        host.callBridge("setLocalStorageItemString", new JSONArray().put("currentUsername").put("storageString").put("jsmith"));
        execute("cb-7", "{\"deviceTaskId\":\"d3\",\"task\":\"logoutForce\"}", "false");
        assertEquals("", Utilities.getStorageString("currentUsername"));
        assertEquals("jsmith", Utilities.getStorageString("lastUsername"));
        // Task id d3 is expected to have a non-empty local storage entry of type deviceTask.
        assertTrue(Utilities.stringIsNotEmpty(Utilities.getLocalStorageItem("d3", "deviceTask")));
        assertEquals(1, scripts("PFCallbacks.logoutSuccess()"));
    }

    /**
     * The flag is sent as the string "true" or "false". Settling before returning lets every
     * script produced by the call be recorded before anything is counted.
     */
    private void execute(String callbackId, String task, String driverIdChecked) throws Exception {
        host.callBridge("executeDeviceTask", new JSONArray().put(callbackId).put(task).put(driverIdChecked));
        host.settle();
    }

    /**
     * Holds the list's lock while streaming it, so the count is not taken while another holder of
     * the same lock changes the list.
     */
    private static int scripts(String js) {
        synchronized (HostWebView.scripts) {
            return (int) HostWebView.scripts.stream().filter(script -> script.contains(js)).count();
        }
    }
}
