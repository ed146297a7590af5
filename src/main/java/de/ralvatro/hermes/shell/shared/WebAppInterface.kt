/*
 * Lets page scripts switch between the splash image with spinner and the main content of
 * MainActivity.
 */
package de.ralvatro.hermes.shell.shared

import android.content.Context
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import de.ralvatro.hermes.shell.MainActivity
import de.ralvatro.hermes.shell.R

class WebAppInterface(private val context : Context) {

    @JavascriptInterface
    fun showLoader(isShow: Boolean) {
        // Context must be a MainActivity, or the cast throws. Bridge calls arrive off the UI
        // thread, so the view changes are posted with runOnUiThread.
        with(context as MainActivity) {
            runOnUiThread {
                findViewById<ImageView>(R.id.splash).visibility = if (isShow) View.VISIBLE else View.GONE
                findViewById<ProgressBar>(R.id.progress).visibility = if (isShow) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.content).visibility = if (isShow) View.GONE else View.VISIBLE
            }
        }
    }

}
