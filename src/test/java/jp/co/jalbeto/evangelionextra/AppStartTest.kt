/*
 * Starts the app through its manifest launcher entry and checks the first page, the stored
 * version, the team choice and where later starts lead. Preferences last across launches within
 * one test, so the later launches in the second test run with the team already stored.
 */
package jp.co.jalbeto.evangelionextra

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// Jobs 1 and 2: the launcher entry, the team page's bridge, and the next start.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences("dataSave", Context.MODE_PRIVATE)

    // Starts the app as the launcher does: the activity that the manifest names for MAIN/LAUNCHER.
    private fun launch(extraText: String? = null): TeamSelect {
        // Following the manifest catches a change of launcher activity; the TeamSelect cast fails
        // if the launcher is another class.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // A URL in EXTRA_TEXT plays the part of a notice's link.
        extraText?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<TeamSelect>
        // setup runs create, start, postCreate, resume and visible, so the first loadUrl has
        // happened by the time this returns.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun firstLaunchShowsTheTeamPageWithTheBridge() {
        val activity = launch()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("Screen: ${activity.javaClass.simpleName} shows ${web.lastLoadedUrl}")
        assertEquals(Config.HOST + "/team", web.lastLoadedUrl)
        assertEquals(Config.httpHeaders, web.lastAdditionalHttpHeaders)
        assertTrue(web.getJavascriptInterface("androidNative") is MyJavaScript)
        // The version name is fixed at 1.162 here and in GameTest, so a version change must update
        // both.
        assertEquals("1.162", pref.getString("app_version", null))
    }

    @Test
    fun chosenTeamIsStoredAndTheNextStartGoesHome() {
        val activity = launch()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("androidNative") as MyJavaScript
        bridge.setTeam("NERV")
        bridge.gotoHome()
        // The bridge only posts gotoHome; idling the looper runs it before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals("NERV", pref.getString("team", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val forwarding = launch("https://app-host.example/news/1")
        assertTrue(forwarding.isFinishing)
        val fromNotice = shadowOf(forwarding).nextStartedActivity
        assertEquals(MainActivity::class.java.name, fromNotice.component!!.className)
        assertEquals("https://app-host.example/news/1", fromNotice.getStringExtra("PUSHURL"))
        // Without EXTRA_TEXT, PUSHURL is "" rather than absent, which MainActivity reads as home.
        assertEquals("", shadowOf(launch()).nextStartedActivity.getStringExtra("PUSHURL"))
    }
}
