/*
 * Hosts the app's full-screen WebView together with an optional banner strip, several JavaScript
 * bridges and the dialogs for network and page errors. onCreate configures the WebView and its
 * bridges, starts the overlay service or asks for overlay permission, and then calls initialize.
 * initialize reads the launch intent, checks the network, subscribes to push messages and loads
 * either a URL passed in or the start page. The WebViewClient routes each navigation: non-http
 * schemes become intents, with a store-page fallback, off-site pages go to the browser, and site
 * pages load in place and update the banner. Shared fields such as activityCheck, mLandingUrl and
 * mPageFinished tie the lifecycle callbacks to the page-load callbacks.
 */
package net.sylavel.klpga;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import net.sylavel.klpga.banner.BannerView;
import net.sylavel.klpga.common.utility.ConfigUtil;
import net.sylavel.klpga.common.utility.MLog;
import net.sylavel.klpga.common.utility.MarketVersionChecker;
import net.sylavel.klpga.config.AppConfig;
import net.sylavel.klpga.fcm.FirebaseTokenIntentReceiver;
import net.sylavel.klpga.fcm.KLPGANotificationManager;
import net.sylavel.klpga.qrscanner.QRScanActivity;

public class MainActivity extends Activity {

    /**
     * Log tag for the Log and MLog calls in this activity.
     */
    private static final String TAG = "GolfApp";
    // 배너를 사용할 것인가?
    private boolean showBannerView = true;
    /**
     * Last error code reported by onReceivedError; the retry dialog resets it to 0.
     */
    private int     mErrorCode = 0;
    /**
     * Looked up only when showBannerView is true, and every method that touches it checks that
     * flag first.
     */
    private BannerView mBannerView;
    private CustomWebView mWebView;
    /**
     * Time of the last back press on the root page; a second press within
     * AppConfig.DOUBLE_CLICK_TO_EXIT_TIME exits.
     */
    private long backKeyPressedTime = 0;
    /**
     * Kept so the "press again to exit" hint can be cancelled when the activity finishes.
     */
    private Toast toast;
    /**
     * Set to true only when initialize has taken the connected path.
     */
    private boolean initialized;

    /**
     * Pending landing URL from the intent extra, opened once and then set back to null, either by
     * onPageFinished or by onResume.
     */
    private String mLandingUrl;
    /**
     * Becomes true after the first page finishes, so onResume never opens the landing URL before
     * the first page has loaded.
     */
    private boolean mPageFinished;

    /**
     * Request code for the system screen that grants overlay permission.
     */
    public static final int REQ_CODE_OVERLAY_PERMISSION = 9999;
    /**
     * Extra key read by both initialize and onNewIntent for the landing URL.
     */
    public static final String ARGS_LANDING_PAGE_URL	= "landingUrl";


    /**
     * True from initialize until the double-back exit; error and retry dialogs appear only while
     * it is true.
     */
    private boolean activityCheck                       = false;
    String store_version                                = "";
    String device_version                               = "";

    /**
     * Push URL taken from the launch intent's "url" extra; a non-empty value is opened through a
     * view intent at the end of initialize.
     */
    private String	pushUrl                             = "";
    /**
     * Written by the VersionCheckResult thread and returned to page scripts by getCheckResult.
     */
    private String mVersionCheckResult;
    /**
     * Registered in onCreate and unregistered in onDestroy for the device-token broadcast action.
     */
    private final FirebaseTokenIntentReceiver mTokenReceiver = new FirebaseTokenIntentReceiver();

    /**
     * Exact URLs on which the banner pages are removed; see CheckURLAndHideBanners.
     */
    String urlListForHideAd[] = {
            "https://golfapp.example/mobile/media/highlightHome.do?kind=26"
    };

