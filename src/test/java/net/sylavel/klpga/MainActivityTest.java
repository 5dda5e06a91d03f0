/*
 * Tests the main WebView screen under Robolectric, with a MockWebServer answering each banner feed
 * request with an empty JSON list. Each test builds MainActivity through setup() and works through
 * the WebView shadow. It calls the registered JavaScript bridges by reflection and invokes the
 * WebViewClient and WebChromeClient callbacks directly. Dialogs are answered with button clicks.
 * Started activities are read from the application's shadow, a queue that each nextStarted call
 * pops.
 */
package net.sylavel.klpga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import net.sylavel.klpga.common.utility.ConfigUtil;
import net.sylavel.klpga.config.AppConfig;
import net.sylavel.klpga.qrscanner.QRScanActivity;

import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE_PAGE = "https://golfapp.example/mobile/news.do";

    private final MockWebServer bannerFeed = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Every request, whatever its path, gets an empty JSON array.
        bannerFeed.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "application/json").setBody("[]");
            }
        });
        bannerFeed.start();
        // The feed address is static, so each test points it at this run's server port before any
        // activity starts.
        AppConfig.BANNER_FEED_URL = bannerFeed.url("/mobile/banners.do").toString();
    }

    @After
    public void tearDown() throws Exception {
        bannerFeed.shutdown();
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private static Intent nextStarted(Context activity) {
        return shadowOf((Application) activity.getApplicationContext()).getNextStartedActivity();
    }

    private static Object callBridge(MainActivity activity, String name, String method, Object... args) throws Exception {
        Object bridge = web(activity).getJavascriptInterface(name);
        // The first declared method with that name is invoked, made accessible in case the
        // bridge's class is not public. A missing method fails with its name.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError(method);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the looper runs anything the click posted before the test reads the outcome.
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startLoadsStartUrlWithBridgesChannelAndOverlayRequest() throws Exception {
        MainActivity activity = start();
        ShadowWebView shadowWebView = web(activity);
        assertEquals(AppConfig.getStartUrl(), shadowWebView.getLastLoadedUrl());
        for (String name : new String[] {"settingsStart", "stampEvent", "javascriptInterface",
                "VersionCheckResult", "WebBrowserStart", "ixbevexStart"}) {
            assertNotNull(name, shadowWebView.getJavascriptInterface(name));
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("klpga_default_channel"));

        // Overlay drawing is not allowed by default here, so startup asks for the permission with
        // the activity's own request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(MainActivity.REQ_CODE_OVERLAY_PERMISSION, request.requestCode);
        // The banner feed is fetched in the background, and takeRequest waits up to ten seconds
        // for its plain GET.
        RecordedRequest banners = bannerFeed.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("GET /mobile/banners.do HTTP/1.1", banners.getRequestLine());
    }

    @Test
    public void startWithOverlayPermissionStartsSplashService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SystemOverlayService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsRetryDialogThatReloadsOrExits() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back before the retry.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        AlertDialog dialog = latestDialog();
        // With no active network, the error dialog appears and nothing is loaded.
        assertEquals("네트워크 에러", shadowOf(dialog).getTitle().toString());
        assertNull(web(activity).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry with the network back loads the start URL. On a second offline start, the negative
        // button finishes the activity.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppConfig.getStartUrl(), web(activity).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = start();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void linkWithSiteUrlLoadsItInWebView() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("klpgaapp://open?url=" + SITE_PAGE))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filter has to route the custom scheme, carrying a url parameter, to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        MainActivity activity = start(link);
        assertEquals(SITE_PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void linkWithOutsideUrlOpensOutsideAndLoadsStartPage() {
        // This host begins with the site's host but is a different host. The link therefore opens
        // outside, and the WebView falls back to the start URL.
        String outside = "https://golfapp.example.evil.example/mobile/news.do";
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("klpgaapp://open?url=" + outside)));
        assertEquals(AppConfig.getStartUrl(), web(activity).getLastLoadedUrl());
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(outside, opened.getDataString());
    }

    @Test
    public void landingUrlOpensAfterFirstPageFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.ARGS_LANDING_PAGE_URL, SITE_PAGE);
        MainActivity activity = start(intent);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(AppConfig.getStartUrl(), web(activity).getLastLoadedUrl());
        // The landing URL waits for the first page: it is loaded only once onPageFinished is
        // called for the start URL.
        web(activity).getWebViewClient().onPageFinished(webView, AppConfig.getStartUrl());
        assertEquals(SITE_PAGE, web(activity).getLastLoadedUrl());

        String outside = "https://news.example/article/1";
        // An outside landing URL from a new intent is opened with a view intent at the next page
        // finish. The WebView stays on the site page.
        activity.onNewIntent(new Intent().putExtra(MainActivity.ARGS_LANDING_PAGE_URL, outside));
        // Cleared so that the next pop is the start caused by the page finish.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        web(activity).getWebViewClient().onPageFinished(webView, SITE_PAGE);
        assertEquals(outside, nextStarted(activity).getDataString());
        assertEquals(SITE_PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void pushUrlExtraOpensOutside() {
        String pushUrl = "https://news.example/push";
        MainActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", pushUrl));
        Intent opened = nextStarted(activity);
        // Startup may start other activities first, so starts are popped until the one carrying
        // the push URL turns up.
        while (opened != null && !pushUrl.equals(opened.getDataString())) {
            opened = nextStarted(activity);
        }
        assertNotNull(opened);

        // For an intent arriving while the activity runs, the url extra is opened at once, without
        // waiting for a page finish.
        activity.onNewIntent(new Intent().putExtra("url", "https://news.example/again"));
        assertEquals("https://news.example/again", nextStarted(activity).getDataString());
    }

    @Test
    public void navigationLoadsSitePagesOpensOthersOutsideAndTogglesBanners() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();
        View banner = activity.findViewById(R.id.banner_view);

        String stampPage = "https://golfapp.example/mobile/stampEvent.do";
        // Site pages return false and load in the WebView. The stamp event page hides the banner,
        // and another site page shows it again.
        assertFalse(client.shouldOverrideUrlLoading(webView, stampPage));
        assertEquals(stampPage, web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, banner.getVisibility());

        assertFalse(client.shouldOverrideUrlLoading(webView, SITE_PAGE));
        assertEquals(View.VISIBLE, banner.getVisibility());

        assertFalse(client.shouldOverrideUrlLoading(webView, AppConfig.getStartUrl()));
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        String outside = "https://news.example/article/1";
        // An outside URL is taken over: true is returned, a view intent opens it, and the WebView
        // keeps its page.
        assertTrue(client.shouldOverrideUrlLoading(webView, outside));
        assertEquals(outside, nextStarted(activity).getDataString());
        assertEquals(AppConfig.getStartUrl(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void appSchemesStartTheirAppOrItsStorePage() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        String intentUrl = "intent://pay?x=1#Intent;scheme=cardpay;package=com.card.pay;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, intentUrl));
        // Without activity checking every start succeeds, so the intent URL is launched as its own
        // scheme plus path and query, with the fragment dropped.
        assertEquals("cardpay://pay?x=1", nextStarted(activity).getDataString());

        // With checking on, nothing handles the cardpay scheme. Once a store activity for market
        // links exists, the fallback is the store page for the package named in the fragment.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
        marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
        marketLinks.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, marketLinks);
        assertTrue(client.shouldOverrideUrlLoading(webView, intentUrl));
        assertEquals("market://details?id=com.card.pay", nextStarted(activity).getDataString());
        // ispmobile falls back to one fixed store page. An unknown scheme is not handled and
        // returns false.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ispmobile://pay"));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", nextStarted(activity).getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "unknownapp://pay"));
    }

    @Test
    public void loadErrorsShowTheirDialogs() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();

        client.shouldOverrideUrlLoading(webView, SITE_PAGE);
        // Each error code has its own message. For a connect error, the positive button loads the
        // start URL; for a missing file it leaves the activity open.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", SITE_PAGE);
        assertEquals("서버 연결에 실패했습니다.", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppConfig.getStartUrl(), web(activity).getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "", SITE_PAGE);
        assertEquals("연결시간이 초과되었습니다.", message(latestDialog()));
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "", SITE_PAGE);
        assertEquals("잘못된 URL 입니다.", message(latestDialog()));
        client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "", SITE_PAGE);
        assertEquals("파일을 찾을 수 없음", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageAlertAndConfirmAnswerTheJsResult() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        boolean[] confirmed = new boolean[2];
        // The JsResult reports to its receiver when confirm or cancel is called, and the flags
        // record the outcome.
        JsResult alert = new JsResult(result -> confirmed[0] = result.getResult());
        // Returning true tells the WebView the page's alert is handled here. OK on the app's
        // dialog confirms the result.
        assertTrue(web(activity).getWebChromeClient().onJsAlert(webView, SITE_PAGE, "알림", alert));
        assertEquals("알림", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        JsResult accept = new JsResult(result -> confirmed[1] = result.getResult());
        web(activity).getWebChromeClient().onJsConfirm(webView, SITE_PAGE, "확인?", accept);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[1]);

        JsResult decline = new JsResult(result -> { });
        web(activity).getWebChromeClient().onJsConfirm(webView, SITE_PAGE, "확인?", decline);
        // The negative button cancels the result, and so does a back press on the confirm dialog
        // below.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(decline).wasCancelled());

        JsResult dismissed = new JsResult(result -> { });
        web(activity).getWebChromeClient().onJsConfirm(webView, SITE_PAGE, "확인?", dismissed);
        latestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceWithinTwoSecondsToExit() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        // Two history entries make canGoBack true, so the first back press goes back in the
        // WebView instead of asking to exit.
        web(activity).pushEntryToHistory(AppConfig.getStartUrl());
        web(activity).pushEntryToHistory(SITE_PAGE);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(activity).getGoBackInvocations());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no history left, the next press shows the exit prompt toast instead.
        assertEquals(activity.getString(R.string.back_key_event), ShadowToast.getTextOfLatestToast());
        // Sleeping past the two seconds makes the next press a first press again, so it only
        // prompts; the press right after it finishes.
        Thread.sleep(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsBridgeOpensSettingsThatKeepsThePushChoice() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        callBridge(activity, "settingsStart", "StartSettings");
        Intent opened = nextStarted(activity);
        // The app's own Settings activity, not the platform Settings class imported above.
        assertEquals(net.sylavel.klpga.common.ui.Settings.class.getName(), opened.getComponent().getClassName());

        ActivityController<net.sylavel.klpga.common.ui.Settings> settings =
                Robolectric.buildActivity(net.sylavel.klpga.common.ui.Settings.class, opened).setup();
        CheckBox box = settings.get().findViewById(R.id.cb_pushmessage_set);
        // The push choice starts checked. Unchecking and pausing stores false, which a new
        // Settings instance then shows.
        assertTrue(box.isChecked());
        box.performClick();
        settings.pause();
        assertFalse(ConfigUtil.getPushSettingAllMsg(activity));
        CheckBox restored = Robolectric.buildActivity(net.sylavel.klpga.common.ui.Settings.class).setup().get()
                .findViewById(R.id.cb_pushmessage_set);
        assertFalse(restored.isChecked());
        settings.get().findViewById(R.id.bt_settings_back).performClick();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void stampBridgeScansAndJoinsTheEvent() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        callBridge(activity, "stampEvent", "QRcodeReaderStart");
        ShadowActivity.IntentForResult qrRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), qrRequest.intent.getComponent().getClassName());

        String joinUrl = "https://golfapp.example/mobile/notiStampEventJoin.do";
        // A scanned URL's gameCode is passed on with resultCode=1. Without one, only resultCode=0
        // is sent.
        assertEquals(joinUrl + "?gameCode=G7&resultCode=1", scan(activity, qrRequest, "https://golfapp.example/stamp?gameCode=G7"));
        assertEquals(joinUrl + "?resultCode=0", scan(activity, qrRequest, "https://golfapp.example/stamp"));

        String before = web(activity).getLastLoadedUrl();
        // A cancelled scan returns no intent and leaves the WebView where it was.
        scan(activity, qrRequest, null);
        assertEquals(before, web(activity).getLastLoadedUrl());
    }

    /** Runs QRScanActivity with the scanner's answer and hands its result to MainActivity. */
    private static String scan(MainActivity activity, ShadowActivity.IntentForResult qrRequest, String contents) {
        // QRScanActivity starts the barcode library's CaptureActivity for a result on creation.
        // That result is fed back, and QRScanActivity's own result is handed on to MainActivity.
        QRScanActivity qr = Robolectric.buildActivity(QRScanActivity.class, qrRequest.intent).setup().get();
        ShadowActivity.IntentForResult scanner = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(new ComponentName(qr, com.journeyapps.barcodescanner.CaptureActivity.class), scanner.intent.getComponent());
        Intent answer = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        // No content stands for a cancelled scan with no data intent.
        shadowOf(qr).receiveResult(scanner.intent, contents == null ? android.app.Activity.RESULT_CANCELED
                : android.app.Activity.RESULT_OK, answer);
        assertTrue(qr.isFinishing());
        shadowOf(activity).receiveResult(qrRequest.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        return web(activity).getLastLoadedUrl();
    }

    @Test
    public void versionAndBrowserBridgesAnswerThePage() throws Exception {
        MainActivity activity = start();
        // The version check completes off the main thread, so the looper is idled and the test
        // waits briefly before asking the bridge.
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
        assertEquals("45", callBridge(activity, "VersionCheckResult", "getCheckResult"));

        shadowOf(activity.getApplication()).clearNextStartedActivities();
        // StartBrowser returns true and opens the URL outside; for null it returns false.
        assertEquals(true, callBridge(activity, "WebBrowserStart", "StartBrowser", "https://news.example/"));
        assertEquals("https://news.example/", nextStarted(activity).getDataString());
        assertEquals(false, callBridge(activity, "WebBrowserStart", "StartBrowser", (Object) null));
    }
}
