/*
 * Builds MainActivity directly and checks Tag1Fragment's two page WebViews, front and back, which
 * swap roles when a slide ends. A link loads into back, slides in and becomes front, and going
 * back slides the other way. Pages reach the activity through the androidNative bridge, whose
 * posted calls need the main looper idled before the checks.
 */
package jp.co.jalbeto.evangelionextra

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Jobs 3 to 6 and 11: the home screen that TeamSelect forwards to, driven as the pages drive it.
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val page = Config.HOST + "/news"

    /**
     * The PUSHURL default of "" matches what TeamSelect sends for a plain start.
     */
    private fun home(pushUrl: String = ""): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("PUSHURL", pushUrl)).setup().get()

    private fun fragment(activity: MainActivity) = activity.getFrontFragment() as Tag1Fragment
    private fun bridge(web: WebView?) = shadowOf(web).getJavascriptInterface("androidNative") as MyJavaScript
    /**
     * 600 ms of looper time lets a slide and its end callback run; a longer slide would leave
     * these checks on the old front.
     */
    private fun slideEnds() = ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)

    @Test
    fun homeLoadsHomeUrlOrThePushUrlWithSetUpWebViews() {
        val activity = home()
        val tab = fragment(activity)
        // Both views get the same clients and bridge, since either one may become front.
        for (web in listOf(tab.front, tab.back)) {
            assertTrue(shadowOf(web).webViewClient is LocalWebViewClient)
            assertTrue(shadowOf(web).webChromeClient is Tag1Fragment.CustomWebChromeClient)
            assertNotNull(bridge(web))
        }
        assertEquals(activity.homeUrl, shadowOf(tab.front).lastLoadedUrl)
        assertEquals(Config.httpHeaders, shadowOf(tab.front).lastAdditionalHttpHeaders)
        // The third WebView, loading, shows a page from the app's assets.
        assertEquals("file:///android_asset/loading.html", shadowOf(tab.loading).lastLoadedUrl)
        // The back button is hidden on home and shown for a pushed page.
        assertEquals(View.INVISIBLE, tab.backButton!!.visibility)

        val pushed = fragment(home(page))
        assertEquals(page, shadowOf(pushed.front).lastLoadedUrl)
        assertEquals(View.VISIBLE, pushed.backButton!!.visibility)
    }

    @Test
    fun linksSlideInOrOpenOutsideAndGotoHomeLoadsHome() {
        val activity = home()
        val tab = fragment(activity)
        // Calls the client as a page's link would: the page loads into back first and becomes
        // front only after the slide.
        LocalWebViewClient(tab).shouldOverrideUrlLoading(tab.front, page)
        assertEquals(page, shadowOf(tab.back).lastLoadedUrl)
        assertEquals(View.VISIBLE, tab.backButton!!.visibility)
        slideEnds()
        assertEquals(page, tab.front!!.url)
        assertFalse(activity.isHome())

        // A URL outside HOST goes to another app with ACTION_VIEW instead of loading in place.
        bridge(tab.front).gotoUrl("https://other.example/page")
        ShadowLooper.idleMainLooper()
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://other.example/page", outside.dataString)

        // gotoHome loads homeUrl straight into the current front.
        bridge(tab.front).gotoHome()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.homeUrl, shadowOf(tab.front).lastLoadedUrl)
    }

    @Test
    fun backButtonAndBackKeySlideBackButDoNothingOnHome() {
        val activity = home()
        val tab = fragment(activity)
        val homeView = tab.front
        // Going back on home leaves front unchanged.
        tab.backButton!!.performClick()
        slideEnds()
        assertSame(homeView, tab.front)

        tab.urlLoading(page)
        slideEnds()
        tab.backButton!!.performClick()
        // The button hides right after the click, before the back slide ends.
        assertEquals(View.INVISIBLE, tab.backButton!!.visibility)
        slideEnds()
        assertSame(homeView, tab.front)
        // Returning home leaves backToUrl null.
        assertNull(activity.backToUrl)

        tab.urlLoading(page)
        slideEnds()
        // Off home the back key is consumed and slides back like the button.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        slideEnds()
        assertSame(homeView, tab.front)
    }

    @Test
    fun videoGoesFullScreenAndPdfOpensInAViewer() {
        val activity = home()
        val tab = fragment(activity)
        val client = shadowOf(tab.front).webChromeClient as Tag1Fragment.CustomWebChromeClient
        val video = FrameLayout(activity).apply { addView(View(activity)) }
        // Showing a custom view hides front and lays the view over the screen; hiding it removes
        // the view and shows front again.
        client.onShowCustomView(video, null)
        assertNotNull(video.parent)
        assertEquals(View.INVISIBLE, tab.front!!.visibility)
        client.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, tab.front!!.visibility)

        // A PDF download opens the URL in another app rather than downloading it.
        shadowOf(tab.front).downloadListener.onDownloadStart(Config.HOST + "/a.pdf", "", "", "application/pdf", 10)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Config.HOST + "/a.pdf", viewer.dataString)
    }

    @Test
    fun newMarkShowsWhileAnyKindIsNew() {
        val activity = home()
        val js = bridge(fragment(activity).front)
        val mark = activity.findViewById<View>(R.id.newMark)
        // The mark stays while kind 2 is still set and goes only once both kinds are cleared.
        js.visibleNew(1)
        js.visibleNew(2)
        js.unVisibleNew(1)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, mark.visibility)
        js.unVisibleNew(2)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, mark.visibility)
    }

    @Test
    fun onlyPagesOfTheHostStayInTheApp() {
        assertTrue(Config.isAllowUrl(Config.HOST + "/news?id=1"))
        assertTrue(Config.isAllowUrl(Config.HOST))
        assertFalse(Config.isAllowUrl("https://other.example/"))
        // A host that only begins with HOST's text is refused.
        assertFalse(Config.isAllowUrl(Config.HOST + ".evil.example/"))
    }
}
