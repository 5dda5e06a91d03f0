/*
 * Starts the app's main screen once under Robolectric and prints what it shows, without asserting
 * anything. Every configurable address is first aimed at one stub base. Because Robolectric only
 * records a started service, the run creates the overlay service itself. The paused main looper is
 * then advanced in real time so background network answers get delivered. After one second every
 * window the window manager holds is drawn to a PNG, and after three more the run prints the
 * loaded URL, started activities, toast, stopped service, dialog and banner page count.
 */
package net.sylavel.klpga;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixbevex.moduleUtil.util.network.NetworkService;

import net.sylavel.klpga.config.AppConfig;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: Robolectric, the host here, launches MainActivity as Android's launcher does, with the
 * app's settable addresses pointed at the stub server (-Dstub=http://127.0.0.1:8089), and prints
 * what the screen shows; target/start.png is a screenshot of its windows after one second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each address below is this base plus a path, so a base ending in a slash would give a
        // double slash before the path, as in base + "/mobile/banners.do".
        String stub = System.getProperty("stub", "http://127.0.0.1:8089");
        AppConfig.SPLASH_FEED_URL = stub + "/app/api/v1/android_splash";
        AppConfig.BANNER_FEED_URL = stub + "/mobile/banners.do";
        AppConfig.MINI_GCM_SERVER = stub + "/mobile/checkDevice.do";
        // Kept ending in "id=" because MarketVersionChecker appends the package name straight onto
        // it.
        AppConfig.MARKET_URL = stub + "/store/apps/details?id=";
        // Retrofit requires a base URL ending in a slash. NetworkService reads this field only
        // when it first builds its client, so it has to be set before that.
        NetworkService.baseUrl = stub + "/";
        // The user has let the app draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume and attaches it to a visible
        // window before returning.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Android runs each service that the app starts.
        Intent service = shadowOf(app).getNextStartedService();
        // Only onCreate runs on the service built here. Its class is always SystemOverlayService,
        // whatever component the recorded intent names.
        if (service != null) {
            System.out.println("service started: " + service.getComponent().getShortClassName());
            Robolectric.buildService(SystemOverlayService.class, service).create();
        }
        run(1000);
        screenshot(activity);
        run(3000);

        System.out.println("WebView shows: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // Each call pops one recorded start, so the loop drains them in order until null comes
        // back.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            System.out.println("activity started: " + started);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null) {
            System.out.println("service stopped: " + stopped.getComponent().getShortClassName());
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        ViewGroup bannerPages = activity.findViewById(R.id.banner_view).findViewById(R.id.container);
        System.out.println("banner pages: " + bannerPages.getChildCount());
    }

    /** Lets the app live for a while: network answers come in, its timers run. */
    private static void run(int millis) throws InterruptedException {
        // Runs in 50 ms steps. Each step sleeps for real, so network threads can answer, then
        // moves the main looper's clock by the same 50 ms. run(1000) makes 20 steps, and a
        // remainder under 50 ms is dropped.
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Draws the screen's windows, the activity's and the splash overlay above it, into target/start.png. */
    private static void screenshot(MainActivity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the activity window's size, so any part of another window outside it is
        // cut off.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Every window is drawn onto the same canvas in the list's order, so a later one covers an
        // earlier one where they overlap.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            view.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png (" + window.getWidth() + "x" + window.getHeight() + ")");
    }
}
