/*
 * Holds the server host, app version and the headers the app sends, and decides which URLs open
 * inside the app.
 */
package jp.co.jalbeto.evangelionextra

// アプリ共通の設定値
object Config {
    const val HOST = "https://app-host.example"
    const val APP_VERSION = BuildConfig.VERSION_NAME

    // WEBページ・API通信に付けるアプリのヘッダー
    val httpHeaders: Map<String, String> = mapOf(
        "APP-VALUE" to BuildConfig.APPLICATION_ID,
        "APP-VERSION" to APP_VERSION,
        "APP-DEVICE" to "android"
    )

    // アプリ内で開くURL(HOST のページ)か
    fun isAllowUrl(url: String): Boolean {
        // The slash after HOST makes a host that only begins with the same text, such as HOST +
        // ".evil.example/", fail.
        return url == HOST || url.startsWith("$HOST/")
    }
}
