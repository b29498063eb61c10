/*
 * Supplies ScoreBuilder with the preferences key and the empty JSON layout for stage 5 scores, the
 * stage ScoreBuilderFactory maps to this class.
 */
package jp.co.jalbeto.evangelionextra;

import android.content.SharedPreferences;

import org.json.JSONException;

public class MagumaCatcherScoreBuilder extends ScoreBuilder {
    public MagumaCatcherScoreBuilder(SharedPreferences pref) throws JSONException {
        super(pref);
    }

    @Override
    String getKeyName() {
        return "maguma_catcher_score";
    }

    @Override
    String getDefaultScoreFormat() {
        return "{\"last_score\":{},\"ranking\":{}}";
    }
}
