/*
 * Passes every link a page follows, and every finished load, to Tag1Fragment, which decides where
 * each URL opens.
 */
package jp.co.jalbeto.evangelionextra

import android.webkit.WebView
import android.webkit.WebViewClient

// ページ内のリンクは Tag1Fragment の urlLoading で開く
class LocalWebViewClient(private val fragment: Tag1Fragment) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning true keeps the WebView from loading the link itself; a null URL returns false
        // instead.
        fragment.urlLoading(url ?: return false)
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        fragment.onPageFinished(url)
    }
}
