/*
 * Drives the game screen from both ends: a home MainActivity's bridge produces the UnityActivity
 * intent, and the test then calls getGameMode, getGameTeam and gameCommand as the game would.
 * Scores go through ScoreBuilder into the "dataSave" preferences and are posted to the host named
 * in the intent, which the tests point at a LoopbackServer. A failed post is kept in a cache file
 * and resent when the next game starts.
 */
package jp.co.jalbeto.evangelionextra

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

// Jobs 9 and 10: the page starts a game from the home screen; the test makes the game's calls.
@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val pref = RuntimeEnvironment.getApplication().getSharedPreferences("dataSave", Context.MODE_PRIVATE)

    /**
     * Each call builds a new home screen; idling is needed because the bridge only posts its work.
     */
    private fun startedFromPage(call: (MyJavaScript) -> Unit): Intent {
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        call(shadowOf((home.getFrontFragment() as Tag1Fragment).front).getJavascriptInterface("androidNative") as MyJavaScript)
        ShadowLooper.idleMainLooper()
        return shadowOf(home).nextStartedActivity
    }

    private fun game(intent: Intent) = Robolectric.buildActivity(UnityActivity::class.java, intent).setup().get()

    /**
     * Mode 5 and uuid u-1 are fixed, so every score sent here carries uuid=u-1.
     */
    private fun gameWith(host: String) = game(Intent().putExtra("game_mode", 5).putExtra("uuid", "u-1").putExtra("host", host)
        .putExtra("app_version", "1.162").putExtra("app_value", "value").putExtra("app_device", "android"))

    @Test
    fun pageStartsTheGameWhichReadsModeAndTeamAndCloses() {
        val intent = startedFromPage { it.pushUnityGame2("u-2") }
        assertEquals(UnityActivity::class.java.name, intent.component!!.className)
        assertEquals("u-2", intent.getStringExtra("uuid"))
        assertEquals(Config.HOST, intent.getStringExtra("host"))
        assertEquals("1.162", intent.getStringExtra("app_version"))
        assertEquals(Config.httpHeaders["APP-VALUE"], intent.getStringExtra("app_value"))
        assertEquals("android", intent.getStringExtra("app_device"))
        val game = game(intent)
        assertEquals(2, game.getGameMode())
        // With no team stored the game gets 1; storing NERV then gives 0.
        assertEquals(1, game.getGameTeam())
        pref.edit().putString("team", "NERV").commit()
        // The changed value shows getGameTeam reads the preferences on each call, not once at
        // start.
        assertEquals(0, game.getGameTeam())
        // Command 0 finishes the game activity.
        game.gameCommand("""{"cmd":0}""")
        assertTrue(game.isFinishing)

        val exec = startedFromPage { it.execUnity("""{"game_mode":3,"uuid":"u-3"}""") }
        assertEquals(3, game(exec).getGameMode())
        assertEquals("u-3", exec.getStringExtra("uuid"))
        // A doQuit extra makes the game finish during setup.
        assertTrue(game(Intent(exec).putExtra("doQuit", true)).isFinishing)
    }

    @Test
    fun scoreIsRankedStoredAndUploadedOrSavedAndResent() {
        LoopbackServer().use { server ->
            val game = gameWith(server.url)
            assertFalse(game.isFinishing)
            // Stage 5 picks MagumaCatcherScoreBuilder, so the score lands under
            // maguma_catcher_score, ranking "5", and is sent as kind=5.
            game.gameCommand("""{"cmd":1,"stage":5,"score":1200}""")
            val ranking = JSONObject(pref.getString("maguma_catcher_score", null)!!).getJSONObject("ranking").getJSONArray("5")
            assertEquals("1200", ranking.getJSONObject(0).getString("score"))
            // next waits up to ten seconds for the upload to reach the server.
            val sent = server.next()!!
            assertEquals("/api/score", sent.path)
            assertEquals("uuid=u-1&kind=5&score=1200", sent.body)
            assertEquals("value", sent.headers.getFirst("APP-VALUE"))
            assertEquals("1.162", sent.headers.getFirst("APP-VERSION"))
            assertEquals("android", sent.headers.getFirst("APP-DEVICE"))
        }

        // A closed server's port refuses connections, so this game's upload fails.
        val down = LoopbackServer().also { it.close() }
        val game = gameWith(down.url)
        game.gameCommand("""{"cmd":1,"stage":6,"score":900}""")
        val saved = File(game.externalCacheDir, ".ScoreLog.txt")
        val deadline = System.currentTimeMillis() + 10_000
        // The saved file is awaited by polling for up to ten seconds rather than read at once.
        while (saved.length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(saved.length() > 0)

        LoopbackServer().use { server ->
            gameWith(server.url)
            assertEquals("uuid=u-1&kind=6&score=900", server.next()!!.body)
            assertFalse(saved.exists())
        }
    }

    @Test
    fun rankingKeepsLastScoreAndTopTenDescending() {
        val builder = PenpenScoreBuilder(pref)
        val scores = listOf(50, 10, 90, 30, 70, 20, 80, 40, 60, 100, 5)
        // Eleven scores go to stage 1. last_score keeps the final one, 5, and the ranking keeps
        // the ten highest, 100 down to 10, dropping 5.
        scores.forEach { builder.addScore(it, 1) }
        val json = JSONObject(builder.build())
        assertEquals("5", json.getJSONObject("last_score").getJSONObject("1").getString("score"))
        val ranking = json.getJSONObject("ranking").getJSONArray("1")
        assertEquals((100 downTo 10 step 10).map { it.toString() }, (0 until ranking.length()).map { ranking.getJSONObject(it).getString("score") })
    }

    @Test
    fun factoryPicksTheBuilderForTheStage() {
        assertTrue(ScoreBuilderFactory.create(3, pref) is PenpenScoreBuilder)
        // Stages 4 and 7 have no builder, so create returns null for them.
        assertNull(ScoreBuilderFactory.create(4, pref))
        assertTrue(ScoreBuilderFactory.create(5, pref) is MagumaCatcherScoreBuilder)
        assertTrue(ScoreBuilderFactory.create(6, pref) is NervYabouScoreBuilder)
        assertNull(ScoreBuilderFactory.create(7, pref))
    }
}
