/*
 * Drives the scan screen under Robolectric against a MockWebServer standing in for the scan
 * server, whose address goes into NetworkService before each test. openScanner grants the camera,
 * waits for the preview view and fires surfaceCreated as the OS would. frame pushes a fake NV21
 * buffer through the camera shadow, and awaitStarted polls the looper through Await until a given
 * activity starts. STNative.instance and STDetectUtil's static flags and threads are shared
 * between tests, so the test that swaps the native detector puts it back.
 */
package net.sylavel.klpga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixbevex.cameramodule.STCameraView;
import com.ixbevex.cameramodule.STDetectUtil;
import com.ixbevex.moduleUtil.stnative.STNative;
import com.ixbevex.moduleUtil.util.network.NetworkService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IxbeVexActivityTest {
    private static final String PRODUCT_URL = "https://golfapp.example/mobile/product.do?id=42";

    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Read once and reused below, because reading the recorded body consumes it.
                String form = request.getBody().readUtf8();
                if (request.getPath().equals("/team/login")) {
                    // Any other apiKey gets a null data object, so no token is issued.
                    return new MockResponse().setBody(form.contains("apiKey=YOUR_API_KEY")
                            ? "{\"data\":{\"jwt\":\"j.w.t\",\"accessToken\":\"token-1\"}}" : "{\"data\":null}");
                }
                // Every path other than login needs the access token that login returned, so a
                // scan sent without it gets 401.
                if (!"Bearer token-1".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401).setBody("{}");
                }
                // Only this key set gets the product URL. The scan texts below ending in 42 reach
                // it, while the one ending in 99 gets 404.
                return form.contains("teamKey=5") && form.contains("projectKey=6") && form.contains("productKey=42")
                        ? new MockResponse().setBody("{\"data\":{\"url\":\"" + PRODUCT_URL + "\"}}")
                        : new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        server.start();
        // server.url("/") ends with the slash Retrofit needs. It is set before any activity is
        // built because NetworkService reads it only when first creating its client.
        NetworkService.baseUrl = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the scanner with the camera granted, logged in, its preview surface made by the OS. */
    private ActivityController<IxbeVexActivity> openScanner() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<IxbeVexActivity> controller = Robolectric.buildActivity(IxbeVexActivity.class).setup();
        STCameraView cameraView = controller.get().findViewById(R.id.st_camera);
        // The preview is not there right after setup, so the looper runs until the camera view
        // holds exactly one child.
        Await.until(() -> cameraView.getChildCount() == 1);
        SurfaceView preview = (SurfaceView) cameraView.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder does not create a surface by itself, so each registered
        // callback, the preview's included, is told that one exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    private static Camera camera(SurfaceView preview) {
        try {
            // The open camera lives in the preview's private mCamera field, so each call reads
            // whichever Camera is current at that moment.
            Field field = preview.getClass().getDeclaredField("mCamera");
            field.setAccessible(true);
            return (Camera) field.get(preview);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Camera camera(IxbeVexActivity activity) {
        return camera((SurfaceView) ((STCameraView) activity.findViewById(R.id.st_camera)).getChildAt(0));
    }

    private static void assertIconTint(IxbeVexActivity activity, int toggle, int color) {
        // A toggle's state shows only as its icon tint, so its filter is compared with an SRC_ATOP
        // filter of the expected color.
        assertEquals(new PorterDuffColorFilter(activity.getColor(color), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(toggle)).getColorFilter());
    }

    /** A 640x480 NV21 preview frame whose first bytes carry the printed code. */
    private static void frame(Camera camera, String code) {
        // 640 x 480 x 3 / 2 = 460800 bytes: a full Y plane plus interleaved VU at quarter
        // resolution, as NV21 needs.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        byte[] text = code.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, frame, 0, text.length);
        // The shadow hands the buffer directly to the registered preview callback.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private Intent awaitStarted(Class<?> type, Runnable eachWait) {
        // A one-element array, because the lambda cannot assign a local; it carries the match out
        // of Await.
        Intent[] started = new Intent[1];
        Await.until(() -> {
            eachWait.run();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Starts of other classes, and implicit starts with no component, are popped and
            // dropped during the search.
            while (next != null && !type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                next = shadowOf(app).getNextStartedActivity();
            }
            started[0] = next;
            return next != null;
        });
        return started[0];
    }

    /** The camera keeps sending frames, as a device's does, until the result screen opens. */
    private Intent scanUntilResult(Camera camera, String code) {
        return awaitStarted(ResultActivity.class, () -> frame(camera, code));
    }

    @Test
    public void bridgeOpensScannerOnPhoneAndToastOnTablet() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object the activity registered on its WebView under ixbevexStart; its method is
        // called by reflection, as the page's script would call it.
        Object bridge = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("ixbevexStart");
        bridge.getClass().getMethod("StartIxbeVex").invoke(bridge);
        awaitStarted(IxbeVexActivity.class, () -> { });

        // The xlarge qualifier makes the next activity a tablet one, where the bridge only shows a
        // toast.
        RuntimeEnvironment.setQualifiers("xlarge");
        MainActivity tablet = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Earlier starts are cleared so that the null check below sees only what the tablet bridge
        // did.
        shadowOf(app).clearNextStartedActivities();
        Object tabletBridge = shadowOf((WebView) tablet.findViewById(R.id.webview)).getJavascriptInterface("ixbevexStart");
        tabletBridge.getClass().getMethod("StartIxbeVex").invoke(tabletBridge);
        assertEquals("현재 태블릿에서는 스냅태그를 지원하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachNewSurfaceOpensTheCameraAndPreviewsInPortrait() {
        IxbeVexActivity activity = openScanner().get();
        SurfaceView preview = (SurfaceView) ((STCameraView) activity.findViewById(R.id.st_camera)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Five destroy-and-create rounds: each destroy releases the current Camera and each create
        // opens a fresh one, previewing into the same holder at 90 degrees.
        for (int surface = 0; surface < 5; surface++) {
            Camera camera = camera(preview);
            assertTrue(shadowOf(camera).isPreviewing());
            assertEquals(holder, shadowOf(camera).getPreviewDisplay());
            assertEquals(90, shadowOf(camera).getDisplayOrientation());
            ((SurfaceHolder.Callback) preview).surfaceDestroyed(holder);
            assertTrue(shadowOf(camera).isReleased());
            ((SurfaceHolder.Callback) preview).surfaceCreated(holder);
        }

        Camera camera = camera(preview); // with 4:3 sizes only, a changed surface keeps the current size
        Camera.Parameters parameters = camera.getParameters();
        // Camera.Parameters has no setter for the supported size lists, so the raw keys are
        // written; both listed sizes are 4:3.
        parameters.set("preview-size-values", "640x480,320x240");
        parameters.set("picture-size-values", "640x480");
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        Surface surface = new Surface(new SurfaceTexture(0));
        // A proxy holder that answers getSurface with a real Surface and null to every other call
        // is enough for surfaceChanged.
        SurfaceHolder changed = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        ((SurfaceHolder.Callback) preview).surfaceChanged(changed, PixelFormat.RGBA_8888, 480, 640);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(320, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void scannedFrameIsLookedUpAndOpensTheResultWithBeepAndVibration() {
        ActivityController<IxbeVexActivity> controller = openScanner();
        IxbeVexActivity activity = controller.get();
        // Both toggles start off, so one click each turns sound and vibration on.
        activity.findViewById(R.id.detect_iv_sound).performClick();
        activity.findViewById(R.id.detect_iv_vibration).performClick();
        // Marks the beep as loaded so that the pool can play it.
        shadowOf(activity.getSp_SoundPool()).notifyResourceLoaded(R.raw.beep, true);

        frame(camera(activity), "2&1&0&5&6&7&8&0&1&99");
        // Two requests are the login plus the lookup of this unknown code.
        Await.until(() -> server.getRequestCount() >= 2 && !STDetectUtil.isDetectSize512); // the 404 re-armed it
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent result = scanUntilResult(camera(activity), "2&1&0&5&6&7&8&0&1&42");
        assertEquals(PRODUCT_URL, result.getStringExtra(ResultActivity.URL));
        assertTrue(shadowOf(activity.getSp_SoundPool()).wasResourcePlayed(R.raw.beep));
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The result screen is then built from the same intent and loads its URL extra into its
        // WebView.
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertEquals(PRODUCT_URL, shadowOf((WebView) screen.findViewById(R.id.result_wv)).getLastLoadedUrl());
    }

    @Test
    public void togglesSwitchAndPauseStopsWhatResumeRestarts() {
        ActivityController<IxbeVexActivity> controller = openScanner();
        IxbeVexActivity activity = controller.get();
        Camera camera = camera(activity);
        int[] toggles = {R.id.detect_iv_sound, R.id.detect_iv_vibration, R.id.detect_iv_flash, R.id.detect_iv_zoom};
        for (int toggle : toggles) {
            assertIconTint(activity, toggle, R.color.colorWhite);
        }
        activity.findViewById(R.id.detect_iv_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.detect_iv_zoom).performClick();
        // Zoom on sets the camera's zoom index to 10. A second click sets it back to 0 and the
        // icon back to white.
        assertEquals(10, camera.getParameters().getInt("zoom"));
        activity.findViewById(R.id.detect_iv_sound).performClick();
        activity.findViewById(R.id.detect_iv_vibration).performClick();
        assertTrue(activity.getSound() && activity.getVibrate() && activity.isFlash() && activity.isZoom());
        for (int toggle : toggles) {
            assertIconTint(activity, toggle, R.color.colorYellow);
        }
        activity.findViewById(R.id.detect_iv_zoom).performClick();
        assertEquals(0, camera.getParameters().getInt("zoom"));
        assertIconTint(activity, R.id.detect_iv_zoom, R.color.colorWhite);

        STCameraView cameraView = activity.findViewById(R.id.st_camera);
        // Pause drops the preview and turns the torch off, but the flash flag stays set, so resume
        // turns the torch back on.
        controller.pause();
        assertEquals(0, cameraView.getChildCount());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // A frame delivered while paused is not looked up: after resume the request count is 1,
        // the login alone.
        frame(camera, "2&1&0&5&6&7&8&0&1&42");
        controller.resume();
        assertEquals(1, cameraView.getChildCount());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(1, server.getRequestCount());
        scanUntilResult(camera, "2&1&0&5&6&7&8&0&1&42");
    }

    @Test
    public void stopDuringARunningDetectionKeepsBothSizesStopped() throws Exception {
        // One count for each detection worker, so the await below passes only once both sizes are
        // inside detect.
        CountDownLatch running = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        // The replacement detect holds each caller in a busy loop until release opens, then
        // reports NOTFOUND.
        STNative.instance = new STNative() {
            @Override
            public String detect(long matAddrRgba, int stnFlag) { // like the native call, deaf to interrupts
                running.countDown();
                while (release.getCount() > 0) {
                    Thread.onSpinWait();
                }
                return STDetectUtil.NOTFOUND;
            }
        };
        try {
            STDetectUtil detectUtil = new STDetectUtil(new STCameraView(app));
            // A 2 x 2 NV21 frame is 2 x 2 x 3 / 2 = 6 bytes.
            detectUtil.detectPackage(new byte[6], 2, 2);
            assertTrue(running.await(10, TimeUnit.SECONDS));
            // The thread references are taken before stopDetect, so the joins below wait on the
            // two threads that were running.
            Thread[] workers = {STDetectUtil.threadSize512, STDetectUtil.threadSize256};
            detectUtil.stopDetect();
            // The workers are let out only after stop, so the stop lands while both are
            // mid-detection.
            release.countDown();
            for (Thread worker : workers) {
                worker.join(10000);
            }
            assertTrue(STDetectUtil.isDetectSize512 && STDetectUtil.isDetecSize256);
        } finally {
            // Reset to null so the blocking replacement does not carry over into later tests.
            STNative.instance = null;
        }
    }

    @Test
    public void tabletScannerLogsInButOpensNoCameraAndPauses() {
        RuntimeEnvironment.setQualifiers("xlarge");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<IxbeVexActivity> controller = Robolectric.buildActivity(IxbeVexActivity.class).setup();
        STCameraView cameraView = controller.get().findViewById(R.id.st_camera);
        // The ready flag is awaited before pausing and resuming, and no preview child appears at
        // any point.
        Await.until(cameraView::isReadyDetectFlag);
        controller.pause().resume();
        assertEquals(0, cameraView.getChildCount());
    }

    @Test
    public void deniedCameraClosesTheScreen() {
        IxbeVexActivity activity = Robolectric.buildActivity(IxbeVexActivity.class).setup().get();
        // The result is delivered directly with request code 1, as if the user had refused the
        // permission prompt.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // Not a single request reaches the server, login included.
        assertEquals(0, server.getRequestCount());
    }
}
