/*
 * Thin wrappers that write a message to logcat under one fixed tag at info, debug, warning or
 * error level, each behind the same flag.
 */
package jp.co.jalbeto.evangelionextra;

import android.util.Log;

/**
 * ログ出力(Androidのlogcatへの出力)ユーティリティクラス
 *
 */
class DebugLog {
    /**
     * The shown build config sets this to false, so every call in this class prints nothing in
     * this release build.
     */
    private static final boolean FLAG_DEBUGLOG = BuildConfig.DEBUG;	// BuildConfig.DEBUG
    private static final String LOGTAG = "EVAEXTRA";

    static void LOGI(String str) {
        if (FLAG_DEBUGLOG) {
            Log.i(LOGTAG, str);
        }
    }

    static void LOGD(String str) {
        if (FLAG_DEBUGLOG) {
            Log.d(LOGTAG, str);
        }
    }

    static void LOGW(String str) {
        if (FLAG_DEBUGLOG) {
            Log.w(LOGTAG, str);
        }
    }

    static void LOGE(String str) {
        if (FLAG_DEBUGLOG) {
            Log.e(LOGTAG, str);
        }
    }
}
