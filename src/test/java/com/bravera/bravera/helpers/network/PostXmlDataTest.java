/*
 * Checks that postXMLData turns page JSON into XML, posts it to an endpoint under defaultRootUrl
 * in the named form field and then drops the row from the xmlData queue. A row that cannot be
 * posted stays queued, and the later run reports it as an error in
 * PFCallbacks.dataPostServiceComplete. Each call is followed by host.settle so that its posting
 * finishes before the next step.
 */
package com.bravera.bravera.helpers.network;

import com.bravera.bravera.AppTestRunner;
import com.bravera.bravera.data.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;

import static com.bravera.bravera.AppFixture.call;
import static com.bravera.bravera.AppFixture.last;
import static com.bravera.bravera.AppFixture.pageGot;
import static com.bravera.bravera.AppFixture.read;
import static com.bravera.bravera.AppFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: postXMLData queues a row that DataPoster posts to defaultRootUrl + endpoint in the named form field. */
@RunWith(AppTestRunner.class)
public class PostXmlDataTest {

    @Test
    public void bothFormsPostTheRowAndARejectedRowStaysQueued() throws Exception {
        Host host = start();
        int notes = last("deliverynotes");
        int signatures = last("signatures");

        // Keys starting with "-" become attributes, and the non-ASCII "ë" is stored as the numeric
        // reference &#235;.
        call(host, "postXMLData", "{\"note\":{\"-job\":\"J200\",\"text\":\"Left with Zoë\"}}", "deliverynotes.php", "token", "notexml");
        host.settle();
        // This second form passes an empty field name and two more arguments; the stored body is
        // still just the XML.
        call(host, "postXMLData", "{\"signature\":{\"by\":\"B\"}}", "signatures.php", "token", "", "ok", "err");
        host.settle();

        assertEquals("<note job=\"J200\"><text>Left with Zo&#235;</text></note>", read("deliverynotes", (notes + 1) + ".xml"));
        assertEquals("<signature><by>B</by></signature>", read("signatures", (signatures + 1) + ".xml"));
        assertEquals(0, new LocalStorage().countData("xmlData"));

        // Empty JSON gives an empty value, which is posted as "notexml=" in a text body and leaves
        // the row queued.
        call(host, "postXMLData", "{}", "deliverynotes.php", "token", "notexml");
        host.settle();
        call(host, "launchDataPostService");
        host.settle();

        // Read at notes + 3, the request made by launchDataPostService after the first attempt at
        // notes + 2.
        assertEquals("notexml=", read("deliverynotes", (notes + 3) + ".txt"));
        assertEquals(1, new LocalStorage().countData("xmlData"));
        // No row posted and one error in the run.
        assertTrue(pageGot("PFCallbacks.dataPostServiceComplete(0, 1)"));
    }

    @Test
    public void aRowPostedBeforeARowWithoutEndpointIsNotPostedAgainAndTheRunCountsAnError() throws Exception {
        Host host = start();
        int notes = last("deliverynotes");

        call(host, "postXMLData", "{\"note\":{\"text\":\"once\"}}", "deliverynotes.php", "token", "xml");
        // A row without an endpoint, queued beside a normal row before either is settled.
        call(host, "postXMLData", "{\"note\":{\"text\":\"nowhere\"}}", "", "token", "xml");
        host.settle();
        call(host, "launchDataPostService");
        host.settle();

        // Only one request reached deliverynotes, so the first row was not posted again, and the
        // row without an endpoint stays queued as the run's one error.
        assertEquals(notes + 1, last("deliverynotes"));
        assertEquals(1, new LocalStorage().countData("xmlData"));
        assertTrue(pageGot("PFCallbacks.dataPostServiceComplete(1, 1)"));
    }
}
