/*
 * Checks postPod and the data post service. A POD is posted as XML to autopostpodsv2, the reply's
 * pod id is attached to each photo upload, and after success the queued rows and local photo files
 * are removed. Before each call the test reads last(endpoint), so new requests are expected at the
 * following numbers. The third test parses AutoPostPodsResponse directly to show which replies
 * count as valid.
 */
package com.bravera.bravera.helpers.network;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.network.response.AutoPostPodsResponse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import host.Host;

import static com.bravera.bravera.AppFixture.JPEG;
import static com.bravera.bravera.AppFixture.call;
import static com.bravera.bravera.AppFixture.last;
import static com.bravera.bravera.AppFixture.login;
import static com.bravera.bravera.AppFixture.pageGot;
import static com.bravera.bravera.AppFixture.read;
import static com.bravera.bravera.AppFixture.kept;
import static com.bravera.bravera.AppFixture.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 5: postPod queues the POD and its photos; DataPoster posts the POD, then each photo under the returned pod id. */
@RunWith(AppTestRunner.class)
public class PostPodTest {

    @Test
    public void postPodSendsThePodThenEachPhotoWithAFileUnderTheNewPodId() throws Exception {
        Host host = start();
        login(host);
        // Photo files are read from the folder stored under podPhotosPath.
        File photos = new File(Utilities.getStorageString("podPhotosPath"));
        Files.write(new File(photos, "p1.jpg").toPath(), JPEG);
        Files.write(new File(photos, "p2.jpg").toPath(), JPEG);
        // p3 is written with zero bytes and p4 gets no file at all, so only p1 and p2 are expected
        // to upload.
        File empty = new File(photos, "p3.jpg");
        Files.write(empty.toPath(), new byte[0]);
        // Builds {"p1":{...},...,"p4":{...}} with one entry per photo, each with referenceId J100
        // and a timestamp of 170000000 followed by its number, for example 1700000001 for p1.
        StringBuilder images = new StringBuilder("{");
        for (int i = 1; i <= 4; i++) {
            images.append(i > 1 ? "," : "").append("\"p").append(i).append("\":{\"photoId\":\"p").append(i)
                    .append("\",\"type\":\"pod\",\"referenceId\":\"J100\",\"timestamp\":170000000").append(i).append("}");
        }
        call(host, "setLocalStorageItemString", "podImages_J100", "storageString", images.append("}").toString());
        // Highest request numbers before the call: the POD is expected at pods + 1 and the photos
        // at files + 1 and files + 2.
        int pods = last("autopostpodsv2");
        int files = last("auto_post_files");

        call(host, "postPod", "cb-pod", "{\"job_id\":\"J100\",\"signed_by\":\"A. Customer\"}");
        host.settle();

        assertTrue(pageGot("_resolveOrRejectPromise(\"cb-pod\",\"resolve\""));
        // The test expects the pod id used for the photos to equal the number of the POD request
        // on the test server.
        int podId = pods + 1;
        // The POD JSON fields become elements inside thepodfather/pods/pod, in the order given.
        assertEquals("<thepodfather><pods><pod><job_id>J100</job_id><signed_by>A. Customer</signed_by></pod></pods></thepodfather>",
                read("autopostpodsv2", podId + ".xml"));
        assertEquals(files + 2, last("auto_post_files"));
        // Each photo's metadata must carry the new pod id, and only the second upload is flagged
        // isLastUploadForPod.
        for (int n = files + 1; n <= files + 2; n++) {
            JSONArray metadata = new JSONArray(read("auto_post_files", n + ".json"));
            String photoId = metadata.getJSONObject(0).getString("id");
            assertEquals(String.valueOf(podId), metadata.getJSONObject(0).getJSONObject("podCompletionFileData").getString("podId"));
            assertEquals(n == files + 2, metadata.getJSONObject(0).getJSONObject("podCompletionFileData").getBoolean("isLastUploadForPod"));
            // The server keeps each uploaded file in a folder named by its request number; its
            // bytes must equal JPEG, and the local copy must be gone.
            assertArrayEquals(JPEG, Files.readAllBytes(new File(kept("auto_post_files"), n + "/" + photoId + ".jpg").toPath()));
            assertFalse(new File(photos, photoId + ".jpg").exists());
        }
        // The zero-byte file is not uploaded and stays on disk.
        assertTrue(empty.exists());
        // The photo that has no file must not produce this podImages lookup log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("Could not find key in podImages")));
        // The count 3 matches the POD plus the two photos posted in this run.
        assertTrue(pageGot("PFCallbacks.dataPostServiceComplete(3, 0)"));
        LocalStorage storage = new LocalStorage();
        assertEquals(0, storage.countData("podData") + storage.countData("pendingPodImage") + storage.countData("completePodImage"));
        // After posting, the podImages entry for the job is left as an empty string.
        assertEquals("", Utilities.getStorageString("podImages_J100"));
    }

