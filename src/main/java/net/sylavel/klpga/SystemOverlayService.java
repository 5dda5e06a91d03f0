/*
 * Shows a full-screen splash overlay above other apps and then stops itself. onCreate inflates the
 * splash layout, adds it to the WindowManager, and requests a JSON array of splash entries. It
 * picks the entry whose "dpi" matches this screen, loads that image as the overlay background,
 * then stops the service after a delay. Every outcome of the feed request ends in stopService: at
 * once on a feed error, after 2 seconds on an image error, and after 3 seconds otherwise.
 * onDestroy then removes the overlay view.
 */
package net.sylavel.klpga;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;

import net.sylavel.klpga.banner.CustomVolleyRequestQueue;
import net.sylavel.klpga.common.utility.MLog;
import net.sylavel.klpga.config.AppConfig;
import net.sylavel.klpga.utils.ScreenUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemOverlayService extends Service {

    public static final String TAG = "KLPGA";

    /**
     * Created in onCreate after the feed request is queued; finishDialog posts to it, so it must
     * exist before any response callback calls finishDialog.
     */
    private Handler mHandler;

    private WindowManager mWindowManager;
    private View mSystemOverlayRootView;

    /**
     * Stops the service at once without a delay, so onDestroy removes the overlay right away.
     */
    private void handleError(VolleyError error) {

        MLog.e(TAG, "ERROR: " + error.getMessage());

        stopService(new Intent(this, SystemOverlayService.class));
    }

    /**
     * Keeps the overlay on screen for delayMillis before stopping the service; the Runnable runs
     * on the looper of the thread that created mHandler.
     */
    private void finishDialog(int delayMillis) {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                stopService(new Intent(SystemOverlayService.this, SystemOverlayService.class));
            }
        }, delayMillis);
    }

    /**
     * Success and error both end in finishDialog: a loaded image stays visible for 3000 ms, while
     * a failed load closes after 2000 ms.
     */
    private void displaySplash(String url) {

        RequestQueue queue = CustomVolleyRequestQueue.getInstance(this).getRequestQueue();

        MLog.d(TAG, "DISPLAY: " + url);

        // A maximum width and height of 0 tell Volley not to downscale; RGB_565 uses 2 bytes per
        // pixel, and FIT_XY sets how the bitmap is scaled.
        queue.add(new ImageRequest(url, response -> {
            BitmapDrawable d = new BitmapDrawable(getResources(), response);
            mSystemOverlayRootView.setBackground(d);
            finishDialog(3000);
        }, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, error -> {
            error.printStackTrace();
            finishDialog(2000);
        }));
    }

    @Override
    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.O)
    public void onCreate() {
        super.onCreate();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The parent is null because the view is attached through the WindowManager rather than to
        // a view hierarchy.
        mSystemOverlayRootView = inflater.inflate(R.layout.splash, null);

        int layoutFlag;

        // From Android O (API 26) on, overlay windows from apps must use TYPE_APPLICATION_OVERLAY;
        // older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The window fills the screen, and FLAG_NOT_FOCUSABLE keeps key input going to the windows
        // beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Computed once and compared with the "dpi" value of each feed entry.
        final String screenDPIString = ScreenUtil.getScreenDPIString(this);

        RequestQueue queue = CustomVolleyRequestQueue.getInstance(this).getRequestQueue();

        queue.add(new JsonArrayRequest(AppConfig.SPLASH_FEED_URL, response -> {

            int l = response.length();

            if (l > 0) {

                // Pick the splash image whose "dpi" matches this screen.
                String url = null;

                for (int i=0; i < l; i++) {

                    try {
                        JSONObject obj = response.getJSONObject(i);
                        // obj.get returns an Object, so a "dpi" stored as a JSON number never
                        // equals the string. An entry without "dpi" or "url" throws JSONException
                        // and is skipped, and the first matching entry wins.
                        if (screenDPIString.equals(obj.get("dpi"))) {
                            url = obj.getString("url");
                            break;
                        }
                    } catch (JSONException ignored) {
                    }
                }

                if (url != null) {
                    displaySplash(url);
                } else {
                    finishDialog(3000);
                }
            } else {
                // An empty feed closes the overlay the same way.
                finishDialog(3000);
            }
        }, error -> handleError(error)));

        mHandler = new Handler();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The overlay appears right away with the layout's own background, and displaySplash
        // replaces that background once the image arrives.
        mWindowManager.addView(mSystemOverlayRootView, params);
    }

    @Override
    public void onDestroy() {
        // Removing the view here makes sure the overlay does not outlive the service, whichever
        // path called stopService.
        if (mWindowManager != null && mSystemOverlayRootView != null) {
            mWindowManager.removeView(mSystemOverlayRootView);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
