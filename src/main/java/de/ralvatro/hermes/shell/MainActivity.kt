/*
 * Hosts the customer shop in a single WebView, layered with a splash, a progress bar, an error
 * panel and a toolbar, and registers for push notifications on creation. onCreate sets up the
 * WebView client, two JavaScript bridges, the toolbar menu and the retry button. The flags
 * isLoaded and hasError are shared by the client callbacks, onResume and the retry button, and
 * together they decide which layer is visible. The current URL and lastUpdated are carried through
 * recreation in the saved-state bundle.
 */
package de.ralvatro.hermes.shell

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.pushwoosh.Pushwoosh

import de.ralvatro.hermes.shell.shared.WebAppInterface

import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Wall-clock milliseconds of the last load or reload. The value 0 turns off the staleness
     * check in onResume, and it stays 0 when a recreated activity skips reloading because its URL
     * already matches the saved one.
     */
    private var lastUpdated: Long = 0L
    /**
     * Set by onPageFinished. While it is false, onResume shows the loading view.
     */
    private var isLoaded = false
    /**
     * Records a main-frame failure since the last page start. onPageFinished reads it to decide
     * whether to show the error panel.
     */
    private var hasError = false

    /**
     * True hides the content behind the splash and spinner, and false reverses that. errorLayout
     * is never touched here.
     */
    private fun showLoadingView(isShow: Boolean) {
        if (isShow) {
            findViewById<LinearLayout>(R.id.content).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_main)
        isLoaded = false
        Pushwoosh.getInstance().registerForPushNotifications()
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webView).settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // Page scripts can reach WebAppInterface as the global object Android, for example to call
        // showLoader.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")
        // setRendererPriorityPolicy only exists from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Cleared at the start of every navigation so that a previous failure cannot show the
            // error panel over the new page.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                hasError = false
                super.onPageStarted(view, url, favicon)
                // The toolbar is only shown outside the shop's own host
                if (URL(getString(R.string.customerShopUrl)).host == Uri.parse(url).host) findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE else findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any URL beginning with "tel" opens the dialer prefilled with that number, and
                // returning true stops the WebView from loading it. Returning false for every
                // other URL keeps loading inside the WebView.
                if (url.startsWith("tel")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The error panel is shown on the splash with the spinner hidden. Content
                // visibility is left as it was.
                if (hasError) {
                    findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
                }
                isLoaded = true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures count, so a missing image or script does not trigger
                // the error panel.
                if (request?.isForMainFrame == true) hasError = true
                super.onReceivedError(view, request, error)
            }
        }
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        // A fresh start loads the shop URL. A recreated activity loads the saved URL only when it
        // differs from the WebView's current one.
        if (savedInstanceState == null) {
            findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
            lastUpdated = System.currentTimeMillis()
        } else {
            if (findViewById<WebView>(R.id.webView).url != savedInstanceState.getString("url")) {
                findViewById<WebView>(R.id.webView).loadUrl(savedInstanceState.getString("url"))
                lastUpdated = savedInstanceState.getLong("LAST_UPDATED")
            }
        }
        // The activity itself is exposed under "shell_jdskfndhs". Only methods marked
        // @JavascriptInterface, here share, are callable from page scripts.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "shell_jdskfndhs")
        findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.ac_main)
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Returning true marks the item as handled. Unknown ids return false.
                return when (item.itemId) {
                    R.id.action_home -> {
                        // Loading home does not reset lastUpdated, so the staleness timer still
                        // counts from the last load made in onCreate or onResume.
                        findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
                        true
                    }
                    R.id.action_reload -> {
                        findViewById<WebView>(R.id.webView).reload()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        })
        findViewById<Button>(R.id.retryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hides the error panel and puts the splash and spinner back while the same page
                // reloads.
                hasError = false
                findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                findViewById<WebView>(R.id.webView).reload()
            }
        })
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first. Only when no history is left does the
        // activity handle back itself.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys "url" and "LAST_UPDATED" must match the ones read in onCreate.
        outState.putString("url", findViewById<WebView>(R.id.webView).url)
        outState.putLong("LAST_UPDATED", lastUpdated)
    }

    override fun onResume() {
        super.onResume()
        // Reload the page once it is older than five minutes
        if (lastUpdated != 0L && System.currentTimeMillis() - lastUpdated > 5 * 60 * 1000) {
            // Cleared so the check below shows the loading view until onPageFinished runs again.
            // For example, with lastUpdated at 10:00:00 and a resume at 10:06:00, 360000 > 300000,
            // so the page reloads.
            isLoaded = false
            findViewById<WebView>(R.id.webView).reload()
            lastUpdated = System.currentTimeMillis()
        }
        // This also covers the first resume after onCreate, if onPageFinished has not yet run.
        if (!isLoaded) {
            showLoadingView(true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Page scripts call this through the shell_jdskfndhs bridge. It sends the message as plain
     * text with ACTION_SEND, and the system picks the receiving app.
     */
    @JavascriptInterface
    fun share(message: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.type = "text/plain"
        startActivity(intent)
    }

}
