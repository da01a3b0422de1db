/*
 * Runs two API calls end to end under Robolectric against a local StubServer registered with one
 * app key pair. run registers the app on the server, gives the library the same key pair for
 * signing and the server as its domain, then starts Mtop with the application. call sends one echo
 * request asynchronously and prints what came back, or prints a note after 20 seconds without an
 * answer.
 */
package example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.security.SignImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The README's example: a host app (run under Robolectric) starts the library against the stand-in
 * gateway on 127.0.0.1 and makes two API calls with different data.
 * Run: mvn -q test -Dtest=ApiCallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallExample {

    @Test
    public void run() throws Exception {
        StubServer gateway = StubServer.start(0, null);
        // The server knows this key pair and SignImpl below signs with the same one, so requests
        // pass the server's signature check.
        gateway.addApp("example-app", "example-secret");
        try {
            // the host app's settings, then the library's start
            SignImpl sign = new SignImpl();
            sign.setAppKeyPair("example-app", "example-secret");
            // The settings are made before Mtop.instance is given the application.
            SDKConfig.getInstance().setGlobalAppKey("example-app").setGlobalTtid("example@android")
                    .setGlobalSign(sign).setGlobalDomain(gateway.getHost());
            Mtop.instance(RuntimeEnvironment.getApplication());

            call("{\"greeting\":\"hello\"}");
            call("{\"order\":42,\"items\":[\"tea\",\"cake\"]}");
        } finally {
            // Stopping in finally frees the port even when a call throws.
            gateway.stop();
        }
    }

    private static void call(String data) throws InterruptedException {
        MtopRequest request = new MtopRequest();
        request.setApiName(StubServer.ECHO_API);
        request.setVersion("1.0");
        request.setData(data);
        final CountDownLatch done = new CountDownLatch(1);
        // Mtop.instance(null) is reached only after run has passed the application; the listener
        // runs on another thread and counts the latch down.
        Mtop.instance(null).build(request, "example@android").addListener(new DefaultMtopCallback() {
            @Override
            public void onFinished(MtopFinishEvent event, Object context) {
                MtopResponse response = event.getMtopResponse();
                System.out.println("sent " + request.getData() + " -> " + response.getRetCode() + " "
                        + response.getRetMsg() + ", data " + response.getDataJsonObject());
                done.countDown();
            }
        }).asyncRequest();
        // A timeout prints a line instead of failing the run.
        if (!done.await(20, TimeUnit.SECONDS)) {
            System.out.println("sent " + data + " -> no answer");
        }
    }
}
