/*
 * Tests BannerView inside MainActivity. It downloads a JSON list of IMAGE/URL entries and turns
 * each entry whose image loads into a page tagged pageN by its feed index. It slides the pages on
 * a Timer, opens a page's URL on click and drops all pages when an entry's URL is not valid. The
 * mock server serves a PNG for /images/ paths and whatever feedResponse holds at that moment for
 * any other path, so feed swaps the answer before each load. Loading is asynchronous, so the tests
 * poll with Await and advance the paused main looper by hand for slides.
 */
package net.sylavel.klpga.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.sylavel.klpga.Await;
import net.sylavel.klpga.MainActivity;
import net.sylavel.klpga.Png;
import net.sylavel.klpga.R;
import net.sylavel.klpga.config.AppConfig;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BannerView bannerView;

    @Before
    public void setUp() throws Exception {
        // The lambda reads feedResponse at request time, so it can be set after start and changed
        // by each test.
        server.setDispatcher(Png.imagesOr(() -> feedResponse));
        server.start();
        // The feed request made while the activity starts gets this 404, which the view reports
        // with a toast; waiting for that toast means the startup load is finished before a test
        // runs.
        feedResponse = new MockResponse().setResponseCode(404);
        AppConfig.BANNER_FEED_URL = server.url("/mobile/banners.do").toString();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bannerView = activity.findViewById(R.id.banner_view);
        Await.until(() -> ShadowToast.shownToastCount() > 0); // the start's feed request is answered 404
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * volatile because the server's thread reads it while the test thread writes it.
     */
    private volatile MockResponse feedResponse;

    /**
     * Sets the next feed body to a JSON array of the given entries and returns the feed URL to
     * load; with no entries the body is [].
     */
    private String feed(String... entries) {
        feedResponse = new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("[" + String.join(",", entries) + "]");
        return server.url("/mobile/banners.do").toString();
    }

    /**
     * One feed entry; IMAGE and URL are the keys this JSON uses.
     */
    private String entry(String image, String url) {
        return "{\"IMAGE\":\"" + image + "\",\"URL\":\"" + url + "\"}";
    }

    private String image(int i) {
        return server.url("/images/banner" + i + ".png").toString();
    }

    /**
     * Number of page views now in the banner's container layout.
     */
    private int pages() {
        return ((android.view.ViewGroup) bannerView.findViewById(R.id.container)).getChildCount();
    }

    @Test
    public void feedBecomesSlidingPagesThatOpenTheirUrl() throws Exception {
        String first = "https://golfapp.example/mobile/event.do?id=1";
        String second = "https://golfapp.example/mobile/event.do?id=2";
        // The middle image is a relative string that cannot load, so only indexes 0 and 2 become
        // pages, and they keep their feed indexes in their tags.
        String url = feed(entry(image(0), first), entry("no-image", "https://golfapp.example/x/y"), entry(image(2), second));
        bannerView.loadBannerData(url);
        Await.until(() -> pages() == 2);
        View page0 = bannerView.findViewWithTag("page0");
        View page2 = bannerView.findViewWithTag("page2");
        assertNull(bannerView.findViewWithTag("page1"));

        page2.performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Skips any other started activities until the view intent for the second URL comes up.
        while (!Intent.ACTION_VIEW.equals(opened.getAction()) || !second.equals(opened.getDataString())) {
            opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        }

        assertEquals(0f, page0.getX(), 0f);
        // The banner Timer runs on its own thread, so a real sleep lets its first tick fire.
        // Idling the looper then runs the posted slide, and 2 more seconds finish the animation,
        // leaving page2 one screen width to the left.
        Thread.sleep(3300);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(-((BannerPage) page0).mResolutionX, page2.getX(), 1f);

        // mTimer is private, so reflection reads it. Scheduling on a cancelled java.util.Timer
        // throws IllegalStateException, which proves destroy cancelled it.
        Field field = BannerView.class.getDeclaredField("mTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(bannerView);
        controller.destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    @Test
    public void rotationMovesPastAMissingPage() {
        // Replaces the layout's banner with a view built in code, so pages() and the tags below
        // refer to this one and its own timing.
        bannerView = new BannerView(activity, 10, 100, 10);
        bannerView.loadBannerData(feed(entry(image(0), "https://golfapp.example/mobile/event.do?id=1"),
                entry(image(1), "https://golfapp.example/mobile/event.do?id=2"), entry("no-image", "https://golfapp.example/x/y")));
        Await.until(() -> pages() == 2);
        BannerPage page0 = bannerView.findViewWithTag("page0");
        Await.until(() -> { // the first tick finds no page2 to slide out; the next slides page0 out
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return page0.getX() == -page0.mResolutionX;
        });
    }

    @Test
    public void sameFeedKeepsThePagesAndAnInvalidTargetRemovesAll() {
        String json = entry(image(0), "https://golfapp.example/mobile/event.do?id=1");
        bannerView.loadBannerData(feed(json));
        Await.until(() -> pages() == 1);
        View page = bannerView.findViewWithTag("page0");

        // Loading an identical feed must keep the same page object, so the test waits for the new
        // request and lets the main looper run before comparing identity.
        bannerView.loadBannerData(feed(json));
        int requests = server.getRequestCount();
        Await.until(() -> server.getRequestCount() > requests);
        ShadowLooper.idleMainLooper();
        assertSame(page, bannerView.findViewWithTag("page0"));

        // A changed entry replaces the page even though the count stays at one.
        bannerView.loadBannerData(feed(entry(image(1), "https://golfapp.example/mobile/event.do?id=2")));
        Await.until(() -> pages() == 1 && bannerView.findViewWithTag("page0") != page);
        assertNotSame(page, bannerView.findViewWithTag("page0"));

        // One URL is invalid, which clears the check flag and leaves no page at all, not even for
        // the valid entry.
        bannerView.loadBannerData(feed(entry(image(2), "https://golfapp.example/a.do"), entry(image(3), "not a url")));
        Await.until(() -> !bannerView.getCheckUrl());
        assertEquals(0, pages());
    }

    @Test
    public void highlightPageRemovesBannersAndFailingFeedShowsError() {
        bannerView.loadBannerData(feed(entry(image(0), "https://golfapp.example/mobile/event.do?id=1")));
        Await.until(() -> pages() == 1);
        WebView webView = activity.findViewById(R.id.webview);
        // Calls the WebView client directly with a highlight page URL, which must mark the banners
        // as removed.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://golfapp.example/mobile/media/highlightHome.do?kind=26");
        assertTrue(bannerView.getBannerRemoved());

        // A 500 reaches the view as a Volley ServerError, whose class name starts the toast text.
        feedResponse = new MockResponse().setResponseCode(500).setBody("down");
        bannerView.loadBannerData(server.url("/mobile/banners.do").toString());
        Await.until(() -> ShadowToast.getTextOfLatestToast().startsWith("com.android.volley.ServerError"));
    }
}
