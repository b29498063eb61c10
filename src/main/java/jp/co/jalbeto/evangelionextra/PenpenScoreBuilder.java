/*
 * Supplies ScoreBuilder with the preferences key and empty JSON layout for stage 3 scores;
 * last_score and ranking fill per stage key.
 */
package jp.co.jalbeto.evangelionextra;

import android.content.SharedPreferences;

import org.json.JSONException;

public class PenpenScoreBuilder extends ScoreBuilder {
    public PenpenScoreBuilder(SharedPreferences pref) throws JSONException {
        super(pref);
    }

    @Override
    String getKeyName() {
        return "penpen_score";
    }

    @Override
    String getDefaultScoreFormat() {
        return "{\"last_score\":{},\"ranking\":{}}";
    }
}
