package kr.cydera.soy

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts [MainActivity] as Android does for [intent] and returns the WebView it shows. */
internal fun startMainActivity(intent: Intent): WebView =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherLoadsTheAppBaseUrlAndAViewIntentItsOwnUrl() {
        val fromLauncher = startMainActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertTrue(fromLauncher.settings.javaScriptEnabled)
        assertEquals("http://localhost:3000", shadowOf(fromLauncher).lastLoadedUrl)

        val fromLink = startMainActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:3000/us")))
        assertEquals("http://localhost:3000/us", shadowOf(fromLink).lastLoadedUrl)
    }
}
