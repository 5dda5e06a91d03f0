/*
 * Tests MainActivity's inner VersionCheckTask. It fetches a store page from a mock server and
 * reads the version in its softwareVersion element. When that version is newer than the app's own,
 * it shows a dialog whose positive button opens the store page. The market URL is pointed at the
 * server before the activity is built, and the task's boolean result tells whether an update was
 * offered.
 */
package net.sylavel.klpga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import net.sylavel.klpga.config.AppConfig;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The task appends the package name to this prefix, as the path check in check confirms.
        AppConfig.MARKET_URL = server.url("/store/apps/details?id=").toString();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Forgets any dialog recorded earlier, so getLatestDialog sees only what this check shows.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private boolean check(String storeVersion) throws Exception {
        // Spaces pad the version inside the element, so the task has to match it despite the
        // surrounding whitespace.
        server.enqueue(new MockResponse().setBody("<html><body><div itemprop=\"softwareVersion\"> " + storeVersion
                + " </div><div itemprop=\"datePublished\">2026-12-01</div></body></html>"));
        // get blocks until the background work returns its result. Idling the main looper
        // afterwards runs the post-execute step that shows any dialog.
        boolean update = activity.new VersionCheckTask().execute("").get();
        ShadowLooper.idleMainLooper();
        assertEquals("/store/apps/details?id=net.sylavel.klpga", server.takeRequest().getPath());
        return update;
    }

    @Test
    public void newerStoreVersionOffersTheStorePage() throws Exception {
        // 1.1 counts as newer than the app's version, while 1.0 in the other test counts as equal.
        assertTrue(check("1.1"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("업데이트 안내", shadowOf(dialog).getTitle().toString());
        assertEquals("최신버전: 1.1이 출시 되었습니다.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Drops activities started earlier, so the next one read is the store intent from the
        // button.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The button opens the real store address, not the mock MARKET_URL used for the version
        // check.
        assertEquals("https://play.google.com/store/apps/details?id=net.sylavel.klpga", store.getDataString());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        assertFalse(check("1.0"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
