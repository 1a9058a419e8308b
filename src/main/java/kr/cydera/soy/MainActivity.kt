package kr.cydera.soy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kr.cydera.soy.share.SharePlaceWorker
import kr.cydera.soy.widget.RelationshipWidgetProvider
import kr.cydera.soy.widget.RelationshipWidgetStore

/**
 * Shows the web app in a WebView; text shared from another app is handed to [SharePlaceWorker]
 * instead, and the worker's toast tells the result.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appBaseUrl = getString(R.string.app_base_url)
        if (intent.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            val kind = if (text.contains("instagram.com")) SharePlaceWorker.KIND_INSTAGRAM else SharePlaceWorker.KIND_NAVER
            val cookie = CookieManager.getInstance().getCookie(appBaseUrl).orEmpty()
            SharePlaceWorker.enqueue(this, text, cookie, appBaseUrl, kind)
            finish()
            return
        }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebAppBridge(), "SoyAndroid")
        setContentView(webView)
        webView.loadUrl(intent.dataString ?: appBaseUrl)
    }

    /** Called by the web app, on WebView's bridge thread, when the first-met date changes. */
    inner class WebAppBridge {
        @JavascriptInterface
        fun setFirstMetDate(date: String?) {
            RelationshipWidgetStore.saveFirstMetDate(applicationContext, date)
            RelationshipWidgetProvider.updateAll(applicationContext)
        }
    }
}
