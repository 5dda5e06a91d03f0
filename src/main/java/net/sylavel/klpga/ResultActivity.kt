/*
 * Loads a single web page in a portrait-locked WebView. The address comes from the starting
 * intent's extra stored under the URL key. It is read lazily when onCreate calls loadUrl.
 */
package net.sylavel.klpga

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class ResultActivity : AppCompatActivity() {

    var result_wv : WebView?=null
    /**
     * The lazy read waits until the intent is available; the !! throws if the extra is absent.
     */
    val url by lazy { intent.getStringExtra(URL)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // result_wv must be assigned here, because every later line dereferences it with !!.
        result_wv = findViewById(R.id.result_wv)
        // The plain WebViewClient keeps link navigation inside this view.
        result_wv!!.webViewClient = WebViewClient()
        result_wv!!.webChromeClient = WebChromeClient()
        result_wv!!.settings.run {
            javaScriptEnabled = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            useWideViewPort = true
            builtInZoomControls = true //배율 줄이고 늘릴 수 있는 도구 만들기
            displayZoomControls = false //확대 축소 버튼 안보이게 조절
        }

        result_wv!!.loadUrl(url)

    }

    companion object{
        const val URL = "url"
    }
}
