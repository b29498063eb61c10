/*
 * Handles JSON commands from the game: command 0 closes the activity, and command 1 stores a score
 * in the local ranking and posts it to a server. It also answers its base class's mode and team
 * queries. Each post runs on its own thread, and a score whose post fails or ends without a 200 is
 * appended to a file in the external cache directory. On each creation, once connection settings
 * are read from the launching intent, that file is read, its scores are posted again and the file
 * is deleted.
 */
package jp.co.jalbeto.evangelionextra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.company.product.OverrideUnityActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends OverrideUnityActivity {

	int gameMode = 0;
	String uuid = "";
	String appVersion = "";
	String appValue = "";
	String appDevice = "";
	/**
	 * Form body where kind is the stage; e.g. uuid abc, stage 5, score 1200 gives
	 * uuid=abc&kind=5&score=1200.
	 */
	String apiFormat = "uuid=%s&kind=%d&score=%d";
	String scoreSavefileName = ".ScoreLog.txt";
	private final static String BOURDARY = String.format("%x", new Random().hashCode());

	private String scoreApi = "api/score";
	private String hostUrl;

	@Override protected int getGameMode() {
		return gameMode;
	}

	@Override protected int getGameTeam() {
		SharedPreferences preferences = getSharedPreferences("dataSave", MODE_PRIVATE);
		// A missing team reads as empty, so anything but exactly NERV, including no saved team,
		// maps to 1.
		String team = preferences.getString("team", "");
		if (team.equals("NERV")) {
			DebugLog.LOGI("[UnityActivity] getGameTeam : team = " + team + ", ret = " + 0);
			return 0;
		}
		DebugLog.LOGI("[UnityActivity] getGameTeam : team = " + team + ", ret = " + 1);
		return 1;
	}

	@Override protected void gameCommand(String g) {
		DebugLog.LOGI("[UnityActivity] gameCommand(" + g +")");
		try {
			JSONObject jo = new JSONObject(g);
			int cmd = jo.getInt("cmd");
			switch(cmd) {
			case 0:
				finish();
				break;
			case 1:
				int stage = jo.getInt("stage");
				int score = jo.getInt("score");
				DebugLog.LOGI("[UnityActivity] cmd = " + cmd + ", stage = " + stage + ", score = " + score);

				SharedPreferences pref = getSharedPreferences("dataSave", MODE_PRIVATE);
				ScoreBuilder scoreBuilder = ScoreBuilderFactory.create(stage, pref);
				scoreBuilder.addScore(score, stage);
				// commit writes synchronously, so the ranking is saved before the send starts; a
				// JSONException anywhere above skips both the save and the send.
				pref.edit().putString(scoreBuilder.getKeyName(), scoreBuilder.build()).commit();

				DebugLog.LOGI("[UnityActivity] sendScore(" + stage + "," + score+ ")");
				sendScore(stage, score);
			}
		} catch (JSONException e) {
		}
	}

    private void saveScore(int stage, int score) {
        File scoreFile = new File(getExternalCacheDir(), scoreSavefileName);
        try {
            FileOutputStream fileOutput = new FileOutputStream(scoreFile, true);

            // Entries carry no line break and end with a comma, so the reader gets one line and
            // wraps it in brackets to parse an array.
            String saveStr = String.format("{\"stage\":%d,\"score\":%d},", stage, score);
            fileOutput.write(saveStr.getBytes("UTF-8"));
            fileOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendScoreFromFile() {
        StringBuffer scoreBody = new StringBuffer();

        String fileName = getExternalCacheDir() + "/" + scoreSavefileName;
        final File file = new File(fileName);

        if(file.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(file);
                 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream,"UTF-8");
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            ) {
                String str;

                while((str = bufferedReader.readLine()) != null) {
                    scoreBody.append(str);
                }

                try {
                    // A parse or field error ends the loop; entries already passed to sendScore
                    // are still sent.
                    JSONArray scoreArray = new JSONArray("[" + scoreBody.toString() + "]");

                    for (int i = 0; i < scoreArray.length(); ++i) {
                        JSONObject savedScore = scoreArray.getJSONObject(i);

                        int stage = savedScore.getInt("stage");
                        int score = savedScore.getInt("score");

                        sendScore(stage, score);
                    }
                } catch (JSONException e) {
                }
            } catch (Exception e) {
                DebugLog.LOGI("Unitysss" + e.toString());
            } finally {
                // Deleted whether or not reading worked; a resend that fails writes its score to a
                // new file through sendScore's failure path.
                file.delete();
            }
        }
    }

    private void sendScore(final int stage, final int score) {
		// Network access is not allowed on Android's main thread, so each post gets its own
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = String.format(apiFormat, uuid, stage, score);
				int resCode = -1;

				try {
					DebugLog.LOGI("[UnityActivity] url=" + hostUrl + "/" + scoreApi + ", cmd = " + body);
					URL url = new URL(hostUrl + "/" + scoreApi);

					HttpURLConnection connect = (HttpURLConnection) url
							.openConnection();
					connect.setDoInput(true);
					connect.setDoOutput(true);
					connect.setUseCaches(false);
					connect.setInstanceFollowRedirects(true);
					// Chunk length 0 selects the default chunk size, so the body streams without a
					// Content-Length.
					connect.setChunkedStreamingMode(0);
					connect.setRequestMethod("POST");

					connect.setRequestProperty("Connection", "Keep-Alive");
					connect.setRequestProperty("APP-VALUE", appValue);
					connect.setRequestProperty("APP-VERSION", appVersion);
					connect.setRequestProperty("APP-DEVICE", appDevice);

					connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					OutputStreamWriter out = new OutputStreamWriter(connect.getOutputStream());
					out.write(body);
					out.close();

					resCode = connect.getResponseCode();
					//302=Found, 301=Moved Permanently, 303=See Other, 307=Temporary Redirect,
					if (resCode == HttpURLConnection.HTTP_MOVED_TEMP
							|| resCode == HttpURLConnection.HTTP_MOVED_PERM
							|| resCode == HttpURLConnection.HTTP_SEE_OTHER
							|| resCode == 307) {
						// For 301, 302, 303 or 307, the same body and headers are posted once more
						// to the Location URL, and that response code decides the outcome.
						String location = connect.getHeaderField("Location");
						URL move = new URL(location);

						connect = (HttpURLConnection) move.openConnection();
						connect.setDoInput(true);
						connect.setDoOutput(true);
						connect.setUseCaches(false);
						connect.setInstanceFollowRedirects(true);
						connect.setChunkedStreamingMode(0);
						connect.setRequestMethod("POST");
						connect.setRequestProperty("Connection", "Keep-Alive");
						connect.setRequestProperty("APP-VALUE", appValue);
						connect.setRequestProperty("APP-VERSION", appVersion);
						connect.setRequestProperty("APP-DEVICE", appDevice);
						connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

						out = new OutputStreamWriter(connect.getOutputStream());
						out.write(body);
						out.close();

						resCode = connect.getResponseCode();
					}
					// Any final code other than 200, including other 2xx codes, keeps the score
					// for a later retry.
					if (resCode != HttpURLConnection.HTTP_OK) {
						saveScore(stage, score);
					}
				} catch (IOException e) {
					Log.e("Unity", e.getMessage());
					saveScore(stage,  score);
				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intent intent = getIntent();

        // handleIntent may call finish for a doQuit extra, but the fields below are still read and
        // saved scores still resent.
        handleIntent(intent);

		gameMode = intent.getIntExtra("game_mode", 0);
		uuid = intent.getStringExtra("uuid");
		hostUrl = intent.getStringExtra("host");
		appVersion = intent.getStringExtra("app_version");
		appValue = intent.getStringExtra("app_value");
		appDevice = intent.getStringExtra("app_device");
        // Runs after hostUrl and the header fields are set, since each resend reads them.
        sendScoreFromFile();	}

   void handleIntent(Intent intent) {
       Bundle data = intent != null ? intent.getExtras() : null;
       if (data != null) {
           // Only the presence of the doQuit key matters, not its value, and finish runs only when
           // the base class's mUnityPlayer is set.
           if ( data.containsKey("doQuit") )
               if ( mUnityPlayer != null )
                   finish();
       }
   }

   @Override
   protected void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       handleIntent(intent);

       // setIntent makes later getIntent calls return this newer intent rather than the one that
       // started the activity.
       setIntent(intent);
   }
}
