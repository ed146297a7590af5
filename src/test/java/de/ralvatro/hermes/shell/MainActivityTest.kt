/*
 * Drives MainActivity under Robolectric and checks what the user sees: which of the splash,
 * progress, content, toolbar and error views are visible, what the WebView loads or reloads, and
 * which intents start. Each test calls setup() on the shared controller first so the WebView
 * exists. It then uses the WebView's shadow to reach its client and JavaScript interfaces and act
 * as the page would. The helpers visible, failToLoad and resumeAfter fold repeated steps;
 * resumeAfter builds its own activity from a hand-made saved-state bundle instead of using the
 * shared controller.
 */
package de.ralvatro.hermes.shell

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import de.ralvatro.hermes.shell.shared.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    private val otherUrl = "https://pay.example.org/"
    /**
     * Built but not yet created; activity, webView and page are getters so they read it after
     * setup(), and JUnit makes a new test object per test, so each test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val page get() = shadowOf(webView)

    /**
     * Returns one Boolean per id in argument order, true only for VISIBLE, so GONE and INVISIBLE
     * both read false; assertions compare against lists in that same order.
     */
    private fun visible(vararg ids: Int) = ids.map { activity.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun startLoadsTheShopBehindTheLoadingViewAndRegistersForPush() {
        controller.setup()
        assertEquals(shopUrl, page.lastLoadedUrl)
        assertEquals(listOf(true, true, false), visible(R.id.splashLayout, R.id.progress, R.id.content))
        // The push registration is seen only through a log entry written under the Pushwoosh tag.
        assertTrue(ShadowLog.getLogsForTag("Pushwoosh").isNotEmpty())
    }

    @Test
    fun pageShowsAndHidesTheLoader() {
        controller.setup()
        // The bridge is fetched under the name Android, so the calls below act as the page's
        // script would.
        val android = page.getJavascriptInterface("Android") as WebAppInterface
        android.showLoader(false)
        assertEquals(listOf(false, false, true), visible(R.id.splash, R.id.progress, R.id.content))
        android.showLoader(true)
        assertEquals(listOf(true, true, false), visible(R.id.splash, R.id.progress, R.id.content))
    }

    @Test
    fun pageSharesPlainText() {
        controller.setup()
        (page.getJavascriptInterface("shell_jdskfndhs") as MainActivity).share("Look")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Look"), listOf(intent.action, intent.type, intent.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun phoneLinksOpenTheDialerAndOtherLinksStayInTheWebView() {
        controller.setup()
        // True means the client handled the tel: link itself and started the dialer; false for the
        // https link means the WebView loads it and no activity starts.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, "tel:+4930123"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, Uri.parse("tel:+4930123")), listOf(intent.action, intent.data))
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(webView, otherUrl))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun toolbarShowsOnlyOffTheShopsHost() {
        controller.setup()
        // Toolbar visibility follows the URL of the latest started page: a path on the shop's host
        // hides it, another host shows it.
        page.webViewClient.onPageStarted(webView, shopUrl + "cart", null)
        assertEquals(listOf(false), visible(R.id.toolbar))
        page.webViewClient.onPageStarted(webView, otherUrl, null)
        assertEquals(listOf(true), visible(R.id.toolbar))
        page.webViewClient.onPageStarted(webView, shopUrl, null)
        // about:blank after the shop URL leaves the toolbar visible.
        page.webViewClient.onPageStarted(webView, "about:blank", null)
        assertEquals(listOf(true), visible(R.id.toolbar))
    }

    @Test
    fun toolbarMenuGoesHomeAndReloads() {
        controller.setup()
        webView.loadUrl(otherUrl)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_home, 0)
        assertEquals(shopUrl, page.lastLoadedUrl)
        menu.performIdentifierAction(R.id.action_reload, 0)
        // reloadInvocations counts reload() calls on the WebView, so 1 shows the reload item
        // reloaded once.
        assertEquals(1, page.reloadInvocations)
    }

    private fun failToLoad(mainFrame: Boolean) {
        // The request reports mainFrame as given, and the error carries code -2 with the
        // description offline.
        page.webViewClient.onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shopUrl)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        // onPageFinished follows the error as in a real load, so the test sees the state after the
        // page has finished.
        page.webViewClient.onPageFinished(webView, shopUrl)
    }

    @Test
    fun loadErrorShowsTheErrorScreenAndRetryReloads() {
        controller.setup()
        // A full successful load first, so any later error screen comes from the failures alone.
        page.performSuccessfulPageLoadClientCallbacks()
        assertEquals(listOf(false), visible(R.id.errorLayout))
        failToLoad(mainFrame = false)
        // A failed subresource (mainFrame false) keeps the error screen hidden; only a main-frame
        // failure shows it.
        assertEquals(listOf(false), visible(R.id.errorLayout))
        failToLoad(mainFrame = true)
        assertEquals(listOf(true, true, false), visible(R.id.splashLayout, R.id.errorLayout, R.id.progress))
        activity.findViewById<View>(R.id.retryButton).performClick()
        // Retry hides the error screen, shows splash and progress again and reloads once.
        assertEquals(listOf(false, true, true), visible(R.id.errorLayout, R.id.splashLayout, R.id.progress))
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        controller.setup()
        // Back goes back in the WebView's history while it can; once it cannot, the activity
        // finishes.
        page.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        page.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsThePage() {
        controller.setup()
        webView.loadUrl(otherUrl)
        val state = Bundle()
        controller.saveInstanceState(state)
        // The saved bundle holds a LAST_UPDATED timestamp above zero, the same key resumeAfter
        // writes to age a page.
        assertTrue(state.getLong("LAST_UPDATED") > 0)
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertEquals(otherUrl, shadowOf(recreated.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    private fun resumeAfter(minutes: Int): List<Any> {
        val state = Bundle()
        state.putString("url", shopUrl)
        // Ages the page: for 6 minutes the timestamp lies 360000 ms before now, for 2 minutes
        // 120000 ms.
        state.putLong("LAST_UPDATED", System.currentTimeMillis() - minutes * 60_000L)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create(state)
        val page = shadowOf(controller.get().findViewById<WebView>(R.id.webView))
        // Marks the page finished before start and resume, so resume sees a loaded page.
        page.webViewClient.onPageFinished(null, shopUrl)
        val content = controller.start().resume().get().findViewById<View>(R.id.content)
        return listOf(page.reloadInvocations, content.visibility == View.VISIBLE)
    }

    @Test
    fun resumeReloadsOnlyAStalePage() {
        // Six minutes old gives one reload and keeps content hidden; two minutes old shows content
        // without a reload, so the staleness limit lies between two and six minutes.
        assertEquals(listOf(1, false), resumeAfter(6))
        assertEquals(listOf(0, true), resumeAfter(2))
    }
}
