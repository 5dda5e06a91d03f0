/*
 * Tests, under Robolectric, a service that adds one overlay view when created, reads a JSON splash
 * feed from a mock server, picks the entry whose dpi matches the screen density, loads that image
 * as the overlay background and stops itself on a timer. One dispatcher answers every request and
 * records its path in requested. show uses those paths to wait for the expected fetch. The tests
 * then advance the paused main looper by hand to check exactly when the stop happens. The feed URL
 * is a static in AppConfig that setUp points at the mock server before each test.
 */
package net.sylavel.klpga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import net.sylavel.klpga.config.AppConfig;

import java.util.concurrent.TimeUnit;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemOverlayServiceTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh server and an empty
     * requested.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Each request path is followed by a space; the server thread appends here while Await polls
     * it from the test thread.
     */
    private final StringBuilder requested = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.append(request.getPath()).append(' ');
                // The xxhdpi image always fails, so the density fallback case ends with an overlay
                // that has no bitmap background.
                if (request.getPath().equals("/splash/xxhdpi.png")) {
                    return new MockResponse().setResponseCode(404).setBody("none");
                }
                if (request.getPath().startsWith("/splash/")) {
                    return Png.response();
                }
                // Any other path gets JSON; this feed holds absolute URLs on this server for mdpi,
                // xhdpi and xxhdpi.
                String feed = "[{\"dpi\":\"mdpi\",\"url\":\"" + server.url("/splash/mdpi.png") + "\"},"
                        + "{\"dpi\":\"xhdpi\",\"url\":\"" + server.url("/splash/xhdpi.png") + "\"},"
                        + "{\"dpi\":\"xxhdpi\",\"url\":\"" + server.url("/splash/xxhdpi.png") + "\"}]";
                // /none gives an empty array and /empty a lone ldpi entry with an unusable url, so
                // neither matches a test density; the default path /android_splash gets the full
                // feed.
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(request.getPath().equals("/none") ? "[]"
                                : request.getPath().equals("/empty") ? "[{\"dpi\":\"ldpi\",\"url\":\"x\"}]" : feed);
            }
        });
        server.start();
        // Set only after start, because server.url needs the port the server bound.
        AppConfig.SPLASH_FEED_URL = server.url("/android_splash").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The views currently added through the application's WindowManager, read from Robolectric's
     * shadow; the service's overlay is expected to be the only one.
     */
    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Returns the next recorded service-stop intent, or null when none is pending, so each call
     * consumes one stop.
     */
    private static Intent stopped() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
    }

    /** Runs the service until its overlay has a background image or its feed has been read. */
    private ServiceController<SystemOverlayService> show(String expectedRequest) {
        // create() runs onCreate, which must already have added the overlay, as the next assertion
        // requires.
        ServiceController<SystemOverlayService> controller = Robolectric.buildService(SystemOverlayService.class).create();
        assertEquals(1, overlays().size());
        // The download runs off the main thread, so this waits for it on the server side.
        Await.until(() -> requested.toString().contains(expectedRequest));
        // Then it waits until the paused main looper has a task queued at a nonzero time, so the
        // later idleMainLooper calls have a stop to run.
        Await.until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        return controller;
    }

    @Test
    public void splashForTheScreenDpiShowsThreeSecondsThenStops() {
        // Robolectric's default density is mdpi, so the mdpi entry is the one requested.
        ServiceController<SystemOverlayService> controller = show("/splash/mdpi.png");
        Await.until(() -> overlays().get(0).getBackground() instanceof BitmapDrawable);
        // At 2900 ms the service has not stopped yet; 200 ms more crosses the three-second mark.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(stopped());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(SystemOverlayService.class.getName(), stopped().getComponent().getClassName());
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void otherDensityPicksItsEntryAndUnknownDensityFallsBackToXxhdpi() {
        // The new qualifiers apply to services built after this call.
        RuntimeEnvironment.setQualifiers("xhdpi");
        ServiceController<SystemOverlayService> xhdpi = show("/splash/xhdpi.png");
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(SystemOverlayService.class.getName(), stopped().getComponent().getClassName());
        xhdpi.destroy();
        // tvdpi has no feed entry, so the service falls back to xxhdpi, whose 404 leaves the
        // background without a bitmap.
        RuntimeEnvironment.setQualifiers("tvdpi");
        show("/splash/xxhdpi.png");
        assertTrue(!(overlays().get(0).getBackground() instanceof BitmapDrawable));
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(stopped());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(SystemOverlayService.class.getName(), stopped().getComponent().getClassName());
    }

    @Test
    public void feedWithoutMatchOrWithoutEntriesClosesAfterThreeSeconds() {
        // Neither feed has an entry for mdpi, yet the overlay still closes on the same timer.
        for (String feed : new String[] {"/empty", "/none"}) {
            // Overrides the URL set in setUp for this iteration only.
            AppConfig.SPLASH_FEED_URL = server.url(feed).toString();
            ServiceController<SystemOverlayService> controller = show(feed);
            ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
            assertNull(stopped());
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertEquals(SystemOverlayService.class.getName(), stopped().getComponent().getClassName());
            controller.destroy();
        }
    }
}
