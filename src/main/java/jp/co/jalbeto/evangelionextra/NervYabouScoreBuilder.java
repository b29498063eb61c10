/*
 * Supplies ScoreBuilder with the preferences key and empty JSON layout for stage 6 scores, which
 * ScoreBuilderFactory routes here.
 */
package jp.co.jalbeto.evangelionextra;

import android.content.SharedPreferences;

import org.json.JSONException;

public class NervYabouScoreBuilder extends ScoreBuilder {
    public NervYabouScoreBuilder(SharedPreferences pref) throws JSONException {
        super(pref);
    }

    @Override
    String getKeyName() {
        return "nerv_yabou_score";
    }

    @Override
    String getDefaultScoreFormat() {
        return "{\"last_score\":{},\"ranking\":{}}";
    }
}
