/*
 * Keeps a score record as JSON text in SharedPreferences. In it, last_score maps each stage to its
 * latest result and ranking maps each stage to a list of results. addScore overwrites the latest
 * result, appends to the list, sorts it from high to low and trims it to ten. build then returns
 * the whole record as text for the caller to store. Subclasses supply the preference key and the
 * JSON used when nothing is saved yet.
 */
package jp.co.jalbeto.evangelionextra;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各種スコア用データ生成クラス
 *
 */
public abstract class ScoreBuilder {
    private JSONObject scoreJson;
    /**
     * Read once when the builder is made, so every entry added through one instance carries the
     * same millisecond timestamp.
     */
    private long time = new Date().getTime();

    public ScoreBuilder(SharedPreferences pref) throws JSONException {
        String key = getKeyName();
        String val = getDefaultScoreFormat();
        // 保存済みのスコアデータを key で読み込む(無ければデフォルト形式)
        String scoresJsonString  = pref.getString(key, val);

        // Throws JSONException if the text is not a JSON object; the update methods also need
        // last_score and ranking objects inside it.
        scoreJson  = new JSONObject(scoresJsonString);

        DebugLog.LOGI("[ScoreBuilder] scoresJsonString = " + scoresJsonString);
    }

    // キー値は各種スコアクラスごとに指定する
    abstract String getKeyName();

    abstract String getDefaultScoreFormat();

    private void updateLastScore(int score, int stage) throws JSONException {
        JSONObject nowScoreNode = scoreJson.getJSONObject("last_score");

        JSONObject nowScore = null;
        // isNull is true both for a missing key and for a JSON null, so either case starts a fresh
        // entry, linked into the record before it is filled.
        if(nowScoreNode.isNull(String.valueOf(stage))){
            nowScore = new JSONObject();
            nowScoreNode.put(String.valueOf(stage), nowScore);
        }
        else{
            nowScore = nowScoreNode.getJSONObject(String.valueOf(stage));
        }

        nowScore.put("score", String.valueOf(score));
        nowScore.put("time", String.valueOf(time));
        nowScore.put("stage", String.valueOf(stage));
        DebugLog.LOGI("[ScoreBuilder] updateLastScore scores.put : score = " + String.valueOf(score) + ", stage = " + String.valueOf(stage));
    }

    private void updateRankingScore(int score, int stage) throws JSONException {
        JSONObject rankingNode = scoreJson.getJSONObject("ranking");

        JSONObject nowScore = new JSONObject();

        JSONArray ranking = null;
        if(rankingNode.isNull(String.valueOf(stage))){
            ranking = new JSONArray();
        }
        else{
            ranking = rankingNode.getJSONArray(String.valueOf(stage));
        }

        nowScore.put("score", String.valueOf(score));
        nowScore.put("time", String.valueOf(time));
        nowScore.put("stage", String.valueOf(stage));
        ranking.put(nowScore);
        // Storing the array back is what links a newly created array into the record.
        scoreJson.getJSONObject("ranking").put(String.valueOf(stage), ranking);
        DebugLog.LOGI("[ScoreBuilder] updateRankingScore nowScore.put : score = " + String.valueOf(score) + ", stage = " + String.valueOf(stage));
    }

    public void addScore(int score, int stage) throws JSONException {
        int rankingLength = 10;

        updateLastScore(score, stage);
        updateRankingScore(score, stage);

        JSONArray ranking = scoreJson.getJSONObject("ranking").getJSONArray(String.valueOf(stage));
        JSONArray ranking_new = sort(ranking);
        // Example: ten saved entries plus the new one make eleven; after sorting, index 10 is
        // removed, even when it holds the score just added.
        rankingCut(ranking_new, rankingLength);

        scoreJson.getJSONObject("ranking").put(String.valueOf(stage), ranking_new);
        for(int i=0; i<ranking_new.length(); i++) {
            DebugLog.LOGI("[ScoreBuilder] ranking[" + i + "] : score = " + (ranking_new.getJSONObject(i).getInt("score")));
        }
    }

    /*
     * デフォルトのソート方法
     */
    public JSONArray sort(JSONArray src){
        return sortedJson(src, false);
    }

    public String build() {
        return scoreJson.toString();
    }

    /**
     * JSONArrayのソート
     * @param json
     * @param flagOrderUp true:昇順 false:降順
     * @return
     */
    JSONArray sortedJson(JSONArray json,final boolean flagOrderUp) {
        try{
            JSONArray ret = new JSONArray();
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < json.length(); i++) {
                list.add(json.getJSONObject(i));
            }

            // Collections.sort is stable, so equal scores keep their array order and a new tying
            // score stays below older ones.
            Collections.sort(list , new Comparator<JSONObject>() {
                private static final String KEY_NAME = "score";
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    try {
                        // A non-numeric score throws NumberFormatException, which passes this
                        // catch and reaches the outer one.
                        Integer scoreA = Integer.valueOf(a.getString(KEY_NAME));
                        Integer scoreB = Integer.valueOf(b.getString(KEY_NAME));
                        if(flagOrderUp){
                            // 昇順
                            return - scoreB.compareTo(scoreA);
                        }
                        else{
                            // 降順(ハイスコア用)
                            return scoreB.compareTo(scoreA);
                        }
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });

            for (int i = 0; i < json.length(); i++) {
                ret.put(list.get(i));
            }

            return ret;
        }
        catch(Exception e){
            DebugLog.LOGI("sortedJson : Exception e = " + e);
        }

        // On any failure the input comes back unsorted, and addScore then trims it in that order.
        return json;
    }

    /**
     * JSONArrayをカット
     */
    void rankingCut(JSONArray json, int cutlength){
        // length is read once; each pass with i at or past cutlength removes index cutlength, e.g.
        // 12 entries cut to 10: i=10 and i=11 each remove index 10.
        for(int i=0, length=json.length(); i<length; i++){
            if(i >= cutlength){
                json.remove(cutlength);
            }
        }
        return;
    }
}
