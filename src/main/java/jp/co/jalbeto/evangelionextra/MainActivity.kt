/*
 * Hosts one Tag1Fragment and carries out the WebViewInterface calls that MyJavaScript posts to the
 * main thread. onCreate adds the fragment, and onPostCreate then hands it the "dataSave"
 * preferences and loads either home or a notice's PUSHURL. Game calls start UnityActivity with a
 * mode number, a uuid and the server values the game needs.
 */
package jp.co.jalbeto.evangelionextra

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.json.JSONObject

class MainActivity : AppCompatActivity(), WebViewInterface {
    /**
     * isHome compares strings exactly, so HOST without the slash, or with a query, does not count
     * as home.
     */
    val homeUrl = Config.HOST + "/"
    var backToUrl: String? = null
    private lateinit var fragment: Tag1Fragment
    private lateinit var newMark: View
    // NEW 表示中の種類
    private val newKinds = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        newMark = findViewById(R.id.newMark)

        fragment = Tag1Fragment()
        // commitNow adds the fragment at once, so it is attached before onPostCreate calls into
        // it.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
    }

    // Tag1Fragment のビューは onStart で作られるので、その後に WebView を準備する
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        fragment.initWebView(getSharedPreferences("dataSave", Context.MODE_PRIVATE))
        // 通知からのURLがあればそちらを開く
        val pushUrl = intent.getStringExtra("PUSHURL")
        // An empty or absent PUSHURL opens homeUrl; AppStartTest shows TeamSelect passes "" for a
        // start that is not from a notice.
        fragment.loadWebUrl(if (pushUrl.isNullOrEmpty()) homeUrl else pushUrl)
    }

    override fun onResume() {
        super.onResume()
        fragment.onActiveTab()
    }

    fun getFrontFragment(): Fragment = fragment

    /**
     * With no front WebView the left side becomes the text "null", so the result is false.
     */
    fun isHome(): Boolean = fragment.front?.url.toString() == homeUrl

    fun regBackToUrl(url: String?) {
        backToUrl = url
    }

    fun showFullScreen(view: View) {
        fragment.front?.visibility = View.INVISIBLE
        addContentView(view, view.layoutParams)
    }

    /**
     * Only detaches the view, and a null or parentless view does nothing; front's visibility is
     * not restored here.
     */
    fun hideFullScreen(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // On home the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isHome()) {
            fragment.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun purchaseSubscription() = fragment.myPurchase.buySkus()
    override fun purchaseRestore() = fragment.myPurchase.restorePurchases()
    override fun gotoUrl(url: String) = fragment.urlLoading(url)

    override fun gotoHome() {
        fragment.loadWebUrl(homeUrl)
        fragment.onActiveTab()
    }

    override fun pushPenpen(uuid: String) = startUnity(1, uuid)
    override fun pushUnityGame2(uuid: String) = startUnity(2, uuid)
    override fun pushUnityGame3(uuid: String) = startUnity(3, uuid)
    override fun pushUnityGame4(uuid: String) = startUnity(4, uuid)
    override fun pushUnityGame5(uuid: String) = startUnity(5, uuid)
    override fun pushAr() = startUnity(0, "")

    override fun execUnity(bodyData: String) {
        // For {"game_mode":3,"uuid":"u-3"} this starts mode 3; a missing key makes JSONObject
        // throw.
        val body = JSONObject(bodyData)
        startUnity(body.getInt("game_mode"), body.getString("uuid"))
    }

    // Unityのゲームを起動
    private fun startUnity(gameMode: Int, uuid: String) {
        val intent = Intent(this, UnityActivity::class.java)
        intent.putExtra("game_mode", gameMode)
        intent.putExtra("uuid", uuid)
        intent.putExtra("host", Config.HOST)
        intent.putExtra("app_version", Config.APP_VERSION)
        // The game gets the same APP-VALUE and APP-DEVICE as the pages, and GameTest sees it send
        // them as headers.
        intent.putExtra("app_value", Config.httpHeaders["APP-VALUE"])
        intent.putExtra("app_device", Config.httpHeaders["APP-DEVICE"])
        startActivity(intent)
    }

    override fun visibleNew(kind: Int) {
        // The set ignores duplicates: visibleNew(1) twice and then unVisibleNew(1) once hides the
        // mark if no other kind is set.
        newKinds.add(kind)
        newMark.visibility = View.VISIBLE
    }

    override fun unVisibleNew(kind: Int) {
        newKinds.remove(kind)
        if (newKinds.isEmpty()) newMark.visibility = View.GONE
    }
}
