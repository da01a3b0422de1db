/*
 * Exercises MtopBuilderForAsync4j against the stub gateway's echo API. With polling on, the first
 * call and each follow-up poll carry an m-async header, and the polls are posted to the main
 * looper, which runUntil advances. The listener attached in send records every finished response.
 * The tests check the final answer and the sequence of server calls, then cancellation, giving up
 * after too many polls, and a plain call with polling off.
 */
package mtopsdk.mtop.intf.async4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mtopsdk.mtop.MtopProxyTest;
import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MtopBuilderForAsync4jTest {

    private StubServer server;
    /**
     * Copy-on-write because callbacks may add answers from another thread while the test reads the
     * list.
     */
    private final List<MtopResponse> answers = new CopyOnWriteArrayList<MtopResponse>();

    @Before
    public void setUp() throws Exception {
        server = MtopProxyTest.startGateway();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The listener is added before asyncRequest so no answer is missed. The builder is returned so
     * a test can cancel it.
     */
    private MtopBuilderForAsync4j send(String data, boolean polling) {
        MtopRequest request = new MtopRequest();
        request.setApiName(StubServer.ECHO_API);
        request.setVersion("1.0");
        request.setData(data);
        MtopBuilderForAsync4j builder = new MtopBuilderForAsync4j(request, "ttid-1");
        builder.addListener(new DefaultMtopCallback() {
            @Override
            public void onFinished(MtopFinishEvent event, Object context) {
                answers.add(event.getMtopResponse());
            }
        });
        builder.enablePolling(polling);
        builder.asyncRequest();
        return builder;
    }

    /** Moves the main looper (where the polls are posted) until the condition holds; at most 10 s. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms real sleep give the 10 s limit. Each round also moves the looper
        // clock by 100 ms so posted polls come due.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void pollsUntilTheFinalAnswer() throws Exception {
        send("{\"order\":\"o-1\"}", true);
        runUntil(() -> !answers.isEmpty());
        MtopResponse answer = answers.get(0);
        assertTrue(answer.getRetCode(), answer.isApiSuccess());
        // The final answer is marked m-async 20. The first request goes out with 10 and each poll
        // with 12, as the loop below checks.
        assertEquals("20", answer.getHeaderFields().get("m-async").get(0));
        assertEquals("o-1", answer.getDataJsonObject().getString("order"));

        List<Map<String, String>> calls = server.getCalls();
        // Three calls: the first request and two polls. The polls carry count 1 and 2 plus a
        // non-empty rtId taken from the earlier answer.
        assertEquals(3, calls.size());
        assertEquals("10", calls.get(0).get("m-async"));
        for (int i = 1; i < 3; i++) {
            assertEquals("12", calls.get(i).get("m-async"));
            JSONObject poll = new JSONObject(calls.get(i).get("data"));
            assertEquals(String.valueOf(i), poll.getString("count"));
            assertFalse(poll.getString("rtId").isEmpty());
        }
        // Another second of looper time brings no second callback, so the final answer ends
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, answers.size());
    }

    @Test
    public void cancelGiveUpAndPollingOff() throws Exception {
        // cancelled once the first answer has scheduled a poll
        MtopBuilderForAsync4j builder = send("{}", true);
        // A scheduled task on the main looper means the first answer has posted its poll.
        runUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        builder.cancelRequest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        // After cancelling, 5 s of looper time send nothing more: the server saw only the first
        // call and no answer reached the listener.
        assertEquals(1, server.getCalls().size());
        assertTrue(answers.isEmpty());

        // more answers 22 than tryTime (3): the first call and 3 polls, then the give-up
        server.setAsyncPolls(5);
        send("{}", true);
        runUntil(() -> !answers.isEmpty());
        assertEquals("ANDROID_SYS_ASYNC4J_INTERNAL_ERROR", answers.get(0).getRetCode());
        // The five calls are the cancelled request's one call, plus the first call and three polls
        // of this one.
        assertEquals(1 + 1 + 3, server.getCalls().size());

        // polling off: a plain call
        answers.clear();
        send("{\"n\":1}", false);
        runUntil(() -> !answers.isEmpty());
        assertTrue(answers.get(0).isApiSuccess());
        // Index 5 is the sixth call, after the five above. Without polling it has no m-async
        // header and its data goes out unchanged.
        Map<String, String> plain = server.getCalls().get(5);
        assertFalse(plain.containsKey("m-async"));
        assertEquals("{\"n\":1}", plain.get("data"));
    }
}
