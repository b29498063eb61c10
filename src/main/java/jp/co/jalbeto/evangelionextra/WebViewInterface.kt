/*
 * Declares the calls a page in a WebView can make into the app through a bridge: purchases,
 * navigation, AR, Unity games, and visibleNew/unVisibleNew keyed by an Int kind.
 */
package jp.co.jalbeto.evangelionextra

// WEBからアプリ操作に使う共用インターフェース
interface WebViewInterface {
    // 課金ボタン
    fun purchaseSubscription()
    // 復元ボタン
    fun purchaseRestore()
    fun pushPenpen(uuid: String)
    fun gotoUrl(url: String)
    // Homeに遷移したい場合
    fun gotoHome()
    fun pushAr()
    // Unityゲーム用
    fun execUnity(bodyData: String)
    fun pushUnityGame2(uuid: String)
    fun pushUnityGame3(uuid: String)
    fun pushUnityGame4(uuid: String)
    fun pushUnityGame5(uuid: String)
    fun visibleNew(kind: Int)
    fun unVisibleNew(kind: Int)
}
