/*
 * Picks the score builder subclass for a stage number, building each one from the same
 * preferences.
 */
package jp.co.jalbeto.evangelionextra;

import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * ファクトリクラス
 *
 */
public class ScoreBuilderFactory {

    public static ScoreBuilder create(int stageNum, SharedPreferences pref) throws JSONException{
        DebugLog.LOGI("[ScoreBuilderFactory] create(" + stageNum + "," + pref + ")");
        // stageNum が 3 以下はすべてペンペン扱い
        if (stageNum <= 3) {
            return new PenpenScoreBuilder(pref);
        }

        // マグマキャッチャー
        if (stageNum == 5) {
            return new MagumaCatcherScoreBuilder(pref);
        }

        // ネルフYABOU
        if (stageNum == 6) {
            return new NervYabouScoreBuilder(pref);
        }

        // Stage 4 and any stage above 6 get no builder and receive null.
        return null;
    }
}
