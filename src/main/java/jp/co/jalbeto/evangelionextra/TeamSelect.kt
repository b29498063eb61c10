/*
 * Shows a team selection web page the first time the app runs, and otherwise forwards straight to
 * MainActivity. onCreate first stores the app version in the "dataSave" preferences, then reads
 * the saved "team" value from the same store. If that value is non-empty, any notification text
 * from the launching intent is passed on as "PUSHURL" and this activity finishes. Otherwise it
 * loads Config.HOST + "/team" in a WebView with JavaScript enabled. It also exposes a MyJavaScript
 * bridge as "androidNative", which is given this activity so page scripts can call gotoHome to
 * reach MainActivity.
 */
package jp.co.jalbeto.evangelionextra

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class TeamSelect : AppCompatActivity(), WebViewInterface {

    private lateinit var webview: WebView

    override fun pushUnityGame5(uuid: String) {
        TODO("not implemented")
    }

    override fun pushUnityGame4(uuid: String) {
        TODO("not implemented")
    }

    override fun pushUnityGame3(uuid: String) {
        TODO("not implemented")
    }

    override fun pushUnityGame2(uuid: String) {
        TODO("not implemented")
    }

    override fun pushAr() {
        TODO("not implemented")
    }

    override fun execUnity(bodyData: String) {
        TODO("not implemented")
    }

    override fun gotoUrl(url: String) {
    }

    override fun visibleNew(kind: Int) {
    }

    override fun unVisibleNew(kind: Int) {
    }

    override fun purchaseSubscription() {
        TODO("not implemented")
    }

    override fun purchaseRestore() {
        TODO("not implemented")
    }

    override fun pushPenpen(uuid: String) {
        TODO("not implemented")
    }

    override fun gotoHome() {
        // Starts MainActivity without calling finish, so this screen stays on the back stack below
        // it.
        val intent: Intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    protected  override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // AppsFlyer
        val conversionListener: AppsFlyerConversionListener = MyAppsFlyerConversionListener()

        // init registers the conversion listener, and start on the next line begins tracking; both
        // calls use the same key string.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, applicationContext);
        AppsFlyerLib.getInstance().start(application, "YOUR_APPSFLYER_DEV_KEY");


        // FLAG_DEBUGGABLE is set only for debuggable builds, so remote inspection of WebView
        // contents is turned on only there.
        if (0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // このアプリのバージョンを記録しておく
        val pref = getSharedPreferences("dataSave", Context.MODE_PRIVATE)
        val editor = pref.edit()
        // commit writes synchronously, so the version is saved before the redirect or page load
        // below happens.
        editor.putString("app_version", Config.APP_VERSION)
            .commit()

        // Starts empty, so MainActivity receives an empty PUSHURL when the launching intent has no
        // EXTRA_TEXT.
        var pushUrlStr: String? = ""
        // The empty default is returned when no team has been saved yet, which sends control to
        // the team selection page.
        var urlStr: String = pref.getString("team", "")!!
        // A team already saved means selection is done: this screen forwards to MainActivity,
        // finishes and returns before setContentView, so webview is never initialised on this path.
        if( 0 < urlStr.length ) {
            // 既にアプリ内にteam取得済みの場合は
            // 通知からの場合を確認
            val intent = getIntent()
            if( intent.hasExtra(Intent.EXTRA_TEXT) ) {
                pushUrlStr = intent.getStringExtra(Intent.EXTRA_TEXT)
            }
            DebugLog.LOGI("[getStringExtra] urlStr=" + pushUrlStr)

            val intent2 = Intent(this, MainActivity::class.java)
            intent2.putExtra("PUSHURL",pushUrlStr)
            startActivity(intent2)
            finish()
            return
        }

        setContentView(R.layout.activity_team_select)

        webview = findViewById<WebView>(R.id.webview)
        webview.webViewClient = WebViewClient()
        // Config.httpHeaders are sent as extra request headers with this page load.
        webview.loadUrl(Config.HOST + "/team", Config.httpHeaders);
        webview.getSettings().setJavaScriptEnabled(true);
        // The bridge gets this activity and a handle on the same "dataSave" file read for "team"
        // above, under the name page scripts use.
        webview.addJavascriptInterface(MyJavaScript(this, getSharedPreferences("dataSave", Context.MODE_PRIVATE)), "androidNative")
    }

    /**
     * Receives the attribution callbacks from the SDK registered in onCreate.
     */
    class MyAppsFlyerConversionListener : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            TODO("Not yet implemented")
        }

        override fun onConversionDataFail(errorMessage: String?) {
            TODO("Not yet implemented")
        }

        override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {
            TODO("Not yet implemented")
        }

        override fun onAttributionFailure(errorMessage: String?) {
            TODO("Not yet implemented")
        }
    }
}