    @Test
    public void olderQueuedRowsPostThePodThenItsImageXmlWithTheLastImageLast() throws Exception {
        Host host = start();
        login(host);
        // The image rows point at the POD by this local key until it is posted and has a server
        // id.
        String podKey = "0b6c1d2e-3f40-4a5b-8c6d-7e8f90a1b2c3";
        Utilities.setLocalStorageItem(podKey, "podData", "{\"data\":{\"pod\":{\"job_id\":\"J500\"},\"jobPodImagesCount\":2}}");
        // The last image row is stored before the first one, so the ordering below cannot come
        // from insertion order.
        Utilities.setLocalStorageItem("img-last", "pendingPodImageXml",
                "{\"data\":\"<photo><pod_id>" + podKey + "</pod_id><filename>b.jpg</filename><last_image>1</last_image></photo>\"}");
        Utilities.setLocalStorageItem("img-first", "pendingPodImageXml",
                "{\"data\":\"<photo><pod_id>" + podKey + "</pod_id><filename>a.jpg</filename><last_image>0</last_image></photo>\"}");
        int pods = last("autopostpodsv2");
        int images = last("autopostimages");

        call(host, "launchDataPostService");
        host.settle();

        assertTrue(read("autopostpodsv2", (pods + 1) + ".xml").contains("<pod><job_id>J500</job_id></pod>"));
        String podId = String.valueOf(pods + 1);
        // Each image XML has its pod_id replaced by the server pod id; a.jpg with last_image 0 is
        // sent at images + 1 and b.jpg with last_image 1 at images + 2.
        assertEquals("<photo><pod_id>" + podId + "</pod_id><filename>a.jpg</filename><last_image>0</last_image></photo>",
                read("autopostimages", (images + 1) + ".xml"));
        assertEquals("<photo><pod_id>" + podId + "</pod_id><filename>b.jpg</filename><last_image>1</last_image></photo>",
                read("autopostimages", (images + 2) + ".xml"));
        LocalStorage storage = new LocalStorage();
        assertEquals(0, storage.countData("podData") + storage.countData("pendingPodImageXml") + storage.countData("completePodImageXml"));
        // The count 3 matches the POD plus its two image XML posts.
        assertTrue(pageGot("PFCallbacks.dataPostServiceComplete(3, 0)"));
    }

    @Test
    public void aReplyCountsOnlyWithAJobIdAndAPodIdOfItsOwn() {
        AutoPostPodsResponse reply = new AutoPostPodsResponse();
        // A reply counts as valid with a job_id and a non-empty pod_id, and getPodId then returns
        // that text.
        reply.parseXml("<autopostpods><job_id>J1</job_id><pod_id>12</pod_id></autopostpods>");
        assertTrue(reply.isResponseDataValid());
        assertEquals("12", reply.getPodId());

        // An empty pod_id, a self-closing pod_id and an error root element are each invalid with a
        // null pod id; the XML is used as the assertion message so the failing case is shown.
        for (String invalid : new String[] {"<autopostpods><job_id>J1</job_id><pod_id></pod_id></autopostpods>",
                "<autopostpods><job_id>J1</job_id><pod_id/></autopostpods>", "<BraveRaError>the pod has no job_id</BraveRaError>"}) {
            reply = new AutoPostPodsResponse();
            reply.parseXml(invalid);
            assertFalse(invalid, reply.isResponseDataValid());
            assertNull(invalid, reply.getPodId());
        }
    }
}
