/*
 * Gives pages their native calls. Navigation, purchase, game and NEW-mark calls are queued on the
 * main looper before they reach WebViewInterface, while the two preference calls answer at once on
 * the calling thread.
 */
package jp.co.jalbeto.evangelionextra

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// WEBページから androidNative として呼ばれるブリッジ(メインスレッドで WebViewInterface に渡す)
class MyJavaScript(private val wvi: WebViewInterface, private val pref: SharedPreferences) {
    /**
     * JavaScript interface methods run off the main thread, so view and activity work is posted
     * here; tests idle the main looper before checking.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface fun purchaseSubscription() { handler.post { wvi.purchaseSubscription() } }
    @JavascriptInterface fun purchaseRestore() { handler.post { wvi.purchaseRestore() } }
    @JavascriptInterface fun pushPenpen(uuid: String) { handler.post { wvi.pushPenpen(uuid) } }
    @JavascriptInterface fun gotoUrl(url: String) { handler.post { wvi.gotoUrl(url) } }
    @JavascriptInterface fun gotoHome() { handler.post { wvi.gotoHome() } }
    @JavascriptInterface fun pushAr() { handler.post { wvi.pushAr() } }
    @JavascriptInterface fun execUnity(bodyData: String) { handler.post { wvi.execUnity(bodyData) } }
    @JavascriptInterface fun pushUnityGame2(uuid: String) { handler.post { wvi.pushUnityGame2(uuid) } }
    @JavascriptInterface fun pushUnityGame3(uuid: String) { handler.post { wvi.pushUnityGame3(uuid) } }
    @JavascriptInterface fun pushUnityGame4(uuid: String) { handler.post { wvi.pushUnityGame4(uuid) } }
    @JavascriptInterface fun pushUnityGame5(uuid: String) { handler.post { wvi.pushUnityGame5(uuid) } }
    @JavascriptInterface fun visibleNew(kind: Int) { handler.post { wvi.visibleNew(kind) } }
    @JavascriptInterface fun unVisibleNew(kind: Int) { handler.post { wvi.unVisibleNew(kind) } }

    // 選択したチームを保存
    @JavascriptInterface fun setTeam(team: String) {
        // commit writes before returning, so a read that follows sees the new team.
        pref.edit().putString("team", team).commit()
    }

    // 課金の有効期限を返す
    @JavascriptInterface fun getPurchaseExpiredTime(): String {
        // Gives "" when nothing is stored; otherwise it gives the expiry text saved after a
        // validated purchase.
        return pref.getString("purchase_expired_time", "") ?: ""
    }
}