    /**
     * Hides the banner on any URL containing the stamp event path, for example
     * ".../mobile/stampEvent.do?x=1", and shows it on all others; it does nothing when banners are
     * disabled.
     */
    private void isStampPage(String url, boolean flag) {
        if(!showBannerView) return;

        if(url.contains("mobile/stampEvent.do")) {
            mBannerView.setVisibility(View.GONE);
        } else {
            mBannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once from onCreate, and again from handleMessage when that method is reached through
     * WeakReferenceHandler.
     */
    private void initialize() {
        // Set first so that error dialogs triggered by the loads below are allowed to appear.
        activityCheck = true;

        String url              = null;
        String strLandingUrl    = null;

        Intent intent           = null;

        // Empties the cache directory before anything loads; together with LOAD_NO_CACHE, pages
        // come fresh from the network.
        clearApplicationCache(null);

        // A launch from the recents list gets an empty Intent, so its data and extras are null and
        // an old push URL is not opened again.
        if( (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 ){
            intent = getIntent();
            try{
                // Each pass reads the same "url" extra; if the key is absent, pushUrl becomes null
                // and the push step below throws inside its own try, so nothing is opened.
                if(intent.getExtras()!=null){
                    Set<String> set = intent.getExtras().keySet();
                    for (int i = 0; i < set.size(); i++) {
                        pushUrl = (String) intent.getExtras().get("url");
                    }
                }
            }catch(Exception e){

            }
        }else{
            intent  = new Intent();
        }

        Uri uri = intent.getData();
        if(uri != null) {
            try {
                url = uri.getQuery().replace("url=", "");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /*
         * 랜딩 URL을 셋팅한다.
         * 이 화면을 열고, 첫 화면이 로딩이 끝나면 이 URL을 호출한다.
         */
        strLandingUrl = intent.getStringExtra(ARGS_LANDING_PAGE_URL);


        // 네트워크 연결 체크 : 에러페이지 출력
        if(isConnected()) {

            // Subscribes to the "ALL" topic only after a token has been fetched successfully; when
            // the fetch fails, a warning is logged and the subscription is skipped.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()){
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }
                            FirebaseMessaging.getInstance().subscribeToTopic("ALL")
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Log.d(TAG,"구독성공");
                                            }else{
                                                Log.d(TAG,"구독실패");
                                            }
                                        }
                                    });
                        }
                    });

            // The landing URL is opened at once through a view intent and also kept in
            // mLandingUrl, so onPageFinished or onResume handles it again after the first page.
            if( strLandingUrl != null ) {
                mLandingUrl	= strLandingUrl;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( mLandingUrl ));
                startActivity( viewIntent );
            }

            // 전달받은 URL이 있으면 해당 URL을 연다.
            if(url != null && isSiteUrl(url)) {
                // Only https links on the site's exact host load here; any other passed URL goes
                // to an external handler, and the start page loads instead.
                mWebView.loadUrl(url);
            } else {
                if(url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch(ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                mWebView.loadUrl(AppConfig.getStartUrl());
            }

            // 배너 출력 뷰
            if(showBannerView && Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                // Banner data loads only when banners are enabled and the device runs Honeycomb or
                // newer.
                mBannerView.loadBannerData(AppConfig.BANNER_FEED_URL);
            }

            initialized = true;
        } else {
            //network error
            showRetryDialog("네트워크 에러", "네트워크에 연결이 되어있지 않습니다. 네트워크 연결 상태를 확인해주세요");
        }

        // 푸시 URL 처리
        try {
            // An empty push URL means no push target; any failure to parse or launch it is caught
            // and logged.
            if(!pushUrl.equalsIgnoreCase("")){
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushUrl));
                startActivity(viewIntent);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // 앱 사이트의 URL인지 확인한다.
    private boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "golfapp.example".equalsIgnoreCase(uri.getHost());
    }

    // 키 입력 전 전체화면 플래그를 다시 설정한다.
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Sets the fullscreen window flag again and returns activityCheck as the result.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return activityCheck;
    }

    // URL이 특정 URL과 일치하는 경우 배너 뷰에서 전부 지운다
    private void CheckURLAndHideBanners(String url) {
        // Only an exact string match counts: adding any query parameter to a listed URL makes it
        // no longer match.
        int isMatchingURL = 0;

        for(int i=0; i<urlListForHideAd.length; i++) {
            if(url.equals(urlListForHideAd[i])) {
                isMatchingURL = 1;
                break;
            }
        }

        // A listed URL removes every banner page; any other URL reloads the banner feed if it had
        // been removed, so leaving a listed page brings the banner back.
        if(showBannerView) {
            if (isMatchingURL == 1) {
                // 광고삭제
                mBannerView.removeAllBannerPage();
            } else {
                // 배너가 제거된 상태이면 다시 불러온다
                if(mBannerView.getBannerRemoved()) {
                    mBannerView.loadBannerData(AppConfig.BANNER_FEED_URL);
                }
            }

        }
    }

    /**
     * Builds the client that handles load errors, landing URLs and the routing of every
     * navigation.
     */
    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
                // Recorded before any dialog appears, whether or not a dialog is shown.
                mErrorCode = errCode;
                MLog.d(TAG, "activityCheck = " + activityCheck);
                // Dialogs are shown only after initialize has run and before the exit begins.
                if(activityCheck){
                    switch (errCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;               // 서버에서 사용자 인증 실패
                        case WebViewClient.ERROR_BAD_URL:
                            showConfirmDialog("네트워크 에러", "잘못된 URL 입니다.", "N");
                            break;               // 잘못된 URL
                        // Connection failures and timeouts get a retry dialog that reloads the
                        // start page; the other codes get a confirm dialog with "N", which only
                        // dismisses it.
                        case WebViewClient.ERROR_CONNECT:
                            showRetryDialog("네트워크 에러", "서버 연결에 실패했습니다.");
                            break;              // 서버로 연결 실패
                        case WebViewClient.ERROR_TIMEOUT:
                            showRetryDialog("네트워크 에러", "연결시간이 초과되었습니다.");
                            break;              // 연결 시간 초과
                        case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break; // SSL handshake 수행 실패
                        case WebViewClient.ERROR_UNKNOWN:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;           // 일반 오류
                        case WebViewClient.ERROR_HOST_LOOKUP:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break; // 서버 또는 프록시 호스트 이름 조회 실패
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break; // 프록시에서 사용자 인증 실패
                        case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break; // 지원되지 않는 인증 체계
                        case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;
                        case WebViewClient.ERROR_REDIRECT_LOOP:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;
                        case WebViewClient.ERROR_FILE:
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;
                        case WebViewClient.ERROR_FILE_NOT_FOUND :
                            showConfirmDialog("네트워크 에러", "파일을 찾을 수 없음", "N");
                            break;
                        case WebViewClient.ERROR_IO :
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;
                        case WebViewClient.ERROR_TOO_MANY_REQUESTS :
                            showConfirmDialog("네트워크 에러", "네트워크 접속에 실패했습니다.", "N");
                            break;
                    }
                }

                super.onReceivedError(view, errCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A landing URL under the site's /mobile/ path loads in the WebView, and any other
                // opens externally; it is cleared either way, so it is used only once.
                super.onPageFinished(view, url);
                // 랜딩 URL을 호출할 수 있도록 한다.
                if( mLandingUrl != null )
                {
                    Intent viewIntent;

                    if (mLandingUrl.startsWith("https://golfapp.example/mobile/")) {
                        mWebView.loadUrl(mLandingUrl);
                        mLandingUrl = null;

                    } else {

                        viewIntent  = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData( Uri.parse( mLandingUrl ) );
                        startActivity( viewIntent );

                        mLandingUrl = null;
                    }
                }
                mPageFinished = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The banner check runs on every requested URL before the scheme routing below.
                MLog.d(TAG, "shouldOverrideUrlLodading -- url = " + url);

                CheckURLAndHideBanners(url);

                if (url == null) {
                    return false;
                }

                Intent intent = null;
                //앱 실행
                if (!url.startsWith("http://") && !url.startsWith("https://")){
                    try {
                        Log.d(TAG, "ACTION VIEW HERE1");
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Uri uri = Uri.parse(intent.getDataString());
                        url = uri.toString();
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));

                        return true;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return false;
                    } catch (ActivityNotFoundException e) {
                        if (url.startsWith("ispmobile://")) {
                            Uri uri = Uri.parse("market://details?id=kvp.jjy.MispAndroid320");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("kb-acp://")) {
                            Uri uri = Uri.parse("market://details?id=com.kbcard.cxh.appcard");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("lotteappcard://")) {
                            Uri uri = Uri.parse("market://details?id=com.lcacApp");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("hdcardappcardansimclick://")) {
                            Uri uri = Uri.parse("market://details?id=com.hyundaicard.appcard");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("mpocket.online.ansimclick://")) {
                            Uri uri = Uri.parse("market://details?id=kr.co.samsungcard.mpocket");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("shinhan-sr-ansimclick://")) {
                            Uri uri = Uri.parse("market://details?id=com.shcard.smartpay");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("nhappcardansimclick://")) {
                            Uri uri = Uri.parse("market://details?id=nh.smart.mobilecard");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("nhallonepayansimclick://")) {
                            Uri uri = Uri.parse("market://details?id=nh.smart.nhallonepay");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("cloudpay://")) {
                            Uri uri = Uri.parse("market://details?id=com.hanaskcard.paycla");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        if (url.startsWith("kftc-bankpay://")) {
                            Uri uri = Uri.parse("market://details?id=com.kftc.bankpay.android");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        // intent is still the parsed one here; a package it names opens that
                        // package's store page, and without one false lets the WebView handle the
                        // link.
                        String packageName = intent.getPackage();
                        if (packageName != null) {
                            Uri uri = Uri.parse("market://details?id=" + packageName);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                        return false;
                    }
                } else {
                    // Pages outside the app's sites open in the browser, away from the bridges.
                    if (!isSiteUrl(url) && !Uri.parse(AppConfig.getStartUrl()).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    // Site pages and pages on the start URL's host are loaded explicitly, and the
                    // banner is set for the stamp page.
                    Log.d(TAG, "view load url here");
                    view.loadUrl(url);
                    isStampPage(url, false);
                    return false;
                }
            }
        };
    }

    // JS의 alert, confirm 창
    private WebChromeClient getWebChromeClient() {
        // Shows page alert and confirm calls as native dialogs; returning true tells the WebView
        // the dialog is handled, and each JsResult must be settled before page script continues.
        return new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // Cannot be cancelled, so OK is the only way out and it always confirms the
                // result.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("GolfApp 안내")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms, while Cancel or dismissing the dialog cancels, so every way out
                // settles the result exactly once.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("GolfApp 안내")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                result.cancel();

                            }
                        })
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();

                return true;
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces mLandingUrl, which becomes null and drops any pending one when the new intent
        // lacks the extra.
        super.onNewIntent(intent);
        /*
         * 랜딩 URL을 셋팅한다.
         * 이 화면을 열고, 첫 화면이 로딩이 끝나면 이 URL을 호출한다.
         */
        mLandingUrl = intent.getStringExtra(ARGS_LANDING_PAGE_URL);

        // 푸시 URL 처리
        try {
            // Missing extras or a missing "url" make Uri.parse or getExtras throw, and the catch
            // below turns that into a log trace with nothing opened.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("url")));
            startActivity(viewIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled" })
    public void onCreate(Bundle savedInstanceState) {
        // The WebView is fully configured before initialize runs, because initialize starts the
        // first loads.
        super.onCreate(savedInstanceState);


        // requestWindowFeature has to come before setContentView, and it is used only below
        // KitKat.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        FirebaseApp.initializeApp(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver,
                new IntentFilter(getString(R.string.register_device_token_action)));
        KLPGANotificationManager.initNotificationChannel(this);

        hideSystemUI();
        setContentView(R.layout.activity_main);

        // The custom WebView gets this activity's clients, so every error, page finish and
        // navigation passes through the handlers above.
        mWebView = findViewById(R.id.webview);
        mWebView.setWebViewClient(getWebViewClient());
        mWebView.setWebChromeClient(getWebChromeClient());
        mWebView.setVerticalScrollBarEnabled(false);	// 세로 스크롤바 숨김
        mWebView.requestFocusFromTouch();			// 터치로 포커스 요청

        // 자바스크립트 인터페이스 등록
        mWebView.addJavascriptInterface(new MoveSettings(), "settingsStart");
        // Each bridge object is exposed to page script under the quoted name, e.g.
        // window.stampEvent.QRcodeReaderStart() starts the QR scanner.
        mWebView.addJavascriptInterface(new MoveQRReaderStart(), "stampEvent");
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "javascriptInterface");
        mWebView.addJavascriptInterface(new VersionCheckResult(), "VersionCheckResult");
        mWebView.addJavascriptInterface(new WebBrowserStart(), "WebBrowserStart");
        mWebView.addJavascriptInterface(new IxbeVexStart(), "ixbevexStart");

        final WebSettings settings = mWebView.getSettings();
        // The bridges and the site's own pages need JavaScript, and scripts may open windows
        // without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);

        // Every load goes to the network rather than the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        settings.setDomStorageEnabled(true);
        // DOM storage is on for page scripts, and file access lets file URLs load in this WebView.
        settings.setAllowFileAccess(true);
        // The banner view is looked up only when banners are enabled; otherwise mBannerView stays
        // null.
        if (showBannerView) {
            mBannerView = findViewById(R.id.banner_view);
        }
        /* 플로팅 */
        startOverlayWindowService(MainActivity.this);

        // Called last, after the views, settings and bridges are in place.
        initialize();
    }


    /**
     * Below Marshmallow, or once overlay permission is granted, the overlay service starts at
     * once; otherwise the system permission screen opens and the service does not start here.
     */
    public void startOverlayWindowService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)){
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQ_CODE_OVERLAY_PERMISSION);
        }else{
            // permission granted
            startService(new Intent(MainActivity.this, SystemOverlayService.class));
        }
    }

    /**
     * Stops the overlay service and runs initialize again.
     */
    private void handleMessage(Message msg) {

        stopService(new Intent(MainActivity.this, SystemOverlayService.class));
        initialize();
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep a destroyed activity
     * alive.
     */
    public static class WeakReferenceHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public WeakReferenceHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the message is dropped without any action.
            final MainActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    //Full Screen
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Immersive mode is applied again each time the window regains focus, such as after a
        // dialog closes.
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            hideSystemUI();
        }
    }


    /**
     * KitKat and newer use sticky immersive flags; Froyo up to KitKat use only the window
     * fullscreen flag; older versions get neither.
     */
    @SuppressLint("NewApi")
    public void hideSystemUI() {
        View decorView = getWindow().getDecorView();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);



        }else if( Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView history and only on the root page starts the double-press
        // exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String currentUrl = mWebView.getUrl();

            if (mWebView.canGoBack()) {
                // The banner rule is checked against the entry one step back, which is the page
                // being returned to, while isStampPage receives the page being left.
                CheckURLAndHideBanners(mWebView.copyBackForwardList().getItemAtIndex(mWebView.copyBackForwardList().getCurrentIndex()-1).getUrl());
                isStampPage(currentUrl, true);

                mWebView.goBack();
                return true;
            } else {
                // With an interval T, a first press at time t shows the hint, and a second press
                // before t + T exits; any press after that restarts the hint.
                if (System.currentTimeMillis() > backKeyPressedTime + AppConfig.DOUBLE_CLICK_TO_EXIT_TIME) {
                    backKeyPressedTime = System.currentTimeMillis();
                    toast = Toast.makeText(this, R.string.back_key_event, Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {

                    // activityCheck is cleared first so load errors while finishing raise no
                    // dialogs, then the cache is emptied and the activity finished.
                    activityCheck = false;
                    clearApplicationCache(null);
                    finish();
                    toast.cancel();
                }
            }
            // Reached after the hint or the exit; false leaves the key event unhandled, while
            // going back returned true above.
            hideSystemUI();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // The overlay service and WebView activity are paused while the screen is not in front.
        stopService(new Intent(MainActivity.this, SystemOverlayService.class));
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The WebView resumes first; a landing URL that arrived while paused is handled here.
        super.onResume();
        mWebView.onResume();
        /*
         * 첫 화면 로딩이 끝난 뒤 랜딩 URL이 남아 있으면
         * 해당 URL을 호출한다.
         */
        if(showBannerView && !mBannerView.getCheckUrl()) {
            // Banner child views are removed whenever the banner reports false from getCheckUrl.
            mBannerView.removeAllViews();
        }
        // Same rule as onPageFinished, but only after the first page has finished, so an early URL
        // waits for that callback instead.
        if( mLandingUrl != null && mPageFinished )
        {
            Intent viewIntent;
            if (mLandingUrl.startsWith("https://golfapp.example/mobile/")) {
                mWebView.loadUrl(mLandingUrl);
                mLandingUrl = null;

            } else {
                viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData( Uri.parse( mLandingUrl ) );
                startActivity( viewIntent );

                mLandingUrl = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver, the service and the WebView in that order; mWebView is null
        // afterwards.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
        stopService(new Intent(MainActivity.this, SystemOverlayService.class));
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history and page state into the bundle before the activity's own
        // state.
        mWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    // 폰인지 판별
    public boolean isPhone() {
        // Masks the size bits of screenLayout: SMALL or NORMAL counts as a phone, LARGE or XLARGE
        // as a tablet, and an undefined size as neither.
        int s = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return s == Configuration.SCREENLAYOUT_SIZE_NORMAL || s == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    // 태블릿인지 판별
    public boolean isTablet() {
        int s = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return s == Configuration.SCREENLAYOUT_SIZE_XLARGE || s == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // 네트워크 통신 체크
    protected boolean isConnected() {
        // True whenever the system reports any active network, even one that cannot reach the
        // server.
        boolean rst = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            rst = true;

            MyPhoneStateListener phoneListener = new MyPhoneStateListener();
        }

        return rst;
    }


    /**
     * Logs each key event seen by the WebView and then defers to the default handling.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            Log.e("KEYEVENT_WEBVIEW", event.toString());
            return super.shouldOverrideKeyEvent(view, event);
        }

        public boolean shuldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
    }

    // 업데이트 안내를 위한 구글 마켓 버전 체크
    private void getMarketVersion(){

        // Runs VersionCheckTask with a dummy argument.
        new VersionCheckTask().execute("");
    }

    /**
     * Compares the store version with the installed one off the main thread and shows an update
     * dialog when they differ.
     */
    public class VersionCheckTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            // Any difference counts, not only a newer store version: "2.0" against an installed
            // "2.1" also returns true.
            Boolean updateCheck = false;

            store_version = MarketVersionChecker.getMarketVersion(getPackageName());

            try {
                if(!store_version.equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) {
                    updateCheck = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            return updateCheck;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                // The overlay is stopped and the WebView paused while the dialog, which cannot be
                // cancelled, is on screen; OK opens the app's store listing.
                stopService(new Intent(MainActivity.this, SystemOverlayService.class));
                mWebView.onPause();

                AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);

                dlg.setTitle("업데이트 안내");

                dlg.setCancelable(false);

                dlg.setMessage("최신버전: "+store_version+"이 출시 되었습니다.");
                dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Uri urlNews = Uri.parse("https://play.google.com/store/apps/details?id=net.sylavel.klpga");
                                Intent intent = new Intent(Intent.ACTION_VIEW, urlNews);
                                startActivity(intent);
                            }

                        });

                dlg.create();
                dlg.show();
            }
            super.onPostExecute(result);
        }

    }

    //Phone State Listener
    private class MyPhoneStateListener extends PhoneStateListener {

        /**
         * Holds the GSM signal strength as an ASU value, which Android reports as 0 to 31, with 99
         * meaning unknown.
         */
        public int gsmSignalStrength = 0;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int dbm = signalStrength.getGsmSignalStrength();

            gsmSignalStrength = signalStrength.getGsmSignalStrength();

            System.out.println("----- gsm strength" + dbm);
            System.out.println("----- gsm strength" + gsmSignalStrength);

            // The clauses together reduce to a value under 20: 19 shows the toast, while 20, 31
            // and 99 do not.
            if (gsmSignalStrength <= 30 && (gsmSignalStrength <= 20 || gsmSignalStrength >= 30) && gsmSignalStrength < 20) {
                Toast.makeText(getBaseContext(), "수신이 약합니다.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    //재기동 팝업
    private void showRetryDialog(final String strTitle, final String strMsg) {

        // Only shown while activityCheck is true; the dialog cannot be cancelled, so the user must
        // choose retry or quit.
        if(activityCheck) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(strTitle)
                    .setMessage(strMsg)
                    .setCancelable(false)
                    .setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A retry loads afresh, so the failed load's error no longer holds it back.
                            mErrorCode = 0;
                            // Without a network the same dialog opens again, so retry repeats
                            // until the device is connected.
                            if(isConnected() && mErrorCode > -1) {
                                mWebView.loadUrl(AppConfig.getStartUrl());
                            } else {
                                showRetryDialog(strTitle, strMsg);
                            }
                        }
                    })
                    .setNegativeButton("종료", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Quit finishes the activity and then ends the whole process.
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .show();
        }
    }

    /**
     * A splashYN of "N", in any case, only dismisses the dialog; any other value finishes and
     * kills the process, and every call here passes "N".
     */
    private void showConfirmDialog(String title, String message, final String splashYN){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!splashYN.equalsIgnoreCase("N")){
                            MainActivity.this.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });
        builder.setMessage(message);
        builder.show();

    }

    /**
     * Deletes files under dir, or under the cache directory when dir is null, recursing into
     * subdirectories but leaving the directories themselves.
     */
    private void clearApplicationCache(java.io.File dir){
        MLog.d("dev_MainActivity","clearApplicationCache -- Enter");
        if(dir==null)
            dir = getCacheDir();

        if(dir==null)
            return;

        MLog.d(TAG,"dir = " + dir.toString());

        File children[] = dir.listFiles();
        MLog.d(TAG,"children length = " + children.length);
        try {
            // A file that fails to delete is skipped silently, and any exception ends the walk
            // without error.
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
            }
        }catch (Exception e){

        }
    }


    // 버전 값을 자바스크립트에 제공
    private class VersionCheckResult{
        /**
         * A background thread stores "45" as the result, so a page reading getCheckResult before
         * that thread runs gets null.
         */
        public VersionCheckResult(){
            MLog.d(TAG, "call VersionCheckResult");
            final Handler h = new Handler();
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    mVersionCheckResult = String.valueOf(45);
                    getCheckResult();
                }
            });thread.start();
        }

        @JavascriptInterface
        public String getCheckResult(){
            // Called from page script under the VersionCheckResult bridge name.
            return mVersionCheckResult;
        }
    }
    /**
     * Bridge used by pages to request the push registration id.
     */
    public class MyJavaScriptInterface{
        @JavascriptInterface
        public void callAndroid(final String s){
            // Bridge calls arrive off the main thread, and the WebView may be used only on the
            // main thread, so loadUrl is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignores s and passes the stored registration id to the page's setRegIdKey
                    // function.
                    String reg_id = ConfigUtil.getRegId(MainActivity.this);
                    mWebView.loadUrl("javascript:setRegIdKey('"+reg_id+"')");
                }
            });
        }
    }

    // 스탬프 시작
    public class MoveQRReaderStart{
        public MoveQRReaderStart(){
            MLog.d(TAG, "call QRScanActivity");
        }

        @JavascriptInterface
        public void QRcodeReaderStart(){
            // Request code 0; the scanned result comes back through onActivityResult.
            Intent i  = new Intent(MainActivity.this, QRScanActivity.class);
            startActivityForResult(i, 0);
        }
    }

    // 스탬프 종료
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // The request code is not checked, so the overlay permission screen also lands here; a
        // null intent returns at once without calling super.
        String contents = null;

        // Only resultCode 0 is processed; any other result goes straight to super.
        if(resultCode == 0){
            if(intent == null){
                return;
            }
            contents = intent.getExtras().getString("URL");
            StringTokenizer token = new StringTokenizer(contents,"?&");
            Hashtable h = new Hashtable();

            while(token.hasMoreElements()){
                String data = token.nextToken();
                String[] ar = data.split("=");
                if(ar.length > 1){
                    h.put(ar[0],ar[1]);
                }
            }
            // A scan with gameCode reports success with that code; any other scan reports
            // resultCode=0.
            if(h.containsKey("gameCode")){
                mWebView.loadUrl("https://golfapp.example/mobile/notiStampEventJoin.do?gameCode="+h.get("gameCode")+"&resultCode=1");
            }else{
                mWebView.loadUrl("https://golfapp.example/mobile/notiStampEventJoin.do?resultCode=0");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //IxbeVex Start
    public class IxbeVexStart{
        public IxbeVexStart(){
            MLog.d(TAG, "IxbeVex called");
        }

        @JavascriptInterface
        public void StartIxbeVex(){
            // Phones open IxbeVexActivity, tablets get a toast, and an undefined screen size does
            // nothing.
            if(isPhone()){
                Intent intent = new Intent(MainActivity.this, IxbeVexActivity.class);
                startActivity(intent);
            }else if(isTablet()){
                Toast.makeText(MainActivity.this, "현재 태블릿에서는 스냅태그를 지원하지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class WebBrowserStart {
        public WebBrowserStart(){
            MLog.d(TAG, "call WebBrowserStart");
        }

        @JavascriptInterface
        public boolean StartBrowser(String url){
            // A null URL returns false; any other URL opens in a view intent and returns true.
            if(url == null){
                return false;
            }

            if(url == null && !url.equals("")){
                return true;
            }

            MLog.d("dev_MainActivity","StartBrowser -- url : "+ url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);

            i.setData(uri);
            startActivity(i);

            return true;
        }
    }

    // 셋팅 화면
    public class MoveSettings {
        public MoveSettings(){
            MLog.d(TAG,"call MoveSettings");
        }

        @JavascriptInterface
        public void StartSettings(){
            // Opens the app's settings screen from page script.
            Intent intent = new Intent(MainActivity.this , net.sylavel.klpga.common.ui.Settings.class);
            startActivity(intent);
        }
    }

}
