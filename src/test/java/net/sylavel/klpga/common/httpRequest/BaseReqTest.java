/*
 * Checks how BaseReq.Fire reads a reply of the form STATUS|payload from a MockWebServer. Each test
 * gets a freshly started server, which is shut down afterwards.
 */
package net.sylavel.klpga.common.httpRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BaseReqTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues exactly one canned reply, then posts one form field. The space in "a 1" lets the
     * first test see that the form is URL-encoded as a+1.
     */
    private String fire(String answer) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        Post post = new Post(server.url("/mobile/deviceCheck.do").toString());
        post.addEntity("device_id", "a 1");
        post.setTimeout(5000);
        return BaseReq.Fire(post);
    }

    @Test
    public void successGivesThePayloadOfThePostedForm() throws Exception {
        assertEquals("abc", fire("SUCCESS|abc"));
        assertEquals("device_id=a+1", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void otherStatusGivesTheStatusAndNoDelimiterGivesNull() throws Exception {
        // A status other than SUCCESS is returned itself, and the text after | is dropped.
        assertEquals("NOT ALLOWED", fire("NOT ALLOWED|x"));
        // With no | separator the result is null, even though the reply is SUCCESS.
        assertNull(fire("SUCCESS"));
    }
}
