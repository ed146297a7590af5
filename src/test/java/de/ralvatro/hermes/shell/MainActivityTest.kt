package de.ralvatro.hermes.shell

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val shopUrl = "https://shop.example.com/"
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val page get() = shadowOf(webView)

    private fun visible(vararg ids: Int) = ids.map { activity.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun startLoadsTheShopBehindTheLoadingViewAndRegistersForPush() {
        controller.setup()
        assertEquals(shopUrl, page.lastLoadedUrl)
        assertEquals(listOf(true, true, false), visible(R.id.splashLayout, R.id.progress, R.id.content))
        assertTrue(ShadowLog.getLogsForTag("Pushwoosh").isNotEmpty())
    }
}
