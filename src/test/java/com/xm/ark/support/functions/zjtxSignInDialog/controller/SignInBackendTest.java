/*
 * Checks that the sign-in controller and the statistics calls reach a local HTTP back end and
 * report its answers. setUp starts the server, points BackendClient at it through a system
 * property and registers this test on the default EventBus. Each controller call then comes back
 * as an event, which the subscribers turn into a value on a queue that the test reads in order.
 * Every test gets a new server, so each one starts with the reward not yet doubled and the close
 * ad not yet shown.
 */
package com.xm.ark.support.functions.zjtxSignInDialog.controller;

import static org.junit.Assert.assertEquals;

import com.xm.ark.base.net.BackendClient;
import com.xm.ark.statistics.StatisticsManager;
import com.xm.ark.support.functions.qzxSignInDialog.controller.QzxSignInDialogController;
import com.xm.ark.support.functions.zjtxSignInDialog.event.ZjtxSignInDataEvent;
import com.xm.ark.support.functions.zjtxSignInDialog.event.ZjtxSignInShowAdEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class SignInBackendTest {

    /**
     * Events may arrive on other threads, so a blocking queue lets the test wait for them in
     * order.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ZjtxSignInDialogController controller = ZjtxSignInDialogController.getIns(RuntimeEnvironment.getApplication());
    private StandInBackend backend;

    @Subscribe
    public void onData(ZjtxSignInDataEvent event) {
        // Data events are queued as their what code, to compare with DOUBLED or FAILED.
        events.add(event.getWhat());
    }

    @Subscribe
    public void onShowAd(ZjtxSignInShowAdEvent event) {
        // An answered close-ad event becomes isShow=1 or isShow=0, and any other what becomes
        // failed.
        events.add(event.getWhat() == ZjtxSignInShowAdEvent.ANSWERED ? "isShow=" + event.getData().getIsShow() : "failed");
    }

    private Object next() throws InterruptedException {
        // poll gives null after 5 seconds, so a missing event fails the assertion instead of
        // hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start();
        // Set before any request, so the client sends to this server's free port.
        System.setProperty(BackendClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregister first, because the default bus is shared and would otherwise keep posting to
        // this instance after the test.
        EventBus.getDefault().unregister(this);
        backend.stop();
        System.clearProperty(BackendClient.BASE_URL_PROPERTY);
    }

    @Test
    public void rewardIsDoubledOnce() throws Exception {
        controller.postDouble();
        assertEquals(ZjtxSignInDataEvent.DOUBLED, next());
        // The back end doubles only once, so the second ask comes back FAILED.
        controller.postDouble();
        assertEquals(ZjtxSignInDataEvent.FAILED, next());
    }

    @Test
    public void backEndDecidesCloseAdAndFailureIsReported() throws Exception {
        controller.hasShowCloseAd(3);
        assertEquals("isShow=1", next());
        // The close ad is shown on the first ask only: isShow 1, then 0.
        controller.hasShowCloseAd(3);
        assertEquals("isShow=0", next());

        // With the server stopped the requests cannot connect, and both calls are expected to
        // report failure.
        backend.stop();
        controller.hasShowCloseAd(3);
        assertEquals("failed", next());
        controller.postDouble();
        assertEquals(ZjtxSignInDataEvent.FAILED, next());
    }

    @Test
    public void statisticsReachBackEnd() throws Exception {
        StatisticsManager statistics = StatisticsManager.getInstance(RuntimeEnvironment.getApplication());
        statistics.trackWindowShow("sign-in");
        statistics.doClickStatistics("title", "double", "");
        statistics.uploadEvent("custom", new HashMap<>());
        QzxSignInDialogController.getIns(RuntimeEnvironment.getApplication())
                .requestQzxStatistics("show", new JSONObject().put("k", "v"));

        // Uploads are sent in the background, so this polls up to 100 times at 50 ms, five seconds
        // in all, until four events arrive.
        for (int i = 0; i < 100 && backend.getStatistics().size() < 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, backend.getStatistics().size());
        // findFirst().get() throws NoSuchElementException if no window_show event came, which
        // fails the test.
        JSONObject window = backend.getStatistics().stream()
                .filter(event -> event.optString("event").equals("window_show")).findFirst().get();
        assertEquals("sign-in", window.getJSONObject("properties").getString("window_name"));
        JSONObject qzx = backend.getStatistics().stream()
                .filter(event -> event.optString("event").equals("sign_in_dialog")).findFirst().get();
        // The JSONObject given to requestQzxStatistics arrives nested under properties, then
        // extras.
        assertEquals("v", qzx.getJSONObject("properties").getJSONObject("extras").getString("k"));
    }
}
